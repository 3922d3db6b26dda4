/*
 * Gathers where external build and debug tools are located, from the tool registry and the plugin,
 * and formats each as a KEY=value line. It then either prints the lines to standard output or
 * sends them to the debug log. At workbench startup, earlyStartup schedules a background system
 * job that runs doPrint in log-only mode, unless the eclipse.application property names JUnit.
 * doPrint gathers every value first, each lookup in its own try block, so a failed lookup is
 * logged and leaves its entry null or its list short. Only then does it output the values in a
 * fixed order.
 */
package com.st.stm32cube.ide.mcu.externaltools.ui.internal.startup;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.externaltools.MCULocalEnvResolver;
import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsRegistry;
import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsTool;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;

/**
 * doPrint is static, so it can be run without an instance and without going through the startup
 * job.
 */
public class MCUExternalToolsStartup implements IStartup {

    /**
     * Immediately prints all of the relevant information about the external
     * tools plugin to the console or the debug log.
     * 
     * @param wait
     *            Currently unused.
     * @param console
     *            Whether to print information to the console. Set to false,
     *            the information is pushed to the logger only if tool
     *            debugging is enabled.
     */
    public static void doPrint(boolean wait, boolean console) {
        // This identifier tags every logException and debugLog call below as coming from this
        // plugin.
        String id = MCUExternalToolsPlugin.getUniqueIdentifier();


        // Need to generate these for every tool (registered & locatable via
        // MCUExternalTools)
        ArrayList<String> compilerLocs = new ArrayList<>();
        // Single-value entries start as null. If their lookup throws, they stay null and are
        // printed or logged as null.
        String opensdkLoc = null;
        ArrayList<String> gdbserverLocs = new ArrayList<>();
        ArrayList<String> gdbserverEnvs = new ArrayList<>();
        ArrayList<String> binaries = new ArrayList<>();
        ArrayList<String> roamingLocs = new ArrayList<>();
        String makeLoc = null;
        String stlinkserverLoc = null;
        String cubeProgrammerLoc = null;

        // Generate information
        try {
            // Compiler tools are looked up by the category key "Tool_Compiler", and each one
            // becomes a line like "COMPILER_LOC=<resolved path> (<tool id>)".
            MCUExternalToolsTool[] tools = MCUExternalToolsRegistry
                    .getInstance().getTools("Tool_Compiler");
            for (MCUExternalToolsTool t : tools) {
                // A null array element adds a null entry instead of being skipped, so the list
                // keeps one entry per returned element.
                compilerLocs.add(t != null ? String.format("COMPILER_LOC=%s (%s)",
                        t.resolvePath(),
                        t.getToolId()) : null);
            }
        } catch (OperationCanceledException | InterruptedException
                | URISyntaxException | IOException | IllegalArgumentException e) {
            // An exception from resolvePath on one tool ends the loop. Entries already added are
            // kept and the later tools are left out.
            MCULoggerPlugin.logException(id, e);
        }
        try {
            // The leading space pads " OPENSDK_LOC=" to 13 characters, the same width as
            // "COMPILER_LOC=", so the values line up on the console.
            opensdkLoc = new StringBuilder(" OPENSDK_LOC=")
                    .append(MCUExternalToolsPlugin.getOpenSDKLocation())
                    .toString();
        } catch (OperationCanceledException | InterruptedException
                | URISyntaxException | IOException | IllegalArgumentException e) {
            MCULoggerPlugin.logException(id, e);
        }
        try {
            MCUExternalToolsTool[] tools = MCUExternalToolsRegistry
                    .getInstance().getTools("Tool_GdbServer");
            for (MCUExternalToolsTool t : tools) {
                gdbserverLocs.add(t != null ? String.format("GDBSERVER_LOC=%s (%s)",
                        t.resolvePath(),
                        t.getToolId()) : null);
            }
        } catch (OperationCanceledException | InterruptedException
                | URISyntaxException | IOException | IllegalArgumentException e) {
            MCULoggerPlugin.logException(id, e);
        }
        try {
            // Only OperationCanceledException and IllegalArgumentException are caught here. Any
            // other unchecked exception from a resolver propagates out of doPrint and skips every
            // output step.
            for (MCULocalEnvResolver resolver : MCUExternalToolsRegistry.getInstance()
                    .getResolvers()) {
                gdbserverEnvs.add(String.format("GDBSERVER_ENV=%s (%s)",
                        resolver.getGdbServerEnvironment(),
                        resolver.getResolverIdentifier()));
            }
        } catch (OperationCanceledException | IllegalArgumentException e) {
            MCULoggerPlugin.logException(id, e);
        }
        try {
            // The unfiltered getTools() covers all registered tools. Only those with a non-null
            // binary name are listed, as "<tool>.binary-name=<name> (<id>)".
            for (MCUExternalToolsTool t : MCUExternalToolsRegistry.getInstance()
                    .getTools()) {
                if (t.getBinaryName() != null) {
                    binaries.add(String.format("%s.binary-name=%s (%s)",
                            t.getTool(),
                            t.getBinaryName(),
                            t.getToolId()));
                }
            }
        } catch (OperationCanceledException | IllegalArgumentException e) {
            MCULoggerPlugin.logException(id, e);
        }
        try {
            // Four spaces pad "    MAKE_LOC=" to 13 characters to match the other location keys.
            makeLoc = new StringBuilder("    MAKE_LOC=")
                    .append(MCUExternalToolsPlugin.getMakeLocation()).toString();
        } catch (OperationCanceledException | InterruptedException
                | URISyntaxException | IOException | IllegalArgumentException e) {
            MCULoggerPlugin.logException(id, e);
        }
        try {
            stlinkserverLoc = new StringBuilder("STLINKSERVER_LOC=").append(MCUExternalToolsPlugin.getSTLinkServerLocation()).toString();
        } catch (OperationCanceledException | IllegalArgumentException
				| InterruptedException | URISyntaxException | IOException e) {
            MCULoggerPlugin.logException(id, e);
        }
        try {
            cubeProgrammerLoc = new StringBuilder("CUBEPROGRAMMER_LOC=").append(MCUExternalToolsPlugin.getCubeProgrammerLocation()).toString();
        } catch (OperationCanceledException | IllegalArgumentException
				| InterruptedException | URISyntaxException | IOException e) {
            MCULoggerPlugin.logException(id, e);
        }

        // Console mode prints everything whatever the debug flag says. Otherwise lines go to the
        // debug log only while plugin debugging is on; when it is off, the gathered values are
        // discarded. The two branches use different orders: binaries come second in the log but
        // last on the console.
        if (console) {
            for (String loc : compilerLocs) {
                System.out.println(loc);
            }
            System.out.println(opensdkLoc);
            System.out.println(makeLoc);
            System.out.println(stlinkserverLoc);
            System.out.println(cubeProgrammerLoc);
            for (String loc : gdbserverLocs) {
                System.out.println(loc);
            }
            for (String env : gdbserverEnvs) {
                System.out.println(env);
            }
            for (String loc : roamingLocs) {
                System.out.println(loc);
            }
            for (String bin : binaries) {
                System.out.println(bin);
            }
        } else if (MCUExternalToolsPlugin.isDebuggingStatic()) {
            for (String loc : compilerLocs) {
                MCULoggerPlugin.debugLog(id, true, null, loc);
            }
            for (String bin : binaries) {
                MCULoggerPlugin.debugLog(id, true, null, bin);
            }

            MCULoggerPlugin.debugLog(id, true, null, opensdkLoc);
            MCULoggerPlugin.debugLog(id, true, null, makeLoc);
            MCULoggerPlugin.debugLog(id, true, null, stlinkserverLoc);
            MCULoggerPlugin.debugLog(id, true, null, cubeProgrammerLoc);

            for (String loc : gdbserverLocs) {
                MCULoggerPlugin.debugLog(id, true, null, loc);
            }
            for (String env : gdbserverEnvs) {
                MCULoggerPlugin.debugLog(id, true, null, env);
            }

            for (String loc : roamingLocs) {
                MCULoggerPlugin.debugLog(id, true, null, loc);
            }
        }
    }

    @Override
    public void earlyStartup() {
        // NOTE: If JUnit is running, skip & don't print anything.
        String app = System.getProperty("eclipse.application");
        // The lowercase comparison means an application id containing "JUnit" in any letter case
        // skips the startup dump.
        if (app != null && app.toLowerCase().contains("junit")) {
            System.out.println(
                    "JUnit is running, exiting IStartup from Externaltools plugin...");
            return;
        }

        // Running the work in a Job moves path resolution and its I/O off the thread that calls
        // earlyStartup.
        Job starterJob = new Job("Initializing External-tools") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                doPrint(false, false);
                // The job always reports OK, because doPrint logs its own caught failures instead
                // of returning them.
                return Status.OK_STATUS;
            }
        };

        // A system job is hidden from the progress views, so this background dump does not appear
        // to the user.
        starterJob.setSystem(true);
        starterJob.schedule();
    }
}
