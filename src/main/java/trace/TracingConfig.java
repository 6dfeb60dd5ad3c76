/*
 * Process-wide tracing switch, volatile so a value set on one thread is seen by readers on other
 * threads.
 */
package trace;

public final class TracingConfig {
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        TracingConfig.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
