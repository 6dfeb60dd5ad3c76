/*
 * Receives recorded entries, either as a channel, page, label and numbers tuple or as a named JSON
 * event.
 */
package applog.api;

import annotation.NonNull;
import annotation.Nullable;

import org.json.JSONObject;

public interface EventRecorder {
    void onLogEntry(@NonNull String channel, @NonNull String page, String label, long value, long ext, String toCompare);

    void onJsonEvent(@NonNull String event,@Nullable JSONObject params);
}
