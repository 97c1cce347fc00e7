/*
 * Stand-in for the Crosswalk web engine (org.xwalk.core), which renders pages and is not rebuilt
 * here: only the members the app calls, with no rendering.
 */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    private static final Map<String, Boolean> values = new HashMap<String, Boolean>();

    /**
     * Only stored; no engine reads the value.
     */
    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }
}
