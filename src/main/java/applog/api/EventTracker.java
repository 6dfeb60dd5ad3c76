/*
 * Observes tracked events by step and channel through three callbacks: the event, its commit and
 * its cancellation. Only cancellation carries no params.
 */
package applog.api;

import annotation.NonNull;
import annotation.Nullable;

import org.json.JSONObject;

public interface EventTracker {

    void onEvent(long step, @NonNull String channel, @Nullable JSONObject params);

    void onEventCommit(long step, @NonNull String channel, @Nullable JSONObject params);

    void onEventCancel(long step, @NonNull String channel);

}
