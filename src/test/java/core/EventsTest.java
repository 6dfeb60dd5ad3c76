package core;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import applog.api.AppLog;
import applog.api.EventCallback;
import applog.api.EventRecorder;
import applog.api.EventTracker;
import applog.api.ResultCallback;
import applog.api.SessionListener;
import applog.api.TimingListener;
import collector.Collector;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Logs every callback as "name:argument". */
    static class Log extends ArrayList<String> implements EventRecorder, EventTracker, EventCallback, SessionListener, TimingListener, ResultCallback {
        public void onLogEntry(String channel, String page, String label, long value, long ext, String toCompare) { add("entry:" + label); }
        public void onJsonEvent(String event, JSONObject params) { add("json:" + event); }
        public void onEvent(long step, String channel, JSONObject params) { add("event:" + channel); }
        public void onEventCommit(long step, String channel, JSONObject params) { add("commit:" + channel); }
        public void onEventCancel(long step, String channel) { add("cancel:" + channel); }
        public void onSuccess(String deviceId, String installId, String appId) { add("success:" + appId); }
        public void onFailure(String context, String description) { add("failure"); }
        public void onBatch(boolean succ, JSONObject data) { add("batch:" + succ); }
        public void onSessionEvent(boolean cached, String action, String event, String ts, String page, String sid, String duration) { add(event); }
        public void onUserEvent(boolean cached, JSONObject params) { add("user"); }
        public void onStart(JSONObject data) { add("start"); }
        public void onStop(JSONObject data) { add("stop"); }
        public void onUpdate(JSONObject data) { add("update"); }
        public void onDuration(long val) { add("duration"); }
        public void onReset() { add("reset"); }
        public void onData(JSONObject json) { add("data:" + (json != null)); }
        public void onResult(Result result) { add("result:" + result.value); }
    }

    /** The events of the core's next batch; the upload itself may fail. */
    static List<JSONObject> queued(AppLogCoreImpl core) {
        List<JSONObject> events = new ArrayList<>();
        core.setJsonCallback(batch -> {
            for (int i = 0; i < batch.optJSONArray("events").length(); i++) {
                events.add(batch.optJSONArray("events").optJSONObject(i));
            }
        });
        core.flush();
        return events;
    }

    static List<String> names(AppLogCoreImpl core) {
        List<String> names = new ArrayList<>();
        queued(core).forEach(event -> names.add(event.optString("event")));
        return names;
    }

    static JSONObject event(Collector collector, int batch) throws Exception {
        return collector.received().get(batch).batch.getJSONArray("events").getJSONObject(0);
    }

    @Test
    public void trackRunsFilterInterceptorAndPreprocessor() throws Exception {
        AppLogCoreImpl core = InitTest.core(context, "track");
        core.setEventFilter(List.of("blocked"), true);
        core.setEventInterceptor((event, params) -> event.equals("intercepted"));
        core.setDataPreprocessor(record -> AppLogCoreImpl.put(record, "event", "pre_" + record.optString("event")));
        core.trackEventJson("a", null);
        core.trackEventJson("blocked", null);
        core.trackEventJson("intercepted", null);
        core.trackEventRaw("blocked", null);
        core.trackEventBundle("bundle", new Bundle());
        core.addRawJson(new JSONObject("{\"event\":\"raw\"}"));
        core.processJson(new JSONObject(), json -> AppLogCoreImpl.put(json, "event", "processed"));
        core.handleJsonData(new JSONObject(), json -> AppLogCoreImpl.put(json, "event", "handled"));
        core.trackEventDelayed("delayed", null, 20);
        core.trackBundleEvent("delayed_bundle", null, 40);
        for (int i = 0; i < 100 && core.engine.size() < 8; i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of("pre_a", "blocked", "pre_bundle", "raw", "processed", "handled", "pre_delayed", "pre_delayed_bundle"), names(core));
        core.setEventFilter(List.of("kept"), false);
        core.clearCache();
        core.trackEventJson("kept", null);
        core.trackEventJson("other", null);
        assertEquals(List.of("pre_kept"), names(core));
    }

    @Test
    public void listenersHearEventsUploadsAndSessions() throws Exception {
        try (Collector collector = new Collector("key")) {
            AppLogCoreImpl core = InitTest.core(context, "listen");
            Log log = new Log();
            core.addEventRecorder(log);
            core.addEventTracker(log);
            core.addEventCallback(log);
            core.addResultCallback(log);
            core.addEventListener(null, log);
            core.setTimingListener(60_000, log);
            core.setServerUrl(collector.url());
            core.start();
            core.stopTracking();
            core.trackEventJson("dropped", null);
            core.startTracking();
            core.trackEventJson("e", null);
            core.flushNow();
            assertEquals(List.of("start", "launch", "success:42", "cancel:dropped", "update", "json:e", "event:e", "user",
                    "commit:e", "batch:true", "result:{\"message\":\"success\"}", "duration", "data:true"), log);
            log.clear();
            String first = core.getSessionId();
            core.setSessionTimeout(1L);
            Thread.sleep(5);
            core.removeEventRecorder(log);
            core.removeEventTracker(log);
            core.trackEventJson("late", null);
            assertNotEquals(first, core.getSession().getId());
            core.setSessionTimeout(null);
            core.removeEventCallback(log);
            core.removeEventListener(null, log);
            core.trackEventJson("soon", null);
            assertEquals(List.of("stop", "terminate", "start", "launch", "user"), log);
        }
    }

    @Test
    public void flushPostsOneBatchWithHeadersGzipEncryptionAndTrace() throws Exception {
        try (Collector collector = new Collector("key")) {
            AppLogCoreImpl core = InitTest.core(context, "upload");
            core.setBaseUrl(collector.url().replace("/app_log", ""));
            core.setHeaderParams(Map.of("X-App", "demo"));
            core.setHeaderProvider(request -> new java.util.HashMap<>(Map.of("X-Url", request.url)));
            core.setParamsProvider(() -> Map.of("extra", "1"));
            core.setGzipEnabled(true);
            AppLog.setTracingEnabled(true);
            core.trackEventJson("zipped", new JSONObject("{\"k\":1}"));
            core.flush();
            core.setEncryptEnabled(true);
            core.trackEventJson("sealed", null);
            core.flush();
            Collector.Received zipped = collector.received().get(0);
            assertEquals("gzip demo " + collector.url(), String.join(" ", zipped.headers.get("content-encoding"), zipped.headers.get("x-app"), zipped.headers.get("x-url")));
            JSONObject header = zipped.batch.getJSONObject("header");
            assertEquals("1" + core.getDeviceId(), header.getString("extra") + header.getString("device_id"));
            assertEquals(1, event(collector, 0).getJSONObject("params").getInt("k"));
            assertEquals("sealed", event(collector, 1).getString("event"));
            assertNotEquals(zipped.batch.getString("trace_id"), collector.received().get(1).batch.getString("trace_id"));
        }
    }

    @Test
    public void failedBatchesStayQueuedAndInStorage() throws Exception {
        AppLogCoreImpl core = InitTest.core(context, "retry");
        Log log = new Log();
        core.addEventCallback(log);
        core.addResultCallback(log);
        Collector down = new Collector("key");
        core.setServerUrl(down.url());
        down.close();
        core.trackEventJson("kept", null);
        core.flush();
        assertEquals(List.of("launch", "user", "batch:false", "failure", "result:null"), log);
        try (Collector refusing = new Collector("other key"); Collector up = new Collector("key")) {
            core.setEncryptEnabled(true);
            core.setServerUrl(refusing.url());
            core.flush();
            assertTrue(refusing.received().isEmpty());
            AppLogCoreImpl restarted = InitTest.core(context, "retry");
            assertTrue(restarted.isCacheEnabled());
            restarted.setServerUrl(up.url());
            restarted.setFlushInterval(50);
            restarted.start();
            for (int i = 0; i < 100 && up.received().isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertEquals("kept", event(up, 0).getString("event"));
        }
    }
}
