package com.st.stm32cube.ide.mcu.externaltools.internal.registry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.externaltools.TestTools;

import java.util.Arrays;

import org.junit.Test;

/**
 * The registry's rules for the tools contributed to the tools extension point.
 */
public class MCUExternalToolsRegistryTest extends TestTools {

	@Test
	public void toolsAreFilteredByType() {
		// gcc.zip and gcc.local share Tool_Compiler; tools of other types must be left out.
		MCUExternalToolsTool[] compilers = MCUExternalToolsRegistry.getInstance().getTools("Tool_Compiler");
		// Contribution order is kept within the type.
		assertArrayEquals(new String[] { "gcc.zip", "gcc.local" },
				Arrays.stream(compilers).map(MCUExternalToolsTool::getToolId).toArray());
	}

	@Test
	public void locationAlreadyThereIsNotInstalledAgain() throws Exception {
		// Its archive is a .rar, which the installer refuses
		assertEquals(file("local").getAbsolutePath(), tool("present").resolvePath());
		// A file URL as Eclipse gives it, unescaped
		assertEquals(file("with space").getAbsolutePath(), tool("space").resolvePath());
	}

	@Test
	public void noToolOfTypeGivesNullLocation() throws Exception {
		// The fixture contributes no Tool_STLinkServer.
		assertNull(MCUExternalToolsPlugin.getSTLinkServerLocation());
	}
}
