/*
 * Holds one shared identifier string, which the installer uses to name its output-reader threads.
 */
package com.st.stm32cube.ide.mcu.externaltools.ui.internal;

public abstract class MCUExternalToolsConstants {

	/**
	 * ExternalTools console identifier
	 */
	public final static String CONSOLE_ID = "ExternalTools Console"; //$NON-NLS-1$

}
