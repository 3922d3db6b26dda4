package com.st.stm32cube.ide.mcu.externaltools;

import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsRegistry;
import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsTool;

import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.Platform;

/**
 * The external tools plug-in: its identifier, its debug option and the locations of its main tools.
 */
public class MCUExternalToolsPlugin {

	private static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.externaltools"; //$NON-NLS-1$

	public static String getUniqueIdentifier() {
		return PLUGIN_ID;
	}

	/**
	 * True when Eclipse's debug option <code>com.st.stm32cube.ide.mcu.externaltools/debug</code> is true.
	 */
	public static boolean isDebuggingStatic() {
		// The option is null when unset, which gives false here.
		return "true".equalsIgnoreCase(Platform.getDebugOption(PLUGIN_ID + "/debug")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Each of these may install the tool first, so it can block until that installation ends; null
	 * when no tool of the type is contributed.
	 */
	public static String getOpenSDKLocation() throws InterruptedException, URISyntaxException, IOException {
		return getLocation("Tool_OpenSDK"); //$NON-NLS-1$
	}

	public static String getMakeLocation() throws InterruptedException, URISyntaxException, IOException {
		return getLocation("Tool_Make"); //$NON-NLS-1$
	}

	public static String getSTLinkServerLocation() throws InterruptedException, URISyntaxException, IOException {
		return getLocation("Tool_STLinkServer"); //$NON-NLS-1$
	}

	public static String getCubeProgrammerLocation() throws InterruptedException, URISyntaxException, IOException {
		return getLocation("Tool_CubeProgrammer"); //$NON-NLS-1$
	}

	/**
	 * The resolved path of the first tool of the given type, or null when there is none.
	 */
	private static String getLocation(String type) throws InterruptedException, URISyntaxException, IOException {
		MCUExternalToolsTool[] tools = MCUExternalToolsRegistry.getInstance().getTools(type);
		// Only the first contributed tool counts when several share the type.
		return tools.length == 0 ? null : tools[0].resolvePath();
	}
}
