/*
 * Set together with a request interval through setTimingListener; receives durations, resets and
 * optional JSON data.
 */
package applog.api;

import annotation.Nullable;

import org.json.JSONObject;

public interface TimingListener {
    void onDuration(long val);

    void onReset();

    void onData(@Nullable JSONObject jsonObject);
}
