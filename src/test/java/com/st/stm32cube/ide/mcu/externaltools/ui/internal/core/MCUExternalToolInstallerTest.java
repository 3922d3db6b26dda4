package com.st.stm32cube.ide.mcu.externaltools.ui.internal.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Installing tools from archives and installer scripts (J1 to J4).
 */
public class MCUExternalToolInstallerTest {

	@Test
	public void refusesOtherFormats() throws Exception {
		File dir = Files.createTempDirectory("installer").toFile();
		File rar = new File(dir, "tool.rar");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> new MCUExternalToolInstaller().install(rar, new File(dir, "tool"), "rar", null));
		assertTrue(e.getMessage(), e.getMessage().contains("'tool.rar'"));
		assertFalse(new File(dir, "tool/.version").exists());
	}
}
