package com.lanmeno.log.gui.model.spi;

/**
 * A value shown in the summary table that has a plain and an HTML form.
 */
public interface TextProvider {

    String asText();

    String asHtml();
}
