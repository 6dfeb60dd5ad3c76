/*
 * Null-or-empty string test, and a guard that logs an AppLog warning and returns the flag when
 * something is already initialized.
 */
package core;

import android.util.Log;

public final class Utils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isAlreadyInitialized(boolean initialized, String message) {
        if (initialized) {
            Log.w("AppLog", message);
        }
        return initialized;
    }
}
