package com.st.stm32cube.ide.mcu.externaltools.ui.internal.test;

import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;

/**
 * A source provider exposing two sources: its own identifier, which always
 * resolves to <code>TRUE</code>, and a debug flag reflecting whether the
 * External-tools plugin is debugging.
 */
public class MCUExternalToolsSourceProvider extends AbstractSourceProvider {

    /** The Identifier for this test provider. Should always be unique! */
    public static final String ID = "com.st.stm32cube.ide.mcu.externaltools.internal.test.MCUExternalToolsSourceProvider"; //$NON-NLS-1$
    public static final String DEBUG = "com.st.stm32cube.ide.mcu.externaltools.Debug"; //$NON-NLS-1$

    public static final String VAL_TRUE = "TRUE";
    public static final String VAL_FALSE = "FALSE";


    //Holds the names of the provided sources for this class
    private String[] providedSourceNames = new String[] {ID, DEBUG};

    @Override
    public void dispose() {
        // Nothing

    }

    @Override
    public Map<String, String> getCurrentState() {

        Map<String, String> map = new HashMap<>(1);

        // The ID source always maps to TRUE; only the DEBUG source changes.
        map.put(providedSourceNames[0], VAL_TRUE);

        //Then report whether the MCUExternalToolsPlugin is debugging
        String debug = MCUExternalToolsPlugin.isDebuggingStatic() ? VAL_TRUE : VAL_FALSE;

        // The debug flag is read again on every call, so each call returns a fresh snapshot.
        map.put(providedSourceNames[1], debug);

        return map;
    }

    @Override
    public String[] getProvidedSourceNames() {
        // This returns the internal array itself, so a caller writing to it changes the names this
        // provider reports.
        return this.providedSourceNames;
    }

}
