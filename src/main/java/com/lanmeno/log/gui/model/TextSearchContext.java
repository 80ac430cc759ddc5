package com.lanmeno.log.gui.model;

/**
 * Text search in the view shown, for the Find actions.
 */
public interface TextSearchContext {

    void cancel();

    void find();

    void findNext();

    void findPrevious();
}
