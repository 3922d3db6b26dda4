package com.st.stm32cube.ide.mcu.externaltools.internal.registry;

import java.io.File;

/**
 * Installs a tool's archive or installer script into the tool's location.
 */
public interface IMCUExternalToolInstaller {

	/**
	 * Throws IllegalArgumentException for an input it cannot install; args may be null.
	 */
	void install(File input, File dest, String name, String[] args) throws IllegalArgumentException;
}
