package com.lanmeno.log.parser.spi;

/**
 * Holds resources (open files, threads) that are released when its log is closed.
 */
public interface Destroyable {

    void destroy();
}
