/*
 * Single-method callback that persists something and may throw IOException.
 */
package com.lanmeno.log.gui.model.spi;

import java.io.IOException;

@FunctionalInterface
public interface Savable {
    void save() throws IOException;
}
