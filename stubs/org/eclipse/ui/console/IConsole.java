package org.eclipse.ui.console;

/**
 * Stand-in for the IDE's Console view (org.eclipse.ui.console): a console.
 */
public interface IConsole {

	String getName();
}
