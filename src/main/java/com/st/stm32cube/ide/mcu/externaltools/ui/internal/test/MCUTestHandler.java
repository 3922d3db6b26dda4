package com.st.stm32cube.ide.mcu.externaltools.ui.internal.test;

import com.st.stm32cube.ide.mcu.externaltools.ui.internal.startup.MCUExternalToolsStartup;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * A test handler. This just prints everything known about the external tools
 * to the console...
 */
public class MCUTestHandler extends AbstractHandler {

    /** {@inheritDoc} */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Console mode prints every line even when plugin debugging is off.
        MCUExternalToolsStartup.doPrint(true, true);
        // This handler produces no result value.
        return null;
    }
}
