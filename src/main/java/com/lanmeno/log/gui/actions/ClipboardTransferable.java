package com.lanmeno.log.gui.actions;

/**
 * Copies what a view shows to the clipboard; a view puts one in its lookup.
 */
@FunctionalInterface
public interface ClipboardTransferable {

    void copyToClipboard();
}
