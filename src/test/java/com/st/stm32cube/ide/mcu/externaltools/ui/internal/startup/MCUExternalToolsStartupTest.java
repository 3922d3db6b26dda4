/*
 * Calls the startup classes as the workbench would and checks, from captured debug lines and
 * installed files, that startup resolves the compiler, make and OpenSDK tools, installing their
 * archives, and logs the resolver's environment. Startup schedules nothing when
 * eclipse.application names the PDE JUnit runner.
 */
package com.st.stm32cube.ide.mcu.externaltools.ui.internal.startup;

import com.st.stm32cube.ide.mcu.externaltools.TestTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;

import stm32cubeide.StandInIde;

/**
 * IDE start-up through the plug-in's <code>org.eclipse.ui.startup</code> registration.
 */
public class MCUExternalToolsStartupTest extends TestTools {

	@Test
	public void startupResolvesEveryToolAndDebugLogs() throws Exception {
		String log = output(() -> {
			// Each job is joined inside the capture so its log lines are caught.
			for (Job job : StandInIde.earlyStartup()) {
				job.join();
			}
		});
		String debug = "DEBUG [com.st.stm32cube.ide.mcu.externaltools] ";
		assertTrue(log, log.contains(debug + "COMPILER_LOC=" + file("gcc/tools") + " (gcc.zip)"));
		// MAKE_LOC is padded with spaces to line up with COMPILER_LOC.
		assertTrue(log, log.contains(debug + "    MAKE_LOC=" + file("make/tools")));
		assertTrue(log, log.contains(debug + "GDBSERVER_ENV=LD_LIBRARY_PATH=/opt/stlink/lib (stlink.env)"));
		assertTrue(file("gcc/tools/bin/arm-none-eabi-gcc").isFile());
		assertTrue(file("make/tools/bin/make").isFile());
		assertTrue(file("opensdk/sdk/args.txt").isFile());
	}

	@Test
	public void startupIsSkippedUnderJUnit() throws Exception {
		// Cleared in finally so later tests in this JVM run startup normally.
		System.setProperty("eclipse.application", "org.eclipse.pde.junit.runtime.coretestapplication");
		try {
			List<Job> jobs = StandInIde.earlyStartup();
			assertEquals(List.of(), jobs);
		} finally {
			System.clearProperty("eclipse.application");
		}
	}
}
