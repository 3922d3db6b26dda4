package stm32cubeide;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.internal.runtime.PlatformActivator;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.ui.ISourceProvider;
import org.eclipse.ui.IStartup;

/**
 * Stand-in for STM32CubeIDE: loads this plug-in and the tool plug-ins named on the command line, then calls the
 * plug-in as the workbench does. Usage: StandInIde [ECLIPSE_OPTION...] TOOL_PLUGIN_XML...
 */
public class StandInIde {

	/** The points of org.eclipse.ui that this plug-in contributes to. */
	private static final String UI_POINTS = "<plugin><extension-point id=\"startup\" name=\"Startup\"/>" //$NON-NLS-1$
			+ "<extension-point id=\"commands\" name=\"Commands\"/><extension-point id=\"handlers\" name=\"Handlers\"/>" //$NON-NLS-1$
			+ "<extension-point id=\"services\" name=\"Services\"/></plugin>"; //$NON-NLS-1$

	private static IExtensionRegistry registry;

	public static void main(String[] args) throws Exception {
		List<String> options = new ArrayList<>();
		List<String> toolPlugins = new ArrayList<>();
		for (String arg : args) {
			(arg.endsWith(".xml") ? toolPlugins : options).add(arg); //$NON-NLS-1$
		}
		start(options.toArray(new String[0]), toolPlugins.toArray(new String[0]));
		List<Job> startupJobs = earlyStartup();
		runCommands();
		for (ISourceProvider provider : sourceProviders()) {
			System.out.println(provider.getCurrentState());
		}
		for (Job job : startupJobs) {
			job.join();
		}
		Job.getJobManager().join("ExternalToolsInstallation", null); //$NON-NLS-1$
		System.exit(0);
	}

	/**
	 * Starts the Eclipse runtime with the given options and builds the extension registry from this plug-in's
	 * plugin.xml and the given tool plug-ins' ones; once per JVM.
	 */
	public static synchronized void start(String[] eclipseOptions, String... toolPluginXmls) throws Exception {
		if (registry != null) {
			return;
		}
		System.setProperty("osgi.configuration.area", Files.createTempDirectory("standin-ide").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		new PlatformActivator().start(EclipseStarter.startup(eclipseOptions, null));
		Object token = new Object();
		registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		contribute("org.eclipse.ui", new ByteArrayInputStream(UI_POINTS.getBytes()), token); //$NON-NLS-1$
		// The plug-in's output folder, where this stand-in is compiled too
		URL plugin = StandInIde.class.getProtectionDomain().getCodeSource().getLocation();
		Manifest manifest = new Manifest(new URL(plugin, "META-INF/MANIFEST.MF").openStream()); //$NON-NLS-1$
		String name = manifest.getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0]; //$NON-NLS-1$ //$NON-NLS-2$
		contribute(name, new URL(plugin, "plugin.xml").openStream(), token); //$NON-NLS-1$
		for (String xml : toolPluginXmls) {
			contribute(xml, new FileInputStream(xml), token);
		}
	}

	private static void contribute(String contributor, InputStream xml, Object token) {
		if (!registry.addContribution(xml, ContributorFactorySimple.createContributor(contributor), false, contributor,
				null, token)) {
			throw new IllegalArgumentException("Bad plugin.xml: " + contributor); //$NON-NLS-1$
		}
	}

	/**
	 * Calls earlyStartup() of each startup class, and returns the jobs that these calls scheduled.
	 */
	public static List<Job> earlyStartup() throws Exception {
		return jobsScheduledBy(() -> {
			// Calls earlyStartup on this thread; the Eclipse workbench calls it from a background
			// job.
			for (IConfigurationElement startup : elements("org.eclipse.ui.startup")) { //$NON-NLS-1$
				((IStartup) startup.createExecutableExtension("class")).earlyStartup(); //$NON-NLS-1$
			}
		});
	}

	/** A piece of the IDE's work. */
	public interface Work {
		void run() throws Exception;
	}

	/**
	 * Does the work, and returns the jobs that it scheduled.
	 */
	public static List<Job> jobsScheduledBy(Work work) throws Exception {
		List<Job> scheduled = new ArrayList<>();
		IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				scheduled.add(event.getJob());
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		try {
			work.run();
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
		}
		return scheduled;
	}

	/**
	 * Runs the handler of each command, as a user running the command would.
	 */
	public static void runCommands() throws Exception {
		for (IConfigurationElement command : elements("org.eclipse.ui.commands")) { //$NON-NLS-1$
			for (IConfigurationElement handler : elements("org.eclipse.ui.handlers")) { //$NON-NLS-1$
				// Runs every matching handler with an empty event and no enablement check, unlike
				// the workbench, which runs one on request after checking it.
				if (command.getAttribute("id").equals(handler.getAttribute("commandId"))) { //$NON-NLS-1$ //$NON-NLS-2$
					((IHandler) handler.createExecutableExtension("class")).execute(new ExecutionEvent()); //$NON-NLS-1$
				}
			}
		}
	}

	public static List<ISourceProvider> sourceProviders() throws Exception {
		List<ISourceProvider> providers = new ArrayList<>();
		for (IConfigurationElement element : elements("org.eclipse.ui.services")) { //$NON-NLS-1$
			providers.add((ISourceProvider) element.createExecutableExtension("provider")); //$NON-NLS-1$
		}
		return providers;
	}

	private static IConfigurationElement[] elements(String point) {
		return Platform.getExtensionRegistry().getConfigurationElementsFor(point);
	}
}
