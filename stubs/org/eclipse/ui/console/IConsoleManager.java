package org.eclipse.ui.console;

/**
 * Stand-in for the IDE's Console view (org.eclipse.ui.console): the consoles it shows.
 */
public interface IConsoleManager {

	IConsole[] getConsoles();

	void addConsoles(IConsole[] consoles);

	void removeConsoles(IConsole[] consoles);
}
