/*
 * Drives the installer through tool resolution and judges each run by the installation job's
 * result severity and by the files left in the tool's location. A run counts only when resolvePath
 * schedules a job in the ExternalToolsInstallation family, so each test uses its own tool id: a
 * location already present schedules nothing. Two tests call MCUExternalToolInstaller directly,
 * for an interrupted read and an unknown format.
 */
package com.st.stm32cube.ide.mcu.externaltools.ui.internal.core;

import com.st.stm32cube.ide.mcu.externaltools.TestTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;

import stm32cubeide.StandInIde;

/**
 * Installing tools from archives and installer scripts, through the tools' resolvePath().
 */
public class MCUExternalToolInstallerTest extends TestTools {

	/**
	 * Resolves the tool, and returns the severity of its installation job's result.
	 */
	private static int install(String id) throws Exception {
		// Collects every job scheduled while resolvePath runs, including those of other families,
		// which are skipped.
		for (Job job : StandInIde.jobsScheduledBy(() -> tool(id).resolvePath())) {
			if (job.belongsTo("ExternalToolsInstallation")) {
				// getResult is null until the job is done, so the join comes first.
				job.join();
				return job.getResult().getSeverity();
			}
		}
		// Reached when the location already existed, e.g. because an earlier test in this JVM
		// installed the tool.
		throw new AssertionError("Nothing installed " + id);
	}

	@Test
	public void zipIsExtractedIntoLocation() throws Exception {
		String console = output(() -> assertEquals(IStatus.OK, install("zip")));
		// The console name starts with the tool id, here zip.
		assertTrue(console, console.contains("[zip installation log] bin/arm-none-eabi-gcc"));
		assertEquals("bin/arm-none-eabi-gcc", Files.readString(file("zip/tools/bin/arm-none-eabi-gcc").toPath()));
		// An entry whose folder has no entry of its own
		assertEquals("lib/libc.a", Files.readString(file("zip/tools/lib/libc.a").toPath()));
		// The marker file is present only after a successful install.
		assertTrue(file("zip/tools/.version").isFile());
	}

	@Test
	public void zipEntryOutsideLocationIsRefused() throws Exception {
		String console = output(() -> assertEquals(IStatus.ERROR, install("evil")));
		assertTrue(console, console.contains("[evil installation log] Failed to install evil"));
		assertFalse(file("evil/tools").exists());
		// DIR/evil/tools plus ../../x would land at DIR/x; the entry is refused and the whole
		// location is removed.
		assertFalse(file("x").exists());
	}

	@Test
	public void tarBz2RootIsRenamedToLocation() throws Exception {
		assertEquals(IStatus.OK, install("tar"));
		// The root make-4.3 became tar/tools, so bin/make sits directly under the location.
		assertEquals("make", Files.readString(file("tar/tools/bin/make").toPath()));
		assertTrue(file("tar/tools/.version").isFile());
	}

	@Test
	public void corruptTarBz2DeletesLocation() throws Exception {
		assertEquals(IStatus.ERROR, install("corrupt"));
		assertFalse(file("corrupt/tools").exists());
	}

	@Test
	public void interruptedTarBz2GivesError() throws Exception {
		File dir = Files.createTempDirectory("installer").toFile();
		File fifo = new File(dir, "slow.tar.bz2");
		// Opening a FIFO for writing blocks until a reader opens it.
		new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
		Job job = StandInIde.jobsScheduledBy(
				() -> new MCUExternalToolInstaller().install(fifo, new File(dir, "slow/tools"), "slow", null)).get(0);
		// Returns only once the job is reading, so getThread is not null when interrupted; closing
		// then gives the reader an empty stream.
		try (FileOutputStream archive = new FileOutputStream(fifo)) { // Opens once tar reads it
			job.getThread().interrupt();
		}
		job.join();
		assertEquals(IStatus.ERROR, job.getResult().getSeverity());
		assertFalse(new File(dir, "slow/tools/.version").exists());
	}

	@Test
	public void shRunsInLocationWithArgs() throws Exception {
		assertEquals(IStatus.OK, install("sh"));
		// $INTERNAL_DIR was replaced by the location, and args.txt was written there, so the
		// script ran in it.
		assertEquals("-d " + file("sh/tools") + "\n", Files.readString(file("sh/tools/args.txt").toPath()));
	}

	@Test
	public void shThatFailsOrCannotRunGivesError() throws Exception {
		// Exit code 3 and missing execute permission both end in ERROR.
		assertEquals(IStatus.ERROR, install("fail"));
		assertEquals(IStatus.ERROR, install("noexec"));
	}

	@Test
	public void refusesOtherFormats() throws Exception {
		File dir = Files.createTempDirectory("installer").toFile();
		File rar = new File(dir, "tool.rar");
		// The format is refused at once by exception, before any job is scheduled, and the message
		// quotes the file name.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> new MCUExternalToolInstaller().install(rar, new File(dir, "tool"), "rar", null));
		assertTrue(e.getMessage(), e.getMessage().contains("'tool.rar'"));
		assertFalse(new File(dir, "tool/.version").exists());
	}
}
