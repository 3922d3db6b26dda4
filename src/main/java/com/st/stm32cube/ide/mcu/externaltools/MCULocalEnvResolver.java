package com.st.stm32cube.ide.mcu.externaltools;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A <code>resolver</code> element of a tool plug-in: the environment its GDB server needs.
 */
public class MCULocalEnvResolver {

	private final IConfigurationElement element;

	public MCULocalEnvResolver(IConfigurationElement element) {
		this.element = element;
	}

	/**
	 * Returned as contributed; null when the element has no such attribute.
	 */
	public String getGdbServerEnvironment() {
		return element.getAttribute("gdbserver-env"); //$NON-NLS-1$
	}

	public String getResolverIdentifier() {
		return element.getAttribute("id"); //$NON-NLS-1$
	}
}
