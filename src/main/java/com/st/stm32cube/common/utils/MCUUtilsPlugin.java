package com.st.stm32cube.common.utils;

/**
 * Utilities of the STM32Cube plug-ins.
 */
public class MCUUtilsPlugin {

	/**
	 * True when the IDE runs without a user, as the system property
	 * <code>com.st.stm32cube.nonIntrusiveRuntime=true</code> says.
	 */
	public static boolean isNonIntrusiveRuntime() {
		// False when the property is unset or holds any text but "true", in any case.
		return Boolean.getBoolean("com.st.stm32cube.nonIntrusiveRuntime"); //$NON-NLS-1$
	}
}
