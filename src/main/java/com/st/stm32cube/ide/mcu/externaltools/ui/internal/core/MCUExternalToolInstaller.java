/*
 * Installs an external tool from a file into a destination directory by scheduling one of three
 * background jobs, chosen by the file's suffix. A tar.bz2 archive is unpacked by the system tar
 * command, a zip archive is unpacked in-process, and a shell script is run with the destination as
 * its working directory. Each job reports into a named message console from findConsole, and a
 * separate reader thread copies process output into it. Successful archive jobs write a .version
 * marker into the destination, and successful jobs schedule the console's delayed removal, while
 * failed extractions delete the destination. install returns once the job is scheduled, so
 * completion is visible only through the job, which belongs to the family
 * "ExternalToolsInstallation".
 */
package com.st.stm32cube.ide.mcu.externaltools.ui.internal.core;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.utils.MCUUtilsPlugin;
import com.st.stm32cube.common.utils.files.FileUtils;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.externaltools.internal.MCUExternalToolsMessages;
import com.st.stm32cube.ide.mcu.externaltools.internal.registry.IMCUExternalToolInstaller;
import com.st.stm32cube.ide.mcu.externaltools.ui.internal.MCUExternalToolsConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Installer class for external tools of
 * type:<br>
 * <ul>
 * <li>.sh: that could be launched as standalone executable;</li>
 * <li>.tar.bz2: that could be extracted using linux tar command;</li>
 * <li>.zip: that could be extracted using java ZipInputStream class.</li>
 * </ul>
 * 
 * 
 */
public class MCUExternalToolInstaller implements IMCUExternalToolInstaller {

	/**
	 * Picks the branch by suffix, testing ".tar.bz2" before ".zip" and ".sh". Any other suffix is
	 * logged and rethrown at once as IllegalArgumentException. The three supported branches
	 * schedule a job and return without waiting for it.
	 */
	@Override
	public void install(final File input, final File dest, final String name, final String[] args)
			throws IllegalArgumentException {
		// A console whose name matches the formatted installation title is reused, so repeated
		// installs of the same tool append to one console.
		MessageConsole console = findConsole(String.format(MCUExternalToolsMessages.installationLog, name));
		// Every branch needs this directory: the zip job writes into it, the script runs in it,
		// and the tar branch relies on dest's parent existing for "-C".
		dest.mkdirs(); // Make sure dest full path exists

		if (input.getName().endsWith(".tar.bz2")) { //$NON-NLS-1$

			// tar extraction is not done on Windows
			if (Platform.getOS().endsWith(Platform.OS_WIN32)) {
				// Returns without scheduling any job or reporting an error, leaving only the
				// directory created above.
				return;
			}

			final File archive = input;
			final String[] cmd = new String[5];
			cmd[0] = "tar"; //$NON-NLS-1$
			cmd[1] = "-jxvf"; //$NON-NLS-1$
			// Runs "tar -jxvf <archive> -C <parent of dest>": bzip2, extract, list each file, read
			// from the archive. For dest /opt/tools/gcc, files land under /opt/tools.
			cmd[2] = archive.getAbsolutePath();
			cmd[3] = "-C"; //$NON-NLS-1$
			cmd[4] = dest.getParent(); // Extract into the parent dir; the extracted root dir is renamed to dest afterwards
			Job job = new Job(MCUExternalToolsMessages.initGccToolchain) {
				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					monitor.beginTask(String.format(MCUExternalToolsMessages.installingTool, name), IProgressMonitor.UNKNOWN);
					try {
						ProcessBuilder pb = new ProcessBuilder(cmd);
						// Merges stderr into stdout, so the single reader thread sees tar's errors
						// and its file list in one stream.
						pb.redirectErrorStream(true);
						final Process process = pb.start();
						if (console != null) {
							startStreamReader(console, process);
						}
						// Blocks this job's thread until tar exits, while the reader thread keeps
						// copying output to the console.
						process.waitFor();
						monitor.done();
						// A non-zero exit deletes dest, prints the error line and returns an ERROR
						// status that carries the exit code; the new Throwable only supplies a
						// stack trace for the log.
						if (process.exitValue() != 0) {
							try {
								MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(), "Deleting " + dest.getAbsolutePath());
								FileUtils.delete(dest.toPath()); // If operation failed, delete destination
							} catch (IOException e) {
								MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
							}
							MessageConsoleStream out = null;
							if (console != null) {
								out = console.newMessageStream();
								out.println(String.format(MCUExternalToolsMessages.logError, name));
								try {
									out.close();
								} catch (IOException e) {
									MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
								}
							}
							return new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.externaltools", String //$NON-NLS-1$
									.format("Failed to extract '%s' to '%s' (tar returned '%d')", //$NON-NLS-1$
											archive.getAbsolutePath(), dest.getAbsolutePath(), process.exitValue()),
									new Throwable());
						}
					} catch (Exception e) {
						MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
						return new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.externaltools", String //$NON-NLS-1$
								.format("Failed to extract '%s' to '%s'", archive.getAbsolutePath(), dest.getAbsolutePath()), e); //$NON-NLS-1$
					}

					// Rename the extracted root dir to dest
					File[] dirs = dest.getParentFile().listFiles(new FileFilter() {
						@Override
						public boolean accept(File f) {
							// Accepts every directory in dest's parent except dest itself.
							// Example: /opt/tools holds gcc (made by mkdirs) and arm-toolchain
							// (extracted), so one entry results. A parent holding other tools
							// yields more than one, and then no rename happens.
							if (f.isDirectory() && !f.getName().equals(dest.getName())) {
								return true;
							}
							return false;
						}
					});
					// Only rename when exactly one other dir is present
					if (dirs != null && dirs.length == 1) {
						try {
							// REPLACE_EXISTING lets the extracted directory take the place of
							// dest, which mkdirs left in place. A directory can only be replaced
							// this way while empty, so a non-empty dest makes the move fail and
							// leads to the cleanup below.
							Files.move(dirs[0].toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {
							MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
							try {
								MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(), "Deleting " + dest.getAbsolutePath());
								FileUtils.delete(dest.toPath()); // If operation failed, delete destination
							} catch (IOException e2) {
								MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e2);
							}
							MessageConsoleStream out = null;
							if (console != null) {
								out = console.newMessageStream();
								out.println(String.format(MCUExternalToolsMessages.logError, name));
								try {
									out.close();
								} catch (IOException e2) {
									MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e2);
								}
							}
							return new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.externaltools", String //$NON-NLS-1$
									.format("Failed to rename '%s' to '%s'", dirs[0].getAbsolutePath(), dest.getAbsolutePath()), //$NON-NLS-1$
									e);
						}
					}
					// Also runs when no rename took place, so the marker is then written into dest
					// as it stands.
					createVersionFile(dest, archive);
					// Only the success path schedules removal; the failure returns above skip it,
					// so the console stays listed with its error line.
					closeConsole(console);
					return Status.OK_STATUS;
				}

				@Override
				public boolean belongsTo(Object family) {
					// Lets callers find, wait for or cancel every installation job through the one
					// family name.
					return "ExternalToolsInstallation".equals(family); //$NON-NLS-1$
				}
			};
			// A user job gets a progress dialog in the workbench; in the non-intrusive runtime it
			// runs without one.
			job.setUser(!MCUUtilsPlugin.isNonIntrusiveRuntime());
			job.schedule();

		} else if (input.getName().endsWith(".zip")) { //$NON-NLS-1$
			final File archive = input;
			Job job = new Job(MCUExternalToolsMessages.initGccToolchain) {
				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					MessageConsoleStream out = null;
					if (console != null) {
						out = console.newMessageStream();
					}
					boolean gotException = false;
					// Total work equals the archive size in bytes, and each entry reports its
					// compressed size below, so progress approaches the total without counting zip
					// headers.
					monitor.beginTask(String.format(MCUExternalToolsMessages.installingTool, name), (int) archive.length());
					try (ZipInputStream zis = new ZipInputStream(new FileInputStream(archive))) {
						// The canonical form resolves ".." and symbolic links, so the containment
						// check below compares real locations.
						String destPath = dest.getCanonicalPath();
						ZipEntry ze = zis.getNextEntry();
						while (ze != null) {
							byte[] buffer = new byte[1024];
							String fileName = ze.getName();
							File newFile = new File(dest, fileName);
							// Reject entries that would be written outside dest
							String newPath = newFile.getCanonicalPath();
							// Example with dest /opt/tools/gcc: entry "../evil" resolves to
							// /opt/tools/evil and is rejected. Appending the separator also stops
							// a sibling such as /opt/tools/gcc2 from passing as a prefix match.
							if (!newPath.equals(destPath) && !newPath.startsWith(destPath + File.separator)) {
								zis.close();
								// Caught by the outer handler, which marks the run as failed so
								// dest is deleted.
								throw new IOException(String.format("Zip entry '%s' is outside of '%s'", fileName, destPath)); //$NON-NLS-1$
							}
							if (!ze.isDirectory()) {
								if (out != null) {
									out.println(fileName);
								}
								// Parent directories are created per file because an archive may
								// list a file before, or without, its directory entry.
								newFile.getParentFile().mkdirs();
								try (FileOutputStream fos = new FileOutputStream(newFile)) {
									int len;
									// read returns -1 at the end of the current entry, so each
									// file is copied in chunks of up to 1024 bytes.
									while ((len = zis.read(buffer)) > 0) {
										fos.write(buffer, 0, len);
									}
								}
								zis.closeEntry();
							} else {
								newFile.mkdir();
							}
							// The cast to int and the per-entry compressed size keep progress in
							// the same units as the total.
							monitor.worked((int) ze.getCompressedSize());
							ze = zis.getNextEntry();
						}
						zis.close();
					} catch (Exception e) {
						// Any failure, including the rejected path above, sends the job down the
						// cleanup branch rather than returning from inside the loop.
						gotException = true;
						MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
					}
					monitor.done();
					if (!gotException) {
						// Written only after every entry was extracted, so a .version file marks a
						// completed zip installation.
						createVersionFile(dest, archive);
						closeConsole(console);
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
							}
						}
						return Status.OK_STATUS;
					} else {
						try {
							// The whole destination is removed, so a partial extraction is not
							// left behind.
							FileUtils.delete(dest.toPath()); // If operation failed, delete destination
						} catch (IOException e) {
							MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
						}
						out.println(String.format(MCUExternalToolsMessages.logError, name));
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
							}
						}
						return new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.externaltools", //$NON-NLS-1$
								String.format("Failed to extract '%s' to '%s'", archive.getAbsolutePath(), dest.getAbsolutePath())); //$NON-NLS-1$
					}
				}

				@Override
				public boolean belongsTo(Object family) {
					return "ExternalToolsInstallation".equals(family); //$NON-NLS-1$
				}
			};
			job.setUser(!MCUUtilsPlugin.isNonIntrusiveRuntime());
			job.schedule();
		} else if (input.getName().endsWith(".sh")) { //$NON-NLS-1$
			final File script = input;
			Job job = new Job(MCUExternalToolsMessages.initOpenSdk) {
				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					boolean gotException = false;
					monitor.beginTask(String.format(MCUExternalToolsMessages.installingTool, name), IProgressMonitor.UNKNOWN);
					try {
						// The script's absolute path is the command; args are appended after it in
						// the order given.
						ProcessBuilder pb = new ProcessBuilder(script.getAbsolutePath());
						if (args != null) {
							for (String arg : args) {
								// The pattern escapes the dollar sign so it matches the literal
								// text $INTERNAL_DIR. Example: "--prefix=$INTERNAL_DIR" with dest
								// /opt/tools/sdk becomes "--prefix=/opt/tools/sdk".
								pb.command().add(arg.replaceAll("\\$INTERNAL_DIR", dest.getAbsolutePath())); //$NON-NLS-1$
							}
						}
						// The script runs inside dest, so relative paths it writes land in the
						// tool directory.
						pb.directory(dest);
						pb.redirectErrorStream(true);
						final Process process = pb.start();
						if (console != null) {
							startStreamReader(console, process);
						}
						process.waitFor();
						monitor.done();
						// Unlike the archive branches, a failing script returns an ERROR status
						// without deleting dest or printing to the console.
						if (process.exitValue() != 0) {
							return new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.externaltools", String //$NON-NLS-1$
									.format("Failed to run '%s' into '%s' (exec returned '%d')", //$NON-NLS-1$
											script.getAbsolutePath(), dest.getAbsolutePath(), process.exitValue()),
									new Throwable());
						}
					} catch (Exception e) {
						gotException = true;
						MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
					}
					// An exception thrown while starting or awaiting the script leaves
					// gotException set and yields an ERROR status without the exit code.
					if (!gotException) {
						closeConsole(console);
						return Status.OK_STATUS;
					}
					return new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.externaltools", String //$NON-NLS-1$
							.format("Failed to run '%s' into '%s'", script.getAbsolutePath(), dest.getAbsolutePath())); //$NON-NLS-1$
				}

				@Override
				public boolean belongsTo(Object family) {
					return "ExternalToolsInstallation".equals(family); //$NON-NLS-1$
				}
			};
			job.setUser(!MCUUtilsPlugin.isNonIntrusiveRuntime());
			job.schedule();
		} else {
			String msg = String.format("The file format for '%s' is not supported.", input.getName()); //$NON-NLS-1$
			MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(), msg);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Create version file into external tool local dir
	 */
	private void createVersionFile(File dest, File archive) {
		// The marker records the archive's file name and the absolute destination path, not a
		// version number.
		String version = String.format("Extracted '%s' archive into '%s'", archive.getName(), dest.getAbsolutePath());
		BufferedWriter versionWriter = null;
		try {
			// The false flag overwrites any earlier marker instead of appending to it.
			versionWriter = new BufferedWriter(new FileWriter(new File(dest, ".version"), false)); //$NON-NLS-1$
			versionWriter.write(version);
		} catch (FileNotFoundException e) {
			MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
		} catch (IOException e) {
			MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
		} finally {
			if (versionWriter != null) {
				try {
					versionWriter.close();
				} catch (IOException e) {
					MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
				}
			}
		}
	}

	/**
	 * Find a named console. Creates new one if the named console doesn't exist yet.<br>
	 * Doesn't clear existing console content.
	 */
	private MessageConsole findConsole(String name) {
		// Matches registered consoles by exact name and returns the first hit, so existing content
		// is kept.
		final ConsolePlugin plugin = ConsolePlugin.getDefault();
		final IConsoleManager conMan = plugin.getConsoleManager();
		final IConsole[] existing = conMan.getConsoles();
		for (int i = 0; i < existing.length; i++) {
			if (name.equals(existing[i].getName())) {
				return (MessageConsole) existing[i];
			}
		}
		// no console found, so create a new one
		final MessageConsole myConsole = new MessageConsole(name, null);
		// Registering the new console with the manager makes it appear in the console view.
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;
	}

	/**
	 * Closes specific Console
	 */
	private void closeConsole(MessageConsole console) {
		// A null console means there is nothing to remove.
		if (console == null) {
			return;
		}
		Job closerJob = new Job("ExternalTools Console Closer") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Prints the auto-close notice first, so the user sees it during the wait.
				MessageConsoleStream out = console.newMessageStream();
				out.print(MCUExternalToolsMessages.logAutoClose);
				try {
					// The wait runs on the closer job's thread, not the installer's. An interrupt
					// is logged and removal still proceeds.
					Thread.sleep(60000L); // Wait 60s before removing the console
				} catch (InterruptedException e2) {
					MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e2);
				}
				final ConsolePlugin plugin = ConsolePlugin.getDefault();
				final IConsoleManager conMan = plugin.getConsoleManager();
				conMan.removeConsoles(new IConsole[] { console });
				return Status.OK_STATUS;
			}
		};
		// A system job is hidden from the progress views.
		closerJob.setSystem(true);
		// The 2-second scheduling delay plus the 60-second sleep removes the console about 62
		// seconds after success.
		closerJob.schedule(2000);
	}

	/**
	 * Start Thread for line-by-line polling os specific process.
	 */
	private void startStreamReader(MessageConsole console, Process process) {
		// The thread takes its name from the shared identifier, and each process gets its own
		// reader.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = null;
				MessageConsoleStream out = console.newMessageStream();
				try {
					// readLine returns null once the process closes its output, which ends the
					// loop and the thread.
					while ((line = reader.readLine()) != null) {
						out.println(line);
						Thread.yield();
					}
				} catch (Exception e) {
					MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
				} finally {
					try {
						// Closing the stream in finally releases it whether reading ended normally
						// or with an exception.
						out.close();
					} catch (IOException e) {
						MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
					}
				}
			}
		}, MCUExternalToolsConstants.CONSOLE_ID);

		th.start();
	}
}
