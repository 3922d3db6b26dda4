/*
 * Holds the plug-in's user texts as static strings; NLS fills each field, by its name, from the
 * messages bundle when the class is first used.
 */
package com.st.stm32cube.ide.mcu.externaltools.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the external tools plug-in, from <code>messages.properties</code>.
 */
public class MCUExternalToolsMessages extends NLS {

	private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.externaltools.internal.messages"; //$NON-NLS-1$

	public static String installationLog;
	public static String initGccToolchain;
	public static String installingTool;
	public static String logError;
	public static String initOpenSdk;
	public static String logAutoClose;

	static {
		// Each public static String field gets the bundle value whose key equals its name.
		NLS.initializeMessages(BUNDLE_NAME, MCUExternalToolsMessages.class);
	}
}
