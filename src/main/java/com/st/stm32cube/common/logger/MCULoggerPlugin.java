package com.st.stm32cube.common.logger;

/**
 * Logger of the STM32Cube plug-ins: writes log lines, with the plug-in id, and stack traces to standard error.
 */
public class MCULoggerPlugin {

	/**
	 * Writes one line to standard error, with no stack trace.
	 */
	public static void logErrorMessage(String pluginId, String message) {
		System.err.println(String.format("ERROR [%s] %s", pluginId, message)); //$NON-NLS-1$
	}

	public static void logException(String pluginId, Throwable e) {
		logErrorMessage(pluginId, e.toString());
		e.printStackTrace();
	}

	/**
	 * Writes nothing unless enabled; the stack trace follows the line only when e is not null.
	 */
	public static void debugLog(String pluginId, boolean enabled, Throwable e, String message) {
		if (enabled) {
			System.err.println(String.format("DEBUG [%s] %s", pluginId, message)); //$NON-NLS-1$
			if (e != null) {
				e.printStackTrace();
			}
		}
	}
}
