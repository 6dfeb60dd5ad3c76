/*
 * Robolectric tests that drive AppLogCoreImpl through its setters and track calls and check the
 * results in three places: the header JSON, the events of the next batch taken through a JSON
 * callback on flush, and the method names logged by a dynamic-proxy listener or the batches a
 * local Collector receives. The core helper builds a fresh core for app id "42" under a given app
 * name, and queued and names flush that core to read what it holds. The tests share the
 * Robolectric application context and the default AppLog core.
 */
package core;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bytedance.applog.oneid.IDBindCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import applog.api.AppLog;
import applog.api.AppLogCore;
import applog.api.AppLogFactory;
import applog.api.EventCallback;
import applog.api.EventRecorder;
import applog.api.EventTracker;
import applog.api.InitConfig;
import applog.api.SessionListener;
import applog.api.TimingListener;
import applog.api.UserInfo;
import collector.Collector;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new core for app "42", key "key". */
    static AppLogCoreImpl core(Context context, String name) {
        // createCore is typed as the interface; the cast gives the tests the implementation's
        // engine field and its static put helper.
        AppLogCoreImpl core = (AppLogCoreImpl) AppLog.createCore();
        InitConfig config = new InitConfig("42", "store");
        config.setAppName(name);
        config.setAppKey("key");
        // init registers the core under its app name, which is how AppLogFactory.getInstance finds
        // it in the next test.
        core.init(context, config);
        return core;
    }

    @Test
    public void initIsOneShotAndCoresRegisterByName() {
        InitConfig first = new InitConfig("1", "web");
        AppLog.init(context, first);
        // A second init, here through initWithActivity, leaves the first config in place, so
        // getConfig stays first and the tracker id stays "1".
        AppLog.initWithActivity(context, new InitConfig("2", "web"), null);
        assertSame(first, AppLog.getConfig());
        // The default core is registered as applog_stats, while an empty or unregistered name
        // gives null.
        assertSame(AppLog.getCore(), AppLogFactory.getInstance("applog_stats"));
        assertEquals("1", AppLog.getTrackerId());
        assertNull(AppLogFactory.getInstance(""));
        assertNull(AppLogFactory.getInstance("unknown"));
        assertSame(core(context, "second"), AppLogFactory.getInstance("second"));
        // initWithConfig reads app_id and app_name from a map; the assertion below shows this call
        // both registers the core as "mapped" and leaves it started.
        AppLog.createCore().initWithConfig(context, Map.of("app_id", "7", "app_name", "mapped"), true, null);
        assertTrue(AppLogFactory.getInstance("mapped").isStarted());
    }

    @Test
    public void startPauseResumeAndReset() {
        AppLogCoreImpl core = core(context, "lifecycle");
        core.start();
        // stopTracking pauses tracking while the core stays started, so "dropped" is not queued
        // and the core is still idle.
        core.stopTracking();
        core.trackEventJson("dropped", null);
        assertTrue(core.isStarted() && core.isTrackingPaused() && core.isIdle());
        core.startTracking();
        core.trackEventJson("kept", null);
        // After startTracking neither isPaused nor isIdle holds, the latter because "kept" is now
        // queued.
        assertFalse(core.isPaused() || core.isIdle());
        // reset stops the core, empties its queue and clears the session id to an empty string.
        core.reset();
        assertFalse(core.isStarted() || !core.isIdle() || !core.getSessionId().isEmpty());
    }

    @Test
    public void idsAndStorageAreKeptPerApp() {
        AppLogCoreImpl core = core(context, "ids");
        // A second core with the same app name reads the same device, install and ssid ids, so
        // these ids are kept per app name rather than per instance; a different name gets a
        // different device id.
        AppLogCoreImpl again = core(context, "ids");
        assertEquals(core.getDeviceId() + core.getInstallId() + core.getSsid(), again.getDeviceId() + again.getInstallId() + again.getSsid());
        assertNotEquals(core.getDeviceId(), core(context, "other").getDeviceId());
        // The core was built before this setting, so getLegacyDeviceId reads the Android ID at
        // call time.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        assertEquals("a1", core.getLegacyDeviceId());
        // Storage of one name is shared between cores of the same app, so a value put through one
        // core reads back through the other.
        core.getStorage("prefs").put("k", "v");
        assertEquals("v", again.getStorage("prefs").get("k"));
    }

    /**
     * Checks only the keys of expected, each compared by its string form, so extra keys in actual
     * are ignored; a key absent from actual reads as "null" through opt, so expected key:null
     * accepts absence or a JSON null. Example: expected {a:1} passes against {a:1,b:2} and fails
     * against {a:2}.
     */
    static void assertHas(String expected, JSONObject actual) throws JSONException {
        JSONObject want = new JSONObject(expected);
        for (Iterator<String> keys = want.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, String.valueOf(want.get(key)), String.valueOf(actual.opt(key)));
        }
    }

    @Test
    public void headerCarriesUserDeviceAndAppFields() throws Exception {
        AppLogCoreImpl core = core(context, "header");
        core.setUserUniqueId("u1");
        core.setAccount(new Account("ann", "mail"));
        core.setChannel("beta");
        core.setRegion("FR");
        core.setVersionName("2.0");
        core.setUserAgent("agent");
        core.setDeviceName("pixel");
        // The two addTags calls accumulate, giving tags [a,b] rather than only [b].
        core.addTags(new String[] {"a"});
        core.addTags(new String[] {"b"});
        // Keys from setAdditionalParams and setExtraParams land at the top level of the header,
        // while setCustomKey and setCustomParams both fill the one custom object.
        core.setAdditionalParams(new HashMap<>(Map.of("added", 1)));
        core.setExtraParams(new JSONObject("{\"extra\":2}"));
        core.setCustomKey("key", "v");
        core.setCustomParams("count", 3);
        assertHas("{user_unique_id:u1,account:{name:ann,type:mail},channel:beta,region:FR,app_version:'2.0',user_agent:agent,"
                + "device_name:pixel,tags:[a,b],added:1,extra:2,custom:{key:v,count:3},app_id:'42',app_name:header}", core.getHeaderJson());
        assertEquals("FR 2.0 agent", String.join(" ", core.getRegion(), core.getVersionName(), core.getUserAgent()));
        // Privacy mode puts the given serial in the header and leaves device_name absent or null.
        core.setPrivacyMode(true, "serial-1");
        assertHas("{serial:serial-1,device_name:null}", core.getHeaderJson());
    }

    @Test
    public void identitiesProfileAndSettings() throws Exception {
        AppLogCoreImpl core = core(context, "profile");
        List<String> binds = new ArrayList<>();
        IDBindCallback callback = new IDBindCallback() {
            public void onSuccess(JSONObject ids) { binds.add(ids.toString()); }
            public void onFail(String error) { binds.add("fail"); }
        };
        // A non-empty identity map reaches onSuccess as a JSON object and an empty one reaches
        // onFail, both before bindIdentity returns, as the assertion right after shows.
        core.bindIdentity(Map.of("mail", "a@b"), callback);
        core.bindIdentity(Map.of(), callback);
        assertEquals(List.of("{\"mail\":\"a@b\"}", "fail"), binds);
        // setProfileData and setUserProperty merge into one profile object rather than replacing
        // each other.
        core.setProfileData(new JSONObject("{\"age\":3}"));
        core.setUserProperty("city", "Oslo");
        assertHas("{identities:{mail:'a@b'},profile:{age:3,city:Oslo}}", core.getHeaderJson());
        UserInfo info = new UserInfo("u2", new JSONObject("{\"vip\":true}"));
        // setUserInfo sets both the user unique id and the user data, which read back as "u2" and
        // {"vip":true}.
        core.setUserInfo(info);
        assertSame(info, core.getUserProfile());
        assertEquals("u2{\"vip\":true}", core.getUserUniqueId() + core.getUserData());
        // getProperty gives the default only for an absent key; an explicit JSON null gives null.
        // getPropertyOfType also falls back when the value has another type, so size 5 asked as
        // String gives "blue" and as Integer gives 5.
        core.setSettings(new JSONObject("{\"color\":\"red\",\"none\":null,\"size\":5}"));
        assertEquals("red", core.getProperty("color", "blue"));
        assertNull(core.getProperty("none", "blue"));
        assertEquals("blue", core.getProperty("absent", "blue"));
        assertEquals("blue", core.getPropertyOfType("size", "blue", String.class));
        assertEquals(5, (int) core.getPropertyOfType("size", 0, Integer.class));
    }

    /**
     * handleUri creates this class by name, so the core it receives is kept in a static field for
     * the test to read.
     */
    public static class Attached implements Extension {
        static AppLogCore core;

        public void onAttach(AppLogCore core) { Attached.core = core; }
    }

    @Test
    public void deepLinksSetTheHeaderAndLoadExtensions() throws Exception {
        AppLogCoreImpl core = core(context, "links");
        // The utm, data and extension query values all go into deep_link in the header, data
        // parsed as JSON; the named extension class is created and attached to this core.
        core.handleUri(Uri.parse("app://open?utm=mail&data=" + Uri.encode("{\"k\":1}") + "&extension=" + Attached.class.getName()));
        assertSame(core, Attached.core);
        assertHas("{deep_link:{utm:mail,data:{k:1},extension:'" + Attached.class.getName() + "'}}", core.getHeaderJson());
        // An extension class that cannot be found throws InstantiationException, and a data value
        // that is not JSON throws JSONException.
        assertThrows(InstantiationException.class, () -> core.handleUri(Uri.parse("app://open?extension=no.Such")));
        assertThrows(JSONException.class, () -> core.handleUri(Uri.parse("app://open?data=nope")));
    }

    /** Stands for every listener interface and logs each call by its method name. */
    static class Log extends ArrayList<String> {
        /**
         * equals answers by identity, so the same proxy can be matched again when it is removed as
         * a listener; every other call records its method name.
         */
        final Object proxy = Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {EventRecorder.class, EventTracker.class,
                EventCallback.class, SessionListener.class, TimingListener.class},
                (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : add(method.getName()));

        @SuppressWarnings("unchecked")
        <T> T as() {
            return (T) proxy;
        }
    }

    /** The events of the core's next batch. */
    static List<JSONObject> queued(AppLogCoreImpl core) {
        List<JSONObject> events = new ArrayList<>();
        // Installing the callback replaces any earlier one; it copies the events array of the
        // batch that flush hands it.
        core.setJsonCallback(batch -> {
            for (int i = 0; i < batch.optJSONArray("events").length(); i++) {
                events.add(batch.optJSONArray("events").optJSONObject(i));
            }
        });
        // The list is read right after flush returns, so these tests depend on flush delivering
        // the batch before it returns.
        core.flush();
        return events;
    }

    static List<String> names(AppLogCoreImpl core) {
        return queued(core).stream().map(event -> event.optString("event")).collect(Collectors.toList());
    }

    static JSONObject event(Collector collector, int batch) throws Exception {
        // First event of the batch at the given index as the collector received it.
        return collector.batches.get(batch).getJSONArray("events").getJSONObject(0);
    }

    @Test
    public void trackRunsFilterInterceptorAndPreprocessor() throws Exception {
        AppLogCoreImpl core = core(context, "track");
        // With true the list blocks: trackEventJson drops "blocked", but trackEventRaw still
        // queues it without the preprocessor, hence a plain "blocked" in the result.
        core.setEventFilter(List.of("blocked"), true);
        // The interceptor returns true only for "intercepted", which drops that event.
        core.setEventInterceptor((event, params) -> event.equals("intercepted"));
        // The preprocessor prefixes events from trackEventJson, trackEventBundle and
        // trackBundleEvent, but not records from addRawJson or processJson.
        core.setDataPreprocessor(record -> AppLogCoreImpl.put(record, "event", "pre_" + record.optString("event")));
        core.trackEventJson("a", null);
        core.trackEventJson("blocked", null);
        core.trackEventJson("intercepted", null);
        core.trackEventRaw("blocked", null);
        core.trackEventBundle("bundle", new Bundle());
        core.addRawJson(new JSONObject("{\"event\":\"raw\"}"));
        core.processJson(new JSONObject(), json -> AppLogCoreImpl.put(json, "event", "processed"));
        // trackBundleEvent with 20 queues its event later, so the loop polls engine.size up to 100
        // times 10 ms until six events are queued.
        core.trackBundleEvent("delayed", null, 20);
        for (int i = 0; i < 100 && core.engine.size() < 6; i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of("pre_a", "blocked", "pre_bundle", "raw", "processed", "pre_delayed"), names(core));
        // With false the list allows only its names; clearCache first empties the six queued
        // events, so only pre_kept is left.
        core.setEventFilter(List.of("kept"), false);
        core.clearCache();
        core.trackEventJson("kept", null);
        core.trackEventJson("other", null);
        assertEquals(List.of("pre_kept"), names(core));
    }

    @Test
    public void listenersHearEventsUploadsAndSessions() throws Exception {
        // The collector's key matches the "key" that the core helper sets as app key.
        try (Collector collector = new Collector("key")) {
            AppLogCoreImpl core = core(context, "listen");
            Log log = new Log();
            core.addEventRecorder(log.as());
            core.addEventTracker(log.as());
            core.addEventCallback(log.as());
            core.addResultCallback(result -> log.add(result.value));
            core.addEventListener(null, log.as());
            core.setTimingListener(60_000, log.as());
            core.setServerUrl(collector.url());
            core.start();
            core.stopTracking();
            core.trackEventJson("dropped", null);
            core.startTracking();
            core.trackEventJson("e", null);
            core.flushNow();
            // The list pins the exact order of every callback from start through the upload, whose
            // result callback receives the collector's success body.
            assertEquals(List.of("onStart", "onSessionEvent", "onSuccess", "onEventCancel", "onUpdate", "onJsonEvent", "onEvent",
                    "onUserEvent", "onEventCommit", "onBatch", "{\"message\":\"success\"}", "onDuration", "onData"), log);
            log.clear();
            // A 1 ms timeout and a 5 ms sleep make "late" find the session expired, giving onStop
            // and onSessionEvent, then onStart and onSessionEvent; after setSessionTimeout(null),
            // "soon" opens no new session.
            core.setSessionTimeout(1L);
            Thread.sleep(5);
            core.removeEventRecorder(log.as());
            core.removeEventTracker(log.as());
            core.trackEventJson("late", null);
            core.setSessionTimeout(null);
            core.removeEventCallback(log.as());
            core.removeEventListener(null, log.as());
            core.trackEventJson("soon", null);
            // After the four removals only onUserEvent is still logged for "soon".
            assertEquals(List.of("onStop", "onSessionEvent", "onStart", "onSessionEvent", "onUserEvent"), log);
        }
    }

    @Test
    public void flushPostsOneBatchWithHeadersGzipEncryptionAndTrace() throws Exception {
        try (Collector collector = new Collector("key")) {
            AppLogCoreImpl core = core(context, "upload");
            // The core appends the /app_log path to the base URL, since the x-url header below
            // equals the collector's full URL.
            core.setBaseUrl(collector.url().replace("/app_log", ""));
            core.setHeaderParams(Map.of("X-App", "demo"));
            // The header provider receives the request and its URL; its headers join the fixed
            // ones set by setHeaderParams.
            core.setHeaderProvider(request -> new HashMap<>(Map.of("X-Url", request.url)));
            // Values from the params provider go into the batch header, as extra:1 shows.
            core.setParamsProvider(() -> Map.of("extra", "1"));
            core.setGzipEnabled(true);
            AppLog.setTracingEnabled(true);
            core.trackEventJson("zipped", new JSONObject("{\"k\":1}"));
            core.flush();
            // Only the second flush is encrypted, and the collector can open it because it holds
            // the same app key "key".
            core.setEncryptEnabled(true);
            core.trackEventJson("sealed", null);
            core.flush();
            // The collector lower-cases header names, hence content-encoding, x-app and x-url.
            Map<String, String> headers = collector.headers.get(0);
            assertEquals("gzip demo " + collector.url(), headers.get("content-encoding") + " " + headers.get("x-app") + " " + headers.get("x-url"));
            assertEquals("1", collector.batches.get(0).getJSONObject("header").getString("extra"));
            assertEquals(1, event(collector, 0).getJSONObject("params").getInt("k"));
            assertEquals("sealed", event(collector, 1).getString("event"));
            // With tracing on, each flush carries its own trace_id.
            assertNotEquals(collector.batches.get(0).getString("trace_id"), collector.batches.get(1).getString("trace_id"));
        }
    }

    @Test
    public void refusedBatchesStayQueuedAndInStorage() throws Exception {
        // refusing holds another app key, so it cannot decrypt the sealed batch and answers 400
        // without keeping it.
        try (Collector refusing = new Collector("other key"); Collector up = new Collector("key")) {
            AppLogCoreImpl core = core(context, "retry");
            Log log = new Log();
            core.addEventCallback(log.as());
            core.addResultCallback(result -> log.add(result.value));
            core.setEncryptEnabled(true);
            core.setServerUrl(refusing.url());
            core.trackEventJson("kept", null);
            core.flush();
            // The refused upload reaches onFailure, and the result callback receives a null value.
            assertEquals(Arrays.asList("onSessionEvent", "onUserEvent", "onBatch", "onFailure", null), log);
            // A new core with the same app name finds the refused batch still cached; started with
            // a 50 flush interval, it uploads "kept" to up without another track, polled up to 100
            // times 20 ms.
            AppLogCoreImpl restarted = core(context, "retry");
            assertTrue(restarted.isCacheEnabled() && refusing.batches.isEmpty());
            restarted.setServerUrl(up.url());
            restarted.setFlushInterval(50);
            restarted.start();
            for (int i = 0; i < 100 && up.batches.isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertEquals("kept", event(up, 0).getString("event"));
        }
    }

    @Test
    public void pagesFollowAutoTrackAndViewsAndObjectsAreTracked() throws Exception {
        AppLogCoreImpl core = core(context, "pages");
        Log log = new Log();
        core.addEventRecorder(log.as());
        // With auto-track off the first activity adds no page event, and with only Dialog listed
        // the second adds none either, so the core is still idle.
        core.setAutoTrack(false);
        Robolectric.buildActivity(Activity.class).setup();
        core.setAutoTrack(true);
        core.addAutoTrackClasses(Dialog.class);
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(core.isIdle());
        core.addAutoTrackClasses(Activity.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The page property applies to events after this call, so the click below carries
        // section:1 and the page name.
        core.setPageProperty(Activity.class.getName(), new JSONObject("{\"section\":1}"));
        Button button = new Button(activity);
        button.setText("Go");
        core.bindViewName(button, "go");
        core.bindViewData(button, new JSONObject("{\"d\":1}"));
        // ImageButton extends ImageView, so ignoring ImageView drops its click too.
        core.addIgnoredViewClasses(ImageView.class);
        core.trackView(button);
        core.trackView(new ImageButton(activity));
        assertTrue(core.isClassIgnored(ImageView.class));
        core.trackPointerEvent(1, 2, "map");
        Object object = new Object();
        core.setObjectTag(object, "tagged");
        core.trackObject(object);
        // trackDialog adds a page event, and setPageName then puts page custom on the next event.
        core.trackDialog(new Dialog(activity), "Ask");
        core.setPageName("custom");
        core.trackEventJson("e", null);
        List<JSONObject> events = queued(core);
        // Flushing without a server URL leaves the events queued, so names reads the same six
        // events queued just returned.
        assertEquals(List.of("page", "click", "pointer", "object", "page", "e"), names(core));
        assertHas("{name:go,text:Go,data:{d:1},section:1,page:android.app.Activity}", events.get(1).getJSONObject("params"));
        assertHas("{tag:tagged}", events.get(3).getJSONObject("params"));
        assertHas("{page:custom}", events.get(5));
        assertEquals(5, Collections.frequency(log, "onLogEntry"));
    }

}
