/*
 * Receives an instance's outcomes: identity success or failure, batch results, session events
 * passed as strings, and user events. onSessionEvent may throw JSONException back to the code that
 * calls it.
 */
package applog.api;

import annotation.NonNull;
import annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public interface EventCallback {
    void onSuccess(@NonNull String deviceId, @NonNull String installId, @NonNull String appId);

    void onFailure(@NonNull String context, @NonNull String description);

    void onBatch(boolean succ, @NonNull JSONObject data);

    void onSessionEvent(boolean cached, @Nullable String action, @NonNull String event, @NonNull String ts,
                        @NonNull String pageName, @NonNull String sid, @NonNull String duration) throws JSONException;

    void onUserEvent(boolean cached, @Nullable JSONObject params);
}
