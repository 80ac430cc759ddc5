package com.lanmeno.log.gui.actions.spi;

import java.util.List;

/**
 * The command that starts the program again, for opening logs in a new window.
 */
@FunctionalInterface
public interface LaunchCommandProvider {

    List<String> getCommand();
}
