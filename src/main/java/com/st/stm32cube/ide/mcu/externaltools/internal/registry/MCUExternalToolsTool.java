package com.st.stm32cube.ide.mcu.externaltools.internal.registry;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A <code>tool</code> element of a tool plug-in: where the tool is, and the archive that installs it there.
 */
public class MCUExternalToolsTool {

	private final IConfigurationElement element;

	MCUExternalToolsTool(IConfigurationElement element) {
		this.element = element;
	}

	public String getToolId() {
		return element.getAttribute("id"); //$NON-NLS-1$
	}

	public String getTool() {
		return element.getAttribute("tool"); //$NON-NLS-1$
	}

	public String getBinaryName() {
		return element.getAttribute("binary-name"); //$NON-NLS-1$
	}

	/**
	 * The absolute path of the tool's location; when that directory is missing, the tool's archive is installed
	 * into it first.
	 */
	public String resolvePath() throws InterruptedException, URISyntaxException, IOException {
		// Locks the class, not the tool: installs run one at a time, and a second caller waits
		// until the first one's install jobs end.
		synchronized (MCUExternalToolsTool.class) {
			File location = toFile(element.getAttribute("location")); //$NON-NLS-1$
			String archive = element.getAttribute("archive"); //$NON-NLS-1$
			// A missing location with no archive is returned as is, without installing.
			if (!location.isDirectory() && archive != null) {
				String args = element.getAttribute("args"); //$NON-NLS-1$
				MCUExternalToolsRegistry.getInstance().installer.install(toFile(archive), location, getToolId(),
						args == null ? null : args.split(" ")); //$NON-NLS-1$
				// The installer works in jobs of this family; waiting for them means the path is
				// returned only after the install ends.
				Job.getJobManager().join("ExternalToolsInstallation", null); //$NON-NLS-1$
			}
			return location.getAbsolutePath();
		}
	}

	private static File toFile(String url) throws URISyntaxException, IOException {
		// FileLocator gives a file URL; URIUtil.toURI accepts it unescaped, as in "file:/tmp/with
		// space".
		return new File(URIUtil.toURI(FileLocator.toFileURL(new URL(url))));
	}
}
