/*
 * Runs the command handler and the source provider found through the plug-in's plugin.xml. The
 * handler prints one line per tool of each type with its id, null for a type without a tool, and
 * the binary-name attributes; the provider maps its two keys to TRUE or FALSE, the debug key
 * following the live debug option.
 */
package com.st.stm32cube.ide.mcu.externaltools.ui.internal.test;

import com.st.stm32cube.ide.mcu.externaltools.TestTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.eclipse.core.internal.runtime.PlatformActivator;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.ui.ISourceProvider;
import org.junit.Test;
import org.osgi.framework.BundleContext;

import stm32cubeide.StandInIde;

/**
 * The test command and the source provider, through their registrations in the plug-in's plugin.xml.
 */
public class MCUTestHandlerTest extends TestTools {

	@Test
	public void testCommandPrintsEveryTool() throws Exception {
		// \R splits on any line break, so the platform's separator does not matter.
		List<String> lines = List.of(output(StandInIde::runCommands).split("\\R"));
		// containsAll leaves the order and extra lines free.
		assertTrue(lines.toString(), lines.containsAll(List.of(
				"COMPILER_LOC=" + file("gcc/tools") + " (gcc.zip)",
				"COMPILER_LOC=" + file("local") + " (gcc.local)",
				" OPENSDK_LOC=" + file("opensdk/sdk"),
				"    MAKE_LOC=" + file("make/tools"),
				"STLINKSERVER_LOC=null",
				"CUBEPROGRAMMER_LOC=null",
				"GDBSERVER_LOC=" + file("gdb") + " (gdb)",
				"GDBSERVER_ENV=LD_LIBRARY_PATH=/opt/stlink/lib (stlink.env)",
				"Tool_Compiler.binary-name=arm-none-eabi-gcc (gcc.zip)",
				"Tool_GdbServer.binary-name=ST-LINK_gdbserver (gdb)")));
		// Running the command installs make when no earlier test has.
		assertTrue(file("make/tools/.version").isFile());
	}

	@Test
	public void sourceProviderReportsIdAndDebugFlag() throws Exception {
		ISourceProvider provider = StandInIde.sourceProviders().get(0);
		String id = MCUExternalToolsSourceProvider.ID;
		String debug = MCUExternalToolsSourceProvider.DEBUG;
		// The debug option is true from the options file written by TestTools.
		assertEquals(Map.of(id, "TRUE", debug, "TRUE"), provider.getCurrentState());
		BundleContext context = PlatformActivator.getContext();
		DebugOptions options = context.getService(context.getServiceReference(DebugOptions.class));
		// Changing the DebugOptions service changes what Platform.getDebugOption returns from then
		// on.
		options.setOption("com.st.stm32cube.ide.mcu.externaltools/debug", "false");
		try {
			assertEquals(Map.of(id, "TRUE", debug, "FALSE"), provider.getCurrentState());
		} finally {
			// Restored so that later tests still see debugging on.
			options.setOption("com.st.stm32cube.ide.mcu.externaltools/debug", "true");
		}
	}
}
