package org.eclipse.ui.console;

import java.io.IOException;

/**
 * Stand-in for the IDE's Console view (org.eclipse.ui.console): writes to standard output under its console's name.
 */
public class MessageConsoleStream {

	private final MessageConsole console;

	MessageConsoleStream(MessageConsole console) {
		this.console = console;
	}

	public void print(String message) {
		System.out.print("[" + console.getName() + "] " + message); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void println(String message) {
		print(message + System.lineSeparator());
	}

	public void close() throws IOException {
		// Nothing is held open
	}
}
