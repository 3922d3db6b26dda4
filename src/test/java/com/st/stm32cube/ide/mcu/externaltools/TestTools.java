/*
 * Builds, in a static initializer run once per JVM, a temporary folder with tool archives,
 * installer scripts, a debug options file and a tool plug-in XML, then starts StandInIde on them.
 * Every test class extending this one therefore shares one registry and one folder, so a tool
 * installed by one test stays installed for the next. The helpers find tools by id, build paths
 * inside the folder and capture console output.
 */
package com.st.stm32cube.ide.mcu.externaltools;

import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsRegistry;
import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stm32cubeide.StandInIde;

/**
 * Test fixture: a tool plug-in, with its archives in a temporary folder, that the stand-in IDE loads once a JVM
 * with the plug-in's debug option on.
 */
public class TestTools {

	public static final File DIR;

	static {
		try {
			DIR = Files.createTempDirectory("tools").toFile();
			// These folders already exist so that tools pointing at them resolve without
			// installing.
			new File(DIR, "local").mkdir();
			new File(DIR, "gdb").mkdir();
			new File(DIR, "with space").mkdir();
			// Only bin/ has a directory entry; lib/ has none, which the zip test relies on.
			zip("gcc.zip", "bin/", "bin/arm-none-eabi-gcc", "lib/libc.a");
			// The second entry climbs two levels out of the extraction folder.
			zip("evil.zip", "ok.txt", "../../x");
			new File(DIR, "src/make-4.3/bin").mkdirs();
			write("src/make-4.3/bin/make", "make");
			// The archive has the single root make-4.3, which the tar test expects to become the
			// location; waitFor makes the archive exist before the registry starts.
			new ProcessBuilder("tar", "-cjf", "../make.tar.bz2", "make-4.3").directory(new File(DIR, "src")).start().waitFor();
			write("corrupt.tar.bz2", "not bzip2");
			// Writes its arguments to args.txt in its working directory, which shows where and
			// with what the script ran.
			write("setup.sh", "#!/bin/sh\necho \"$@\" > args.txt\n").setExecutable(true);
			write("fail.sh", "#!/bin/sh\nexit 3\n").setExecutable(true);
			// Left without execute permission, so it cannot be run.
			write("noexec.sh", "#!/bin/sh\n");
			// Eclipse options file, passed with -debug, that turns the plug-in's debug option on.
			write("options", "com.st.stm32cube.ide.mcu.externaltools/debug=true\n");
			String url = DIR.toURI().toString();
			// Two Tool_Compiler tools make the type filter return two; no tool has type
			// Tool_STLinkServer or Tool_CubeProgrammer, so their locations are null; present
			// points at the existing local folder with a rar archive that must not be used.
			String xml = "<plugin><extension point=\"com.st.stm32cube.ide.mcu.externaltools.tools\">"
					+ tool("gcc.zip", "Tool_Compiler", "gcc/tools", "gcc.zip") + " binary-name=\"arm-none-eabi-gcc\"/>"
					+ tool("gcc.local", "Tool_Compiler", "local", null) + "/>"
					+ tool("make", "Tool_Make", "make/tools", "make.tar.bz2") + "/>"
					+ tool("opensdk", "Tool_OpenSDK", "opensdk/sdk", "setup.sh") + " args=\"-d $INTERNAL_DIR\"/>"
					+ tool("gdb", "Tool_GdbServer", "gdb", null) + " binary-name=\"ST-LINK_gdbserver\"/>"
					+ tool("zip", "Tool_Test", "zip/tools", "gcc.zip") + "/>"
					+ tool("evil", "Tool_Test", "evil/tools", "evil.zip") + "/>"
					+ tool("tar", "Tool_Test", "tar/tools", "make.tar.bz2") + "/>"
					+ tool("corrupt", "Tool_Test", "corrupt/tools", "corrupt.tar.bz2") + "/>"
					+ tool("sh", "Tool_Test", "sh/tools", "setup.sh") + " args=\"-d $INTERNAL_DIR\"/>"
					+ tool("fail", "Tool_Test", "fail/tools", "fail.sh") + "/>"
					+ tool("noexec", "Tool_Test", "noexec/tools", "noexec.sh") + "/>"
					+ tool("present", "Tool_Test", "local", "tool.rar") + "/>"
					+ tool("space", "Tool_Test", "with space", null) + "/>"
					+ "<resolver id=\"stlink.env\" gdbserver-env=\"LD_LIBRARY_PATH=/opt/stlink/lib\"/>"
					+ "</extension></plugin>";
			// Each relative file: URL becomes absolute under DIR, e.g. file:gcc/tools becomes the
			// folder's URI followed by gcc/tools; File.toURI ends an existing folder with a slash,
			// and the space in "with space" stays unescaped.
			write("tools.xml", xml.replace("file:", url));
			// start does nothing after its first call in the JVM, so these options apply to all
			// tests.
			StandInIde.start(new String[] { "-debug", file("options").getPath() }, file("tools.xml").getPath());
		} catch (Exception e) {
			// A failure here fails the loading of every test class.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Leaves the tool element open; callers append extra attributes and close it with "/>".
	 */
	private static String tool(String id, String type, String location, String archive) {
		return String.format("<tool id=\"%s\" tool=\"%s\" location=\"file:%s\"%s", id, type, location,
				archive == null ? "" : " archive=\"file:" + archive + "\"");
	}

	private static File write(String path, String text) throws Exception {
		// Returns the File so a caller can mark it executable.
		return Files.writeString(file(path).toPath(), text).toFile();
	}

	private static void zip(String name, String... entries) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file(name)))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				// Each file entry holds its own name as content, which tests read back; directory
				// entries get none.
				if (!entry.endsWith("/")) {
					zip.write(entry.getBytes());
				}
			}
		}
	}

	public static File file(String path) {
		return new File(DIR, path);
	}

	/**
	 * get() throws NoSuchElementException when no tool has this id.
	 */
	public static MCUExternalToolsTool tool(String id) {
		return Arrays.stream(MCUExternalToolsRegistry.getInstance().getTools()).filter(t -> id.equals(t.getToolId()))
				.findFirst().get();
	}

	/**
	 * What the work writes to standard output and standard error.
	 */
	public static String output(StandInIde.Work work) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(bytes, true);
		// Both streams go to one capture so their lines keep their order; System.setOut is global,
		// so job threads print here too while it lasts.
		System.setOut(capture);
		System.setErr(capture);
		try {
			work.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}
}
