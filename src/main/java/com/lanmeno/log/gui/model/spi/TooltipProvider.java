package com.lanmeno.log.gui.model.spi;

/**
 * A value shown in the summary table with a tooltip that depends on the character under the
 * mouse.
 */
public interface TooltipProvider {

    /**
     * @return null for no tooltip
     */
    String getTooltipAtChar(int charIndex);
}
