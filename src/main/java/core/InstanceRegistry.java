/*
 * Maps app names to their cores in one synchronized map shared by all callers; registering a name
 * again replaces its core, and an unregistered name gives null.
 */
package core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import applog.api.AppLogCore;

public final class InstanceRegistry {
    private static final Map<String, AppLogCore> CORES = Collections.synchronizedMap(new HashMap<>());

    public static void register(String appName, AppLogCore core) {
        CORES.put(appName, core);
    }

    public static AppLogCore get(String appName) {
        return CORES.get(appName);
    }
}
