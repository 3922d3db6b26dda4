package org.eclipse.ui.console;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the IDE's Console view (org.eclipse.ui.console): keeps the consoles added and not removed.
 */
public class ConsolePlugin {

	private static final ConsolePlugin DEFAULT = new ConsolePlugin();

	private final List<IConsole> consoles = new ArrayList<>();

	private final IConsoleManager manager = new IConsoleManager() {

		@Override
		public synchronized IConsole[] getConsoles() {
			return consoles.toArray(new IConsole[0]);
		}

		@Override
		public synchronized void addConsoles(IConsole[] added) {
			// Adds duplicates here; Eclipse's console manager ignores consoles already registered.
			consoles.addAll(Arrays.asList(added));
		}

		@Override
		public synchronized void removeConsoles(IConsole[] removed) {
			consoles.removeAll(Arrays.asList(removed));
		}
	};

	public static ConsolePlugin getDefault() {
		return DEFAULT;
	}

	public IConsoleManager getConsoleManager() {
		return manager;
	}
}
