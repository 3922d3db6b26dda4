package org.eclipse.ui.console;

/**
 * Stand-in for the IDE's Console view (org.eclipse.ui.console): a console that streams write to.
 */
public class MessageConsole implements IConsole {

	private final String name;

	/** The image is not shown by this stand-in. */
	public MessageConsole(String name, Object imageDescriptor) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public MessageConsoleStream newMessageStream() {
		return new MessageConsoleStream(this);
	}
}
