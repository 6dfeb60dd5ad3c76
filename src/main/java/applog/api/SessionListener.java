/*
 * Notified at session start, stop and update with optional JSON data; paired with an EventRecorder
 * in addEventListener.
 */
package applog.api;

import annotation.Nullable;

import org.json.JSONObject;

public interface SessionListener {
    void onStart(@Nullable JSONObject data);

    void onStop(@Nullable JSONObject data);

    void onUpdate(@Nullable JSONObject data);
}
