/*
 * Reads, once per JVM, every element contributed to the tools extension point and sorts it by
 * element name into a tool list, a resolver list and one installer object. getInstance builds this
 * state lazily under a lock; the lists keep contribution order, are filled only by the
 * constructor, and the getters hand out new arrays. A tool reaches the installer through
 * getInstance when resolvePath must install its archive.
 */
package com.st.stm32cube.ide.mcu.externaltools.internal.registry;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.externaltools.MCULocalEnvResolver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The tools, resolvers and installer contributed to the extension point
 * <code>com.st.stm32cube.ide.mcu.externaltools.tools</code>.
 */
public class MCUExternalToolsRegistry {

	private static final String EXTENSION_POINT = "com.st.stm32cube.ide.mcu.externaltools.tools"; //$NON-NLS-1$

	private static MCUExternalToolsRegistry instance;

	private final List<MCUExternalToolsTool> tools = new ArrayList<>();
	private final List<MCULocalEnvResolver> resolvers = new ArrayList<>();
	IMCUExternalToolInstaller installer;

	private MCUExternalToolsRegistry() {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			// Elements with any other name are skipped.
			if ("tool".equals(element.getName())) { //$NON-NLS-1$
				tools.add(new MCUExternalToolsTool(element));
			} else if ("resolver".equals(element.getName())) { //$NON-NLS-1$
				resolvers.add(new MCULocalEnvResolver(element));
			} else if ("installer".equals(element.getName())) { //$NON-NLS-1$
				try {
					// With several installer elements the last one created wins; when creation
					// fails the exception is logged and installer keeps its previous value, null
					// if none succeeded.
					installer = (IMCUExternalToolInstaller) element.createExecutableExtension("class"); //$NON-NLS-1$
				} catch (CoreException e) {
					MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
				}
			}
		}
	}

	/**
	 * Synchronized so that two first callers cannot build two registries, each calling installer
	 * extensions.
	 */
	public static synchronized MCUExternalToolsRegistry getInstance() {
		if (instance == null) {
			instance = new MCUExternalToolsRegistry();
		}
		return instance;
	}

	public MCUExternalToolsTool[] getTools() {
		return tools.toArray(new MCUExternalToolsTool[0]);
	}

	/**
	 * The tools whose <code>tool</code> attribute is the given type.
	 */
	public MCUExternalToolsTool[] getTools(String type) {
		// A tool without a tool attribute never matches; a null type throws NullPointerException
		// as soon as one tool is present.
		return tools.stream().filter(t -> type.equals(t.getTool())).toArray(MCUExternalToolsTool[]::new);
	}

	public MCULocalEnvResolver[] getResolvers() {
		return resolvers.toArray(new MCULocalEnvResolver[0]);
	}
}
