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

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.lang.reflect.InvocationTargetException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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

/**
 * The whole behaviour behind AppLogCore. Each instance has its own queue, ids store and listeners.
 */
public class AppLogCoreImpl implements AppLogCore {
    private static final String TAG = "AppLog";

    final Engine engine = new Engine(this);
    final Session session = new Session();
    final NetClient netClient = new NetClient();
    final List<EventRecorder> recorders = new CopyOnWriteArrayList<>();
    final List<EventTracker> trackers = new CopyOnWriteArrayList<>();
    final List<EventCallback> eventCallbacks = new CopyOnWriteArrayList<>();
    final List<ResultCallback> resultCallbacks = new CopyOnWriteArrayList<>();
    final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    private final List<Extension> extensions = new CopyOnWriteArrayList<>();
    private final List<Class<?>> autoTrackClasses = new CopyOnWriteArrayList<>();
    private final List<Class<?>> ignoredViewClasses = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> pageProperties = new HashMap<>();
    private final Map<View, JSONObject> viewFields = new WeakHashMap<>();
    private final Map<Object, String> objectTags = new WeakHashMap<>();
    private final JSONObject header = new JSONObject();
    private final AbConfig abConfig = new AbConfig();
    private Map<String, String> headerParams = new HashMap<>();
    private CustomHeader customHeader = new CustomHeader();
    private JSONObject profile = new JSONObject();
    private UserInfo userInfo;
    private String userUniqueId;
    private Context context;
    private InitConfig config;
    private Storage storage;
    private List<String> eventFilter;
    private boolean filterBlocks;
    private EventInterceptor interceptor;
    private DataPreprocessor preprocessor;
    JsonCallback jsonCallback;
    HeaderProvider headerProvider;
    ParamsProvider paramsProvider;
    TimingListener timingListener;
    String serverUrl;
    boolean gzip;
    boolean encrypt;
    private volatile boolean started;
    private volatile boolean paused;
    private boolean logEnabled;
    private boolean autoTrack = true;
    private boolean privacyMode;
    private int flushInterval = 60_000;
    private long step;
    private String currentPage = "";

    /**
     * Puts key and value into o, skipping what JSON cannot hold; returns o.
     */
    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException ignored) {
            // a NaN number is left out
        }
        return o;
    }

    private static JSONObject merge(JSONObject into, JSONObject from) {
        if (from != null) {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(into, key, from.opt(key));
            }
        }
        return into;
    }

    private static <T> void add(List<T> list, T item) {
        if (item != null) {
            list.add(item);
        }
    }

    private void field(String key, Object value) {
        synchronized (header) {
            put(header, key, value);
        }
    }

    // 1. Init and lookup

    @Override
    public void init(Context context, InitConfig config) {
        this.context = context;
        this.config = config;
        field("channel", config.getChannel());
        storage = getStorage("applog_" + config.getAppName());
        getDeviceId();
        getInstallId();
        getSsid();
        engine.setStorage(storage);
        InstanceRegistry.register(config.getAppName(), this);
        if (context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity a, Bundle b) { }

                public void onActivityStarted(Activity a) {
                    AppLogCoreImpl.this.onActivityStarted(a);
                }

                public void onActivityResumed(Activity a) { }

                public void onActivityPaused(Activity a) { }

                public void onActivityStopped(Activity a) { }

                public void onActivitySaveInstanceState(Activity a, Bundle b) { }

                public void onActivityDestroyed(Activity a) { }
            });
        }
    }

    @Override
    public void initWithActivity(Context context, InitConfig config, Activity activity) {
        init(context, config);
        onActivityStarted(activity);
    }

    @Override
    public void initWithConfig(Context context, Map<String, String> customParams, boolean initAndStart, RequestContext requestContext) {
        InitConfig c = new InitConfig(customParams.get("app_id"), customParams.get("channel"));
        c.setAppName(customParams.get("app_name"));
        init(context, c);
        if (requestContext != null) {
            serverUrl = requestContext.url;
        }
        if (initAndStart) {
            start();
        }
    }

    @Override
    public void initContext(Context ctx) {
        context = ctx;
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    @Override
    public void updateContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public InitConfig getConfig() {
        return config;
    }

    @Override
    public String getAppId() {
        return config == null ? "" : config.getAppId();
    }

    @Override
    public String getAppName() {
        return config == null ? "" : config.getAppName();
    }

    @Override
    public String getAppKey() {
        return config == null || config.getAppKey() == null ? "" : config.getAppKey();
    }

    @Override
    public String getTrackerId() {
        return config == null ? null : config.getAppId();
    }

    @Override
    public Storage getStorage(String storeId) {
        return new Storage(context, storeId);
    }

    // 2. Start, pause, reset

    @Override
    public void start() {
        started = true;
        openSession(System.currentTimeMillis());
        for (EventCallback c : eventCallbacks) {
            c.onSuccess(getDeviceId(), getInstallId(), getAppId());
        }
        engine.reschedule();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void stopTracking() {
        paused = true;
    }

    @Override
    public void startTracking() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isTrackingPaused() {
        return paused;
    }

    @Override
    public boolean isIdle() {
        return engine.size() == 0;
    }

    @Override
    public void reset() {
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

    // 3. Track

    @Override
    public void trackEventJson(String event, JSONObject params) {
        track(event, params, false, null);
    }

    @Override
    public void trackEventRaw(String category, JSONObject param) {
        track(category, param, true, null);
    }

    @Override
    public void trackEventBundle(String event, Bundle params) {
        trackEventJson(event, toJson(params));
    }

    @Override
    public void trackBundleEvent(String event, Bundle params, int delayMs) {
        trackEventDelayed(event, toJson(params), delayMs);
    }

    @Override
    public void trackEventDelayed(String event, JSONObject params, int delayMs) {
        engine.schedule(() -> trackEventJson(event, params), delayMs);
    }

    @Override
    public void addRawJson(JSONObject json) {
        if (paused) {
            cancel(json.optString("event"));
        } else {
            enqueue(json, null);
        }
    }

    @Override
    public void processJson(JSONObject json, JsonProcessor processor) {
        addRawJson(processor.process(json));
    }

    @Override
    public void handleJsonData(JSONObject data, JsonProcessor processor) {
        processJson(data, processor);
    }

    @Override
    public void setEventFilter(List<String> events, boolean block) {
        eventFilter = events;
        filterBlocks = block;
    }

    @Override
    public void setEventInterceptor(EventInterceptor i) {
        interceptor = i;
    }

    @Override
    public EventInterceptor getEventInterceptor() {
        return interceptor;
    }

    @Override
    public void setDataPreprocessor(DataPreprocessor p) {
        preprocessor = p;
    }

    @Override
    public DataPreprocessor getDataPreprocessor() {
        return preprocessor;
    }

    private static JSONObject toJson(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        for (String key : bundle.keySet()) {
            put(o, key, JSONObject.wrap(bundle.get(key)));
        }
        return o;
    }

    /**
     * The pipeline: paused, filter, interceptor and preprocessor (the last three not for raw
     * events), then the record is queued. A label marks page, view, pointer and object events.
     */
    private void track(String event, JSONObject params, boolean raw, String label) {
        if (paused || !raw && (eventFilter != null && eventFilter.contains(event) == filterBlocks
                || interceptor != null && interceptor.intercept(event, params))) {
            cancel(event);
            return;
        }
        long now = System.currentTimeMillis();
        if (session.isExpired(now)) {
            openSession(now);
        } else {
            for (SessionListener l : sessionListeners) {
                l.onUpdate(session.toJson(now));
            }
        }
        session.touch(now);
        JSONObject page;
        synchronized (pageProperties) {
            page = pageProperties.get(currentPage);
        }
        if (page != null) {
            params = merge(merge(new JSONObject(), params), page);
        }
        JSONObject record = put(new JSONObject(), "event", event);
        put(record, "params", params);
        put(record, "ts", now);
        put(record, "session_id", session.getId());
        put(record, "page", currentPage);
        enqueue(raw || preprocessor == null ? record : preprocessor.process(record), label);
    }

    private void cancel(String event) {
        for (EventTracker t : trackers) {
            t.onEventCancel(step, event);
        }
    }

    private void enqueue(JSONObject record, String label) {
        String event = record.optString("event");
        JSONObject params = record.optJSONObject("params");
        long s;
        synchronized (this) {
            s = ++step;
        }
        engine.add(record, s);
        if (logEnabled) {
            Log.i(TAG, record.toString());
        }
        for (EventRecorder r : recorders) {
            r.onJsonEvent(event, params);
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

    // 4. Listeners

    @Override
    public void addEventRecorder(EventRecorder eventRecorder) {
        add(recorders, eventRecorder);
    }

    @Override
    public void removeEventRecorder(EventRecorder eventRecorder) {
        recorders.remove(eventRecorder);
    }

    @Override
    public void addEventTracker(EventTracker tracker) {
        add(trackers, tracker);
    }

    @Override
    public void removeEventTracker(EventTracker tracker) {
        trackers.remove(tracker);
    }

    @Override
    public void addEventCallback(EventCallback callback) {
        add(eventCallbacks, callback);
    }

    @Override
    public void removeEventCallback(EventCallback callback) {
        eventCallbacks.remove(callback);
    }

    @Override
    public void addResultCallback(ResultCallback callback) {
        add(resultCallbacks, callback);
    }

    @Override
    public void removeResultCallback(ResultCallback callback) {
        resultCallbacks.remove(callback);
    }

    @Override
    public void addEventListener(EventRecorder recorder, SessionListener listener) {
        add(recorders, recorder);
        add(sessionListeners, listener);
    }

    @Override
    public void removeEventListener(EventRecorder recorder, SessionListener listener) {
        recorders.remove(recorder);
        sessionListeners.remove(listener);
    }

    @Override
    public void setJsonCallback(JsonCallback callback) {
        jsonCallback = callback;
    }

    @Override
    public JsonCallback getJsonCallback() {
        return jsonCallback;
    }

    @Override
    public void setTimingListener(int requestInterval, TimingListener listener) {
        timingListener = listener;
        setFlushInterval(requestInterval);
    }

    // 5. Upload

    @Override
    public void flush() {
        engine.flush();
    }

    @Override
    public void flushNow() {
        flush();
    }

    @Override
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        serverUrl = baseUrl + "/app_log";
    }

    @Override
    public void setHeaderParams(Map<String, String> headers) {
        headerParams = headers == null ? new HashMap<>() : headers;
    }

    @Override
    public Map<String, String> getHeaderParams() {
        return headerParams;
    }

    @Override
    public void setHeaderProvider(HeaderProvider p) {
        headerProvider = p;
    }

    @Override
    public void setParamsProvider(ParamsProvider pp) {
        paramsProvider = pp;
    }

    @Override
    public ParamsProvider getParamsProvider() {
        return paramsProvider;
    }

    @Override
    public void setGzipEnabled(boolean enabled) {
        gzip = enabled;
    }

    @Override
    public boolean isGzipEnabled() {
        return gzip;
    }

    @Override
    public void setEncryptEnabled(boolean enabled) {
        encrypt = enabled;
    }

    /**
     * Gzips first when remote is true, then AES-GCM with the SHA-256 of the app key and a random
     * 12-byte IV before the cipher text, all Base64.
     */
    @Override
    public String encryptData(Context context, String content, boolean remote, RequestContext requestContext) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(getAppKey().getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(iv);
            out.write(cipher.doFinal(remote ? Engine.gzip(data) : data));
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isCacheEnabled() {
        return engine.isCacheEnabled();
    }

    @Override
    public void clearCache() {
        engine.clear();
    }

    @Override
    public void setFlushInterval(int intValue) {
        flushInterval = intValue;
        engine.reschedule();
    }

    @Override
    public int getFlushInterval() {
        return flushInterval;
    }

    @Override
    public NetClient getNetClient() {
        return netClient;
    }

    @Override
    public Engine getEngine() {
        return engine;
    }

    // 6. Ids

    private String id(String key) {
        if (storage == null) {
            return "";
        }
        synchronized (storage) {
            String value = storage.get(key);
            if (value == null) {
                value = UUID.randomUUID().toString();
                storage.put(key, value);
            }
            return value;
        }
    }

    @Override
    public String getDeviceId() {
        return id("device_id");
    }

    @Override
    public String getInstallId() {
        return id("install_id");
    }

    @Override
    public String getSsid() {
        return id("ssid");
    }

    @Override
    public String getLegacyDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void setUserUniqueId(String userUniqueId) {
        this.userUniqueId = userUniqueId;
    }

    @Override
    public String getUserUniqueId() {
        return userUniqueId;
    }

    @Override
    public void bindIdentity(Map<String, String> ids, IDBindCallback cb) {
        if (ids == null || ids.isEmpty()) {
            cb.onFail("no ids to bind");
            return;
        }
        JSONObject identities = new JSONObject(ids);
        field("identities", identities);
        cb.onSuccess(identities);
    }

    @Override
    public void setPrivacyMode(boolean optimize, String customSerial) {
        privacyMode = optimize;
        field("serial", optimize ? customSerial : null);
    }

    @Override
    public void setDeviceToken(String token) {
        field("device_token", token);
    }

    @Override
    public void setAccount(Account account) {
        field("account", account == null ? null : put(put(new JSONObject(), "name", account.name), "type", account.type));
    }

    // 7. Header

    @Override
    public JSONObject getHeaderJson() {
        JSONObject h;
        synchronized (header) {
            h = merge(new JSONObject(), header);
        }
        if (privacyMode) {
            h.remove("device_name");
        }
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

    @Override
    public void setChannel(String channel) {
        field("channel", channel);
    }

    @Override
    public void setLanguage(String currentLanguage) {
        field("language", currentLanguage);
    }

    @Override
    public void setRegion(String region) {
        field("region", region);
    }

    @Override
    public String getRegion() {
        return header.optString("region", Locale.getDefault().getCountry());
    }

    @Override
    public void setPlatform(String platform) {
        field("platform", platform);
    }

    @Override
    public void setVersionName(String version) {
        field("app_version", version);
    }

    @Override
    public String getVersionName() {
        if (header.has("app_version") || context == null) {
            return header.optString("app_version");
        }
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void setUserAgent(String ua) {
        field("user_agent", ua);
    }

    @Override
    public String getUserAgent() {
        return header.optString("user_agent", System.getProperty("http.agent", ""));
    }

    @Override
    public void setDeviceName(String deviceName) {
        field("device_name", deviceName);
    }

    @Override
    public void setLaunchTime(long time) {
        field("launch_time", time);
    }

    @Override
    public void setMetaInfo(JSONObject metaInfo) {
        field("meta", metaInfo);
    }

    @Override
    public void addTags(String[] tags) {
        synchronized (header) {
            JSONArray all = header.optJSONArray("tags");
            if (all == null) {
                put(header, "tags", all = new JSONArray());
            }
            for (String tag : tags) {
                all.put(tag);
            }
        }
    }

    @Override
    public void setAdditionalParams(HashMap<String, Object> params) {
        setExtraParams(new JSONObject(params));
    }

    @Override
    public void setExtraParams(JSONObject params) {
        synchronized (header) {
            merge(header, params);
        }
    }

    @Override
    public void setCustomKey(String key, String value) {
        customHeader.put(key, value);
    }

    @Override
    public void setCustomParams(String key, Object value) {
        customHeader.put(key, value);
    }

    @Override
    public void setCustomHeader(CustomHeader customHeader) {
        this.customHeader = customHeader;
    }

    @Override
    public CustomHeader getCustomHeader() {
        return customHeader;
    }

    @Override
    public String getSdkName() {
        return "applog";
    }

    @Override
    public String getSdkVersion() {
        return "1.0.0";
    }

    @Override
    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    @Override
    public boolean isLogEnabled() {
        return logEnabled;
    }

    @Override
    public boolean isDebugMode() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public boolean isDebugLogEnabled() {
        return isDebugMode() && logEnabled;
    }

    // 8. Profile

    @Override
    public void setProfileData(JSONObject profile) {
        merge(this.profile, profile);
    }

    @Override
    public void setUserProperty(String key, String value) {
        put(profile, key, value);
    }

    @Override
    public JSONObject getUserData() {
        return profile.length() == 0 ? null : profile;
    }

    @Override
    public void setUserInfo(UserInfo info) {
        userInfo = info;
        userUniqueId = info.userUniqueId;
        profile = merge(new JSONObject(), info.profile);
    }

    @Override
    public UserInfo getUserProfile() {
        return userInfo;
    }

    // 9. A/B

    @Override
    public void setSettings(JSONObject settings) {
        abConfig.setSettings(settings);
    }

    @Override
    public AbConfig getAbConfig() {
        return abConfig;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getProperty(String key, T defaultValue) {
        Object value = abConfig.get(key);
        return value == null ? defaultValue : value == JSONObject.NULL ? null : (T) value;
    }

    @Override
    public <T> T getPropertyOfType(String key, T defaultValue, Class<T> type) {
        Object value = getProperty(key, defaultValue);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    // 10. Session

    private void openSession(long now) {
        closeSession(now);
        session.begin(now);
        sessionEvent(true, now);
    }

    private void closeSession(long now) {
        if (!session.getId().isEmpty()) {
            sessionEvent(false, now);
            session.end();
        }
    }

    private void sessionEvent(boolean launch, long now) {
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
                        session.getId(), String.valueOf(now - session.getStartTime()));
            } catch (JSONException e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    public void setSessionTimeout(Long timeout) {
        session.setTimeout(timeout == null ? Session.DEFAULT_TIMEOUT : timeout);
    }

    @Override
    public String getSessionId() {
        return session.getId();
    }

    @Override
    public Session getSession() {
        return session;
    }

    // 11. Pages

    @Override
    public void trackActivity(Activity activity, int filter) {
        trackActivityWithData(activity, null);
    }

    @Override
    public void trackActivityWithData(Activity activity, JSONObject pageData) {
        trackPage(activity.getClass(), String.valueOf(activity.getTitle()), pageData);
    }

    @Override
    public void trackDialog(Dialog dialog, String pageTitle) {
        trackPage(dialog.getClass(), pageTitle, null);
    }

    private void trackPage(Class<?> page, String title, JSONObject data) {
        currentPage = page.getName();
        JSONObject params = merge(new JSONObject(), data);
        put(params, "page", currentPage);
        track("page", put(params, "title", title), false, title);
    }

    @Override
    public void setPageProperty(String pageName, JSONObject data) {
        synchronized (pageProperties) {
            pageProperties.put(pageName, data);
        }
    }

    @Override
    public void setPageName(String pageName) {
        currentPage = pageName;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (autoTrack && (autoTrackClasses.isEmpty() || autoTrackClasses.contains(activity.getClass()))) {
            trackActivity(activity, 0);
        }
    }

    @Override
    public void setAutoTrack(boolean enabled) {
        autoTrack = enabled;
    }

    @Override
    public void addAutoTrackClasses(Class<?>... classes) {
        autoTrackClasses.addAll(List.of(classes));
    }

    // 12. Views and objects

    private void bind(View view, String key, Object value) {
        synchronized (viewFields) {
            put(viewFields.computeIfAbsent(view, v -> new JSONObject()), key, value);
        }
    }

    @Override
    public void bindViewName(View view, String name) {
        bind(view, "name", name);
    }

    @Override
    public void bindViewTag(View view, String tag) {
        bind(view, "tag", tag);
    }

    @Override
    public void bindViewData(View view, JSONObject data) {
        bind(view, "data", data);
    }

    @Override
    public void bindViewCustomData(View view, JSONObject customData) {
        bind(view, "custom_data", customData);
    }

    @Override
    public void bindViewPage(View view) {
        bind(view, "page", currentPage);
    }

    @Override
    public JSONObject getViewProperties(View view) {
        JSONObject p = new JSONObject();
        put(p, "class", view.getClass().getName());
        put(p, "id", view.getId());
        if (view instanceof TextView) {
            put(p, "text", String.valueOf(((TextView) view).getText()));
        }
        synchronized (viewFields) {
            merge(p, viewFields.get(view));
        }
        return p.has("page") ? p : put(p, "page", currentPage);
    }

    @Override
    public void trackView(View view) {
        trackViewEvent(view, "click");
    }

    @Override
    public void trackViewEvent(View view, String eventName) {
        if (!isViewIgnored(view)) {
            JSONObject p = getViewProperties(view);
            track(eventName, p, false, p.optString("name", p.optString("text")));
        }
    }

    @Override
    public void addIgnoredViewClasses(Class<?>... classes) {
        ignoredViewClasses.addAll(List.of(classes));
    }

    @Override
    public boolean isViewIgnored(View view) {
        return isClassIgnored(view.getClass());
    }

    @Override
    public boolean isClassIgnored(Class<?> cls) {
        for (Class<?> ignored : ignoredViewClasses) {
            if (ignored.isAssignableFrom(cls)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void trackPointerEvent(float x, float y, String target) {
        JSONObject p = put(put(new JSONObject(), "x", x), "y", y);
        track("pointer", put(p, "target", target), false, String.valueOf(target));
    }

    @Override
    public void setObjectTag(Object object, String tag) {
        synchronized (objectTags) {
            objectTags.put(object, tag);
        }
    }

    @Override
    public void trackObject(Object object) {
        trackObjectWithData(object, null);
    }

    @Override
    public void trackObjectWithData(Object object, JSONObject data) {
        String tag;
        synchronized (objectTags) {
            tag = objectTags.get(object);
        }
        JSONObject p = put(put(new JSONObject(), "class", object.getClass().getName()), "tag", tag);
        track("object", put(p, "data", data), false, String.valueOf(tag));
    }

    // 13. Deep links and extensions

    @Override
    public void setDeepLinkData(JSONObject data) {
        field("deep_link", data);
    }

    @Override
    public void handleUri(Uri url) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        JSONObject data = new JSONObject();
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

    @Override
    public void addExtension(Extension extension) {
        extensions.add(extension);
        extension.onAttach(this);
    }
}
