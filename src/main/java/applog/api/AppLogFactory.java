/*
 * Looks up a named analytics instance in InstanceRegistry, returning null without any lookup when
 * the name is empty.
 */
package applog.api;

import annotation.Nullable;

import core.InstanceRegistry;
import core.Utils;

public final class AppLogFactory {

    @Nullable
    public static AppLogCore getInstance(String appName) {
        if (Utils.isEmpty(appName)) {
            return null;
        }
        return InstanceRegistry.get(appName);
    }

}
