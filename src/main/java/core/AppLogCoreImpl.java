/*
 * Collects analytics events, adds session, page and user data to them, and hands them to an Engine
 * that queues and uploads them. Tracking methods other than addRawJson and its wrappers go through
 * track. track drops paused, filtered or intercepted events with a cancel notice, opens or
 * refreshes the session, merges page properties and builds a record. enqueue then numbers the
 * record with the step counter, queues it and notifies recorders, trackers and callbacks. init
 * must come first, because it creates the Storage that persists the generated ids and the queue.
 * Setter-held header fields are combined by getHeaderJson, which each Engine flush reads.
 */
package core;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bytedance.applog.oneid.IDBindCallback;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import abtest.AbConfig;
import applog.api.AppLogCore;
import applog.api.EventCallback;
import applog.api.EventRecorder;
import applog.api.EventTracker;
import applog.api.HeaderProvider;
import applog.api.InitConfig;
import applog.api.JsonCallback;
import applog.api.ParamsProvider;
import applog.api.RequestContext;
import applog.api.ResultCallback;
import applog.api.SessionListener;
import applog.api.TimingListener;
import applog.api.UserInfo;
import data.EventInterceptor;
import data.Storage;
import json.JsonProcessor;
import net.NetClient;
import preprocess.DataPreprocessor;

/** Each instance has its own queue, ids store and listeners. */
public class AppLogCoreImpl implements AppLogCore, Application.ActivityLifecycleCallbacks {
    /**
     * Built with a reference back to this core, from which it reads the flush interval, started
     * flag, server URL, gzip and encrypt switches, providers and listener lists.
     */
    final Engine engine = new Engine(this);
    final Session session = new Session();
    final NetClient netClient = new NetClient();
    /**
     * Copy-on-write lists let the engine thread iterate listeners while other threads add or
     * remove them, without ConcurrentModificationException.
     */
    final List<EventRecorder> recorders = new CopyOnWriteArrayList<>();
    final List<EventTracker> trackers = new CopyOnWriteArrayList<>();
    final List<EventCallback> eventCallbacks = new CopyOnWriteArrayList<>();
    final List<ResultCallback> resultCallbacks = new CopyOnWriteArrayList<>();
    final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    private final List<Extension> extensions = new CopyOnWriteArrayList<>();
    /**
     * Activities auto-tracked by exact class; an empty list means every activity.
     */
    private final List<Class<?>> autoTrackClasses = new CopyOnWriteArrayList<>();
    /**
     * View classes excluded from trackViewEvent, with their subclasses.
     */
    private final List<Class<?>> ignoredViewClasses = new CopyOnWriteArrayList<>();
    /**
     * Extra params per page name, merged into every tracked event whose currentPage matches the
     * name exactly.
     */
    private final Map<String, JSONObject> pageProperties = new HashMap<>();
    /**
     * Weak keys let a view's bound fields go once the view is garbage collected.
     */
    private final Map<View, JSONObject> viewFields = new WeakHashMap<>();
    /**
     * Weak keys let a tag go once its object is garbage collected.
     */
    private final Map<Object, String> objectTags = new WeakHashMap<>();
    /**
     * Stored header fields; field, addTags, setExtraParams and getHeaderJson touch it under this
     * object's lock.
     */
    private final JSONObject header = new JSONObject();
    private final AbConfig abConfig = new AbConfig();
    private Map<String, String> headerParams = new HashMap<>();
    private CustomHeader customHeader = new CustomHeader();
    /**
     * Sent as the header's profile; replaced by reset and setUserInfo, extended by setProfileData
     * and setUserProperty.
     */
    private JSONObject profile = new JSONObject();
    @Nullable
    private UserInfo userInfo;
    @Nullable
    private String userUniqueId;
    private Context context;
    @Nullable
    private InitConfig config;
    @Nullable
    private Storage storage;
    @Nullable
    private List<String> eventFilter;
    /**
     * True blocks the events listed in eventFilter; false lets only the listed events through.
     */
    private boolean filterBlocks;
    private EventInterceptor interceptor;
    private DataPreprocessor preprocessor;
    JsonCallback jsonCallback;
    HeaderProvider headerProvider;
    ParamsProvider paramsProvider;
    TimingListener timingListener;
    /**
     * Upload target read at every flush; set directly, by setBaseUrl or by initWithConfig.
     */
    String serverUrl;
    /**
     * Read by Engine.flush to choose the body encoding and the HTTP headers.
     */
    boolean gzip;
    boolean encrypt;
    /**
     * Volatile because reschedule and delayed tracks on the engine thread read these flags.
     */
    private volatile boolean started;
    private volatile boolean paused;
    private boolean logEnabled;
    private boolean autoTrack = true;
    private boolean privacyMode;
    /**
     * Milliseconds before the first periodic flush and between the end of one flush and the start
     * of the next.
     */
    private int flushInterval = 60_000;
    /**
     * Last step handed out: enqueue gives records 1, 2, 3 and so on, while cancel reports the
     * current value without advancing it.
     */
    private final AtomicLong step = new AtomicLong();
    /**
     * Empty until a page is tracked or named; stamped into each record and used to look up page
     * properties.
     */
    private String currentPage = "";

    /** Puts key and value into o, skipping what JSON cannot hold; returns o. */
    static JSONObject put(JSONObject o, String key, @Nullable Object value) {
        try {
            // With a null value org.json removes the key instead, which setPrivacyMode and
            // setAccount rely on to clear a field.
            o.put(key, value);
        } catch (JSONException ignored) {
            // a null key or a NaN number is left out
        }
        return o;
    }

    /**
     * Shallow-copies each top-level key of from into into, overwriting keys already there; a null
     * from leaves into untouched. merge(new JSONObject(), x) is used throughout to copy x before
     * changing it.
     */
    private static JSONObject merge(JSONObject into, @Nullable JSONObject from) {
        if (from != null) {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(into, key, from.opt(key));
            }
        }
        return into;
    }

    private static <T> void add(List<T> list, @Nullable T item) {
        // Skipping null keeps every listener loop free of null elements.
        if (item != null) {
            list.add(item);
        }
    }

    /**
     * Synchronized so header writes do not interleave with getHeaderJson copying the header.
     */
    private synchronized void field(String key, @Nullable Object value) {
        put(header, key, value);
    }

    public void init(Context context, InitConfig config) {
        this.context = context;
        this.config = config;
        field("channel", config.getChannel());
        // Storage must be assigned before the id calls below, because id returns an empty string
        // while storage is null. A null app name gives the store name applog_null.
        storage = getStorage("applog_" + config.getAppName());
        // Reading each id now generates and persists it on first run, so later reads return the
        // same value.
        getDeviceId();
        getInstallId();
        getSsid();
        // Loads any queue persisted earlier into the engine, ahead of events queued before init.
        engine.setStorage(storage);
        InstanceRegistry.register(config.getAppName(), this);
        // Lifecycle callbacks need an Application; with any other application context, pages are
        // only tracked when passed in explicitly.
        if (context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        }
    }

    public void initWithActivity(Context context, InitConfig config, Activity activity) {
        init(context, config);
        // This activity started before the callbacks were registered, so its start is replayed
        // here to track it as a page.
        onActivityStarted(activity);
    }

    public void initWithConfig(Context context, Map<String, String> customParams, boolean initAndStart, RequestContext requestContext) {
        // Absent keys give null fields, and no app key is set here.
        InitConfig c = new InitConfig(customParams.get("app_id"), customParams.get("channel"));
        c.setAppName(customParams.get("app_name"));
        init(context, c);
        // The URL is applied after init and before start, so the first scheduled flush already
        // uses it.
        if (requestContext != null) {
            serverUrl = requestContext.url;
        }
        if (initAndStart) {
            start();
        }
    }

    public void initContext(Context ctx) { context = ctx; }

    public void attachContext(Context context) { this.context = context; }

    public void updateContext(Context context) { this.context = context; }

    public Context getContext() { return context; }

    public InitConfig getConfig() { return config; }

    /**
     * Empty string before init; getTrackerId returns null in that case instead.
     */
    public String getAppId() { return config == null ? "" : config.getAppId(); }

    public String getAppName() { return config == null ? "" : config.getAppName(); }

    public String getAppKey() {
        return config == null || config.getAppKey() == null ? "" : config.getAppKey();
    }

    public String getTrackerId() { return config == null ? null : config.getAppId(); }

    /**
     * Opens a new Storage on every call; init keeps the one it creates.
     */
    public Storage getStorage(String storeId) { return new Storage(context, storeId); }

    public void start() {
        // started must be true before reschedule, which only schedules periodic flushes for a
        // started core. openSession ends any open session first, so a second start emits terminate
        // and then launch.
        started = true;
        openSession(System.currentTimeMillis());
        // Each event callback learns the ids, which are empty strings if init has not run.
        for (EventCallback c : eventCallbacks) {
            c.onSuccess(getDeviceId(), getInstallId(), getAppId());
        }
        engine.reschedule();
    }

    public boolean isStarted() { return started; }

    /**
     * While paused, track and addRawJson report a cancel to trackers instead of queuing.
     */
    public void stopTracking() { paused = true; }

    public void startTracking() { paused = false; }

    public boolean isPaused() { return paused; }

    public boolean isTrackingPaused() { return paused; }

    /**
     * True when the queue, including events restored from storage, is empty.
     */
    public boolean isIdle() { return engine.size() == 0; }

    public void reset() {
        // started is cleared first so reschedule cancels the periodic flush without scheduling a
        // new one. The queue and its persisted copy are then emptied, user data is cleared, and an
        // open session ends with a terminate event; stored ids are kept.
        started = false;
        engine.reschedule();
        engine.clear();
        userUniqueId = null;
        userInfo = null;
        profile = new JSONObject();
        closeSession(System.currentTimeMillis());
        if (timingListener != null) {
            timingListener.onReset();
        }
    }

    public void trackEventJson(String event, JSONObject params) { track(event, params, false, null); }

    /**
     * The category becomes the record's event name, and only pause can cancel it.
     */
    public void trackEventRaw(String category, JSONObject param) { track(category, param, true, null); }

    /**
     * A null bundle gives null params, so the record has no params key.
     */
    public void trackEventBundle(String event, Bundle params) { trackEventJson(event, toJson(params)); }

    public void trackBundleEvent(String event, Bundle params, int delayMs) {
        trackEventDelayed(event, toJson(params), delayMs);
    }

    public void trackEventDelayed(String event, JSONObject params, int delayMs) {
        // params is captured now, but the task runs on the engine thread after delayMs, so pause,
        // filter and session checks happen only then.
        engine.schedule(() -> trackEventJson(event, params), delayMs);
    }

    public void addRawJson(JSONObject json) {
        // The record is queued as given, with no session, page or timestamp fields added. While
        // paused, a missing event key is reported to trackers as an empty name.
        if (paused) {
            cancel(json.optString("event"));
        } else {
            enqueue(json, null);
        }
    }

    public void processJson(JSONObject json, JsonProcessor processor) { addRawJson(processor.process(json)); }

    public void handleJsonData(JSONObject data, JsonProcessor processor) { processJson(data, processor); }

    public void setEventFilter(List<String> events, boolean block) {
        // A null list turns filtering off; List.contains needs exact names.
        eventFilter = events;
        filterBlocks = block;
    }

    public void setEventInterceptor(EventInterceptor i) { interceptor = i; }

    public EventInterceptor getEventInterceptor() { return interceptor; }

    public void setDataPreprocessor(DataPreprocessor p) { preprocessor = p; }

    public DataPreprocessor getDataPreprocessor() { return preprocessor; }

    private static JSONObject toJson(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        for (String key : bundle.keySet()) {
            // JSONObject.wrap turns nested collections, maps and arrays into JSON types; a value
            // it cannot wrap becomes null and is left out.
            put(o, key, JSONObject.wrap(bundle.get(key)));
        }
        return o;
    }

    /** Raw events skip filter, interceptor and preprocessor; a label marks UI events. */
    private void track(String event, JSONObject params, boolean raw, String label) {
        // The filter compares membership with filterBlocks. With block true, listed events cancel;
        // with block false, unlisted ones do. Example: filter [login] with block false and event
        // page gives false == false, so page is cancelled. The interceptor is asked only when the
        // filter let the event through.
        if (paused || !raw && (eventFilter != null && eventFilter.contains(event) == filterBlocks
                || interceptor != null && interceptor.intercept(event, params))) {
            cancel(event);
            return;
        }
        long now = System.currentTimeMillis();
        // An expired session is replaced, sending stop then launch. Otherwise listeners get an
        // update with the live session data before touch records this event's time.
        if (session.isExpired(now)) {
            openSession(now);
        } else {
            JSONObject data = session.toJson(now);
            for (SessionListener l : sessionListeners) {
                l.onUpdate(data);
            }
        }
        session.touch(now);
        // Page properties are merged over a copy of params, so the caller's object is not changed
        // and page values win on shared keys. Example: params {a:1} with page {a:2, b:3} gives
        // {a:2, b:3}.
        JSONObject page = pageProperties.get(currentPage);
        if (page != null) {
            params = merge(merge(new JSONObject(), params), page);
        }
        // A null params value leaves the params key out of the record.
        JSONObject record = put(new JSONObject(), "event", event);
        put(record, "params", params);
        put(record, "ts", now);
        put(record, "session_id", session.getId());
        put(record, "page", currentPage);
        // The preprocessor receives the whole record, and its return value is what gets queued.
        enqueue(raw || preprocessor == null ? record : preprocessor.process(record), label);
    }

    private void cancel(String event) {
        for (EventTracker t : trackers) {
            // Cancelled events get no step of their own, so trackers receive the step of the last
            // queued record.
            t.onEventCancel(step.get(), event);
        }
    }

    private void enqueue(JSONObject record, String label) {
        String event = record.optString("event");
        JSONObject params = record.optJSONObject("params");
        // The step is taken before engine.add so the engine can pass the same number to
        // onEventCommit after the upload.
        long s = step.incrementAndGet();
        engine.add(record, s);
        if (logEnabled) {
            Log.i("AppLog", record.toString());
        }
        for (EventRecorder r : recorders) {
            r.onJsonEvent(event, params);
            // Only labelled UI events reach onLogEntry; onJsonEvent is called for every event.
            if (label != null) {
                r.onLogEntry(event, currentPage, label, 0, 0, null);
            }
        }
        for (EventTracker t : trackers) {
            t.onEvent(s, event, params);
        }
        for (EventCallback c : eventCallbacks) {
            c.onUserEvent(false, params);
        }
    }

    public void addEventRecorder(EventRecorder eventRecorder) { add(recorders, eventRecorder); }

    public void removeEventRecorder(EventRecorder eventRecorder) { recorders.remove(eventRecorder); }

    public void addEventTracker(EventTracker tracker) { add(trackers, tracker); }

    public void removeEventTracker(EventTracker tracker) { trackers.remove(tracker); }

    public void addEventCallback(EventCallback callback) { add(eventCallbacks, callback); }

    public void removeEventCallback(EventCallback callback) { eventCallbacks.remove(callback); }

    public void addResultCallback(ResultCallback callback) { add(resultCallbacks, callback); }

    public void removeResultCallback(ResultCallback callback) { resultCallbacks.remove(callback); }

    /**
     * Either argument may be null and is then skipped.
     */
    public void addEventListener(EventRecorder recorder, SessionListener listener) {
        add(recorders, recorder);
        add(sessionListeners, listener);
    }

    public void removeEventListener(EventRecorder recorder, SessionListener listener) {
        recorders.remove(recorder);
        sessionListeners.remove(listener);
    }

    public void setJsonCallback(JsonCallback callback) { jsonCallback = callback; }

    public JsonCallback getJsonCallback() { return jsonCallback; }

    public void setTimingListener(int requestInterval, TimingListener listener) {
        // The listener is set first, then the interval, which restarts the periodic flush at the
        // new rate if the core is started.
        timingListener = listener;
        setFlushInterval(requestInterval);
    }

    /**
     * Builds and posts the batch on the calling thread, not on the engine thread.
     */
    public void flush() { engine.flush(); }

    public void flushNow() { flush(); }

    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }

    /**
     * Appends the path, so base B gives B/app_log; a trailing slash in baseUrl produces a double
     * slash.
     */
    public void setBaseUrl(String baseUrl) { serverUrl = baseUrl + "/app_log"; }

    public void setHeaderParams(Map<String, String> headers) {
        // Keeps the given map; Engine copies it into a new map for each flush before adding other
        // headers.
        headerParams = headers == null ? new HashMap<>() : headers;
    }

    public Map<String, String> getHeaderParams() { return headerParams; }

    public void setHeaderProvider(HeaderProvider p) { headerProvider = p; }

    public void setParamsProvider(ParamsProvider pp) { paramsProvider = pp; }

    public ParamsProvider getParamsProvider() { return paramsProvider; }

    public void setGzipEnabled(boolean enabled) { gzip = enabled; }

    public boolean isGzipEnabled() { return gzip; }

    public void setEncryptEnabled(boolean enabled) { encrypt = enabled; }

    /** Gzip when zip, AES-GCM keyed by SHA-256 of the app key, Base64 of 12-byte IV + cipher text. */
    public String encryptData(Context context, String content, boolean zip, RequestContext requestContext) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        try {
            // SHA-256 yields a 32-byte key, so AES-256 is used.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(getAppKey().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a random one, which getIV reads back below.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] sealed = cipher.doFinal(zip ? Engine.gzip(data) : data);
            // Puts the IV in the first 12 bytes, followed by the cipher text and its GCM tag.
            // Example: 100 payload bytes seal to 116 with the default 128-bit tag, so out is 128
            // bytes and the Base64 text is 172 characters.
            byte[] out = Arrays.copyOf(cipher.getIV(), 12 + sealed.length);
            System.arraycopy(sealed, 0, out, 12, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            // Crypto setup failures reach flush as unchecked exceptions.
            throw new IllegalStateException(e);
        }
    }

    public boolean isCacheEnabled() { return engine.isCacheEnabled(); }

    public void clearCache() { engine.clear(); }

    public void setFlushInterval(int interval) {
        // When the core is started, a non-positive interval makes scheduleWithFixedDelay throw.
        flushInterval = interval;
        engine.reschedule();
    }

    public int getFlushInterval() { return flushInterval; }

    public NetClient getNetClient() { return netClient; }

    public Engine getEngine() { return engine; }

    /**
     * Synchronized so two first reads cannot generate and store different UUIDs for one key.
     * Returns an empty string until init sets storage; otherwise a missing key gets a random UUID
     * that is persisted and returned from then on.
     */
    private synchronized String id(String key) {
        if (storage == null) {
            return "";
        }
        String value = storage.get(key);
        if (value == null) {
            value = UUID.randomUUID().toString();
            storage.put(key, value);
        }
        return value;
    }

    public String getDeviceId() { return id("device_id"); }

    public String getInstallId() { return id("install_id"); }

    public String getSsid() { return id("ssid"); }

    public String getLegacyDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setUserUniqueId(String userUniqueId) { this.userUniqueId = userUniqueId; }

    public String getUserUniqueId() { return userUniqueId; }

    public void bindIdentity(Map<String, String> ids, IDBindCallback cb) {
        // Null or empty ids fail without touching the header. Otherwise the ids go into the header
        // under identities, and the callback gets the same object, both synchronously.
        if (ids == null || ids.isEmpty()) {
            cb.onFail("no ids to bind");
            return;
        }
        JSONObject identities = new JSONObject(ids);
        field("identities", identities);
        cb.onSuccess(identities);
    }

    public void setPrivacyMode(boolean optimize, String customSerial) {
        // Turning it off puts null, which removes serial. While it is on, getHeaderJson also drops
        // device_name from its copy without erasing the stored value.
        privacyMode = optimize;
        field("serial", optimize ? customSerial : null);
    }

    public void setDeviceToken(String token) { field("device_token", token); }

    public void setAccount(Account account) {
        // A null account removes the account field.
        field("account", account == null ? null : put(put(new JSONObject(), "name", account.name), "type", account.type));
    }

    public synchronized JSONObject getHeaderJson() {
        // Works on a shallow copy so flush can add params without changing the stored fields.
        JSONObject h = merge(new JSONObject(), header);
        if (privacyMode) {
            h.remove("device_name");
        }
        // Computed fields are put after the copy, so they override same-named keys from
        // setExtraParams. A null user id or an empty profile leaves its key out.
        put(h, "device_id", getDeviceId());
        put(h, "install_id", getInstallId());
        put(h, "ssid", getSsid());
        put(h, "app_id", getAppId());
        put(h, "app_name", getAppName());
        put(h, "sdk_version", getSdkVersion());
        put(h, "user_unique_id", userUniqueId);
        put(h, "custom", customHeader.toJson());
        return put(h, "profile", getUserData());
    }

    public void setChannel(String channel) { field("channel", channel); }

    public void setLanguage(String currentLanguage) { field("language", currentLanguage); }

    public void setRegion(String region) { field("region", region); }

    /**
     * An unset region falls back to the default locale's country.
     */
    public String getRegion() { return header.optString("region", Locale.getDefault().getCountry()); }

    public void setPlatform(String platform) { field("platform", platform); }

    public void setVersionName(String version) { field("app_version", version); }

    public String getVersionName() {
        String name = null;
        try {
            name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // no context or package: no fallback
        }
        // An app_version set through setVersionName wins over the package's version name; with
        // neither available the result is an empty string.
        return header.optString("app_version", name == null ? "" : name);
    }

    public void setUserAgent(String ua) { field("user_agent", ua); }

    public String getUserAgent() {
        // An unset header value falls back to the http.agent system property, then to an empty
        // string.
        return header.optString("user_agent", System.getProperty("http.agent", ""));
    }

    public void setDeviceName(String deviceName) { field("device_name", deviceName); }

    public void setLaunchTime(long time) { field("launch_time", time); }

    public void setMetaInfo(JSONObject metaInfo) { field("meta", metaInfo); }

    public synchronized void addTags(String[] tags) {
        // Creates the tags array on first use and appends to it after that; duplicates are kept.
        JSONArray all = header.optJSONArray("tags");
        if (all == null) {
            put(header, "tags", all = new JSONArray());
        }
        for (String tag : tags) {
            all.put(tag);
        }
    }

    public void setAdditionalParams(HashMap<String, Object> params) {
        // The map is converted to JSON, and its top-level keys are merged into the header.
        setExtraParams(new JSONObject(params));
    }

    /**
     * Merged keys can overwrite earlier header fields such as channel, but getHeaderJson's
     * computed fields still win over them.
     */
    public synchronized void setExtraParams(JSONObject params) { merge(header, params); }

    public void setCustomKey(String key, String value) { customHeader.put(key, value); }

    public void setCustomParams(String key, Object value) { customHeader.put(key, value); }

    /**
     * Replacing the object drops keys set earlier through setCustomKey or setCustomParams.
     */
    public void setCustomHeader(CustomHeader customHeader) { this.customHeader = customHeader; }

    public CustomHeader getCustomHeader() { return customHeader; }

    public String getSdkName() { return "applog"; }

    public String getSdkVersion() { return "1.0.0"; }

    public void setLogEnabled(boolean enabled) { logEnabled = enabled; }

    public boolean isLogEnabled() { return logEnabled; }

    public boolean isDebugMode() {
        // False without a context; otherwise reads the debuggable flag from the application info.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isDebugLogEnabled() { return isDebugMode() && logEnabled; }

    /**
     * Adds or overwrites profile keys; reset and setUserInfo replace the whole profile.
     */
    public void setProfileData(JSONObject profile) { merge(this.profile, profile); }

    public void setUserProperty(String key, String value) { put(profile, key, value); }

    /**
     * Null for an empty profile, so getHeaderJson leaves the profile key out.
     */
    public JSONObject getUserData() { return profile.length() == 0 ? null : profile; }

    public void setUserInfo(UserInfo info) {
        userInfo = info;
        userUniqueId = info.userUniqueId;
        // Rebuilt from info's top-level keys, which drops properties set before; a null
        // info.profile leaves it empty.
        profile = merge(new JSONObject(), info.profile);
    }

    public UserInfo getUserProfile() { return userInfo; }

    public void setSettings(JSONObject settings) { abConfig.setSettings(settings); }

    public AbConfig getAbConfig() { return abConfig; }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key, T defaultValue) {
        Object value = abConfig.get(key);
        // A missing key gives defaultValue, and an explicit JSON null gives null. Any other value
        // is cast unchecked, so a wrong T fails only where the caller uses the result. Example:
        // settings {n: 3} with a String default return an Integer typed as String.
        return value == null ? defaultValue : value == JSONObject.NULL ? null : (T) value;
    }

    public <T> T getPropertyOfType(String key, T defaultValue, Class<T> type) {
        Object value = getProperty(key, defaultValue);
        // Checks the runtime type, so for settings {n: 3}, getPropertyOfType(n, x, String.class)
        // returns x. An explicit JSON null also gives the default, since isInstance(null) is
        // false.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    private void openSession(long now) {
        // Closing first means listeners see the old session's stop before the new launch.
        closeSession(now);
        session.begin(now);
        sessionEvent(true, now);
    }

    private void closeSession(long now) {
        // An empty id means no session is open, so nothing is emitted.
        if (!session.getId().isEmpty()) {
            // The stop event is sent before end so its data and id still describe the ending
            // session.
            sessionEvent(false, now);
            session.end();
        }
    }

    private void sessionEvent(boolean launch, long now) {
        // Session data is taken once and shared by every listener and callback.
        JSONObject data = session.toJson(now);
        for (SessionListener l : sessionListeners) {
            if (launch) {
                l.onStart(data);
            } else {
                l.onStop(data);
            }
        }
        for (EventCallback c : eventCallbacks) {
            try {
                c.onSessionEvent(false, null, launch ? "launch" : "terminate", String.valueOf(now), currentPage,
                        session.getId(), data.optString("duration"));
            } catch (JSONException e) {
                // Only JSONException is caught; it is logged per callback, and the loop moves on
                // to the next callback.
                Log.w("AppLog", e);
            }
        }
    }

    public void setSessionTimeout(Long timeout) {
        // A null timeout restores Session.DEFAULT_TIMEOUT.
        session.setTimeout(timeout == null ? Session.DEFAULT_TIMEOUT : timeout);
    }

    public String getSessionId() { return session.getId(); }

    public Session getSession() { return session; }

    public void trackActivity(Activity activity, int filter) { trackActivityWithData(activity, null); }

    public void trackActivityWithData(Activity activity, JSONObject pageData) {
        // A null title becomes the text null.
        trackPage(activity.getClass(), String.valueOf(activity.getTitle()), pageData);
    }

    public void trackDialog(Dialog dialog, String pageTitle) {
        trackPage(dialog.getClass(), pageTitle, null);
    }

    private void trackPage(Class<?> page, String title, JSONObject data) {
        // currentPage is set before track so the record's page field and the page-property lookup
        // use the new page. The page and title keys override same-named keys in data, and the
        // title serves as the UI label that triggers onLogEntry.
        currentPage = page.getName();
        JSONObject params = merge(new JSONObject(), data);
        put(params, "page", currentPage);
        track("page", put(params, "title", title), false, title);
    }

    /**
     * Keys must match currentPage exactly, which for tracked activities and dialogs is the class's
     * fully qualified name.
     */
    public void setPageProperty(String pageName, JSONObject data) { pageProperties.put(pageName, data); }

    public void setPageName(String pageName) { currentPage = pageName; }

    public void onActivityStarted(Activity activity) {
        // An empty class list tracks every activity; otherwise List.contains matches only the
        // listed classes, not their subclasses.
        if (autoTrack && (autoTrackClasses.isEmpty() || autoTrackClasses.contains(activity.getClass()))) {
            trackActivity(activity, 0);
        }
    }

    public void onActivityCreated(Activity activity, Bundle state) { }

    public void onActivityResumed(Activity activity) { }

    public void onActivityPaused(Activity activity) { }

    public void onActivityStopped(Activity activity) { }

    public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

    public void onActivityDestroyed(Activity activity) { }

    public void setAutoTrack(boolean enabled) { autoTrack = enabled; }

    public void addAutoTrackClasses(Class<?>... classes) { autoTrackClasses.addAll(List.of(classes)); }

    private void bind(View view, String key, Object value) {
        // The per-view object is created on first bind; later binds add or replace keys in it.
        put(viewFields.computeIfAbsent(view, v -> new JSONObject()), key, value);
    }

    public void bindViewName(View view, String name) { bind(view, "name", name); }

    public void bindViewTag(View view, String tag) { bind(view, "tag", tag); }

    public void bindViewData(View view, JSONObject data) { bind(view, "data", data); }

    public void bindViewCustomData(View view, JSONObject customData) {
        bind(view, "custom_data", customData);
    }

    /**
     * Captures the current page now, so later page changes do not alter the bound value.
     */
    public void bindViewPage(View view) { bind(view, "page", currentPage); }

    public JSONObject getViewProperties(View view) {
        JSONObject p = new JSONObject();
        put(p, "class", view.getClass().getName());
        // getId gives View.NO_ID when the view has no id.
        put(p, "id", view.getId());
        if (view instanceof TextView) {
            put(p, "text", String.valueOf(((TextView) view).getText()));
        }
        // Bound fields are merged last, so they override class, id or text of the same name.
        merge(p, viewFields.get(view));
        // A page bound through bindViewPage is kept; otherwise the current page is added.
        return p.has("page") ? p : put(p, "page", currentPage);
    }

    public void trackView(View view) { trackViewEvent(view, "click"); }

    public void trackViewEvent(View view, String eventName) {
        // Views of ignored classes are dropped with no cancel notice to trackers.
        if (!isViewIgnored(view)) {
            JSONObject p = getViewProperties(view);
            // The label is the bound name, else the text, else empty. Example: a TextView showing
            // OK with no bound name gets the label OK.
            track(eventName, p, false, p.optString("name", p.optString("text")));
        }
    }

    public void addIgnoredViewClasses(Class<?>... classes) { ignoredViewClasses.addAll(List.of(classes)); }

    public boolean isViewIgnored(View view) { return isClassIgnored(view.getClass()); }

    public boolean isClassIgnored(Class<?> cls) {
        for (Class<?> ignored : ignoredViewClasses) {
            // isAssignableFrom makes subclasses of an ignored class ignored too, unlike the exact
            // match used for auto-tracked activities.
            if (ignored.isAssignableFrom(cls)) {
                return true;
            }
        }
        return false;
    }

    public void trackPointerEvent(float x, float y, String target) {
        JSONObject p = put(put(new JSONObject(), "x", x), "y", y);
        // A null target removes the target key and gives the label null.
        track("pointer", put(p, "target", target), false, String.valueOf(target));
    }

    public void setObjectTag(Object object, String tag) { objectTags.put(object, tag); }

    public void trackObject(Object object) { trackObjectWithData(object, null); }

    public void trackObjectWithData(Object object, JSONObject data) {
        String tag = objectTags.get(object);
        // An untagged object gets no tag key and the label null.
        JSONObject p = put(put(new JSONObject(), "class", object.getClass().getName()), "tag", tag);
        track("object", put(p, "data", data), false, String.valueOf(tag));
    }

    public void setDeepLinkData(JSONObject data) { field("deep_link", data); }

    public void handleUri(Uri url) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        JSONObject data = new JSONObject();
        // Repeated query names keep their first value. A data parameter must hold a JSON object,
        // or JSONException is thrown before setDeepLinkData runs.
        for (String name : url.getQueryParameterNames()) {
            String value = url.getQueryParameter(name);
            data.put(name, "data".equals(name) ? new JSONObject(value) : value);
        }
        setDeepLinkData(data);
        String extension = url.getQueryParameter("extension");
        if (extension != null) {
            Class<?> cls;
            try {
                cls = Class.forName(extension);
            } catch (ClassNotFoundException e) {
                throw new InstantiationException("no extension class " + extension);
            }
            addExtension((Extension) cls.getDeclaredConstructor().newInstance());
        }
    }

    public void addExtension(Extension extension) {
        extensions.add(extension);
        extension.onAttach(this);
    }
}
