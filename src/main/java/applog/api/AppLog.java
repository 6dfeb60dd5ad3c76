/*
 * Exposes one process-wide analytics instance through static methods that forward to a single
 * AppLogCore built when the class loads. Nearly every method is a one-line delegation, so
 * behaviour, threading and null handling come from the AppLogCoreImpl behind core.
 * setTracingEnabled is the one switch that goes to TracingConfig instead of core. init and
 * initWithActivity share the initialized flag, reading and writing it under the class lock through
 * Utils.isAlreadyInitialized. Every other forwarder ignores that flag, so what a call does before
 * initialization is decided by the core.
 */
package applog.api;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bytedance.applog.oneid.IDBindCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import annotation.Keep;
import annotation.NonNull;
import annotation.Nullable;
import annotation.WorkerThread;

import org.json.JSONException;
import org.json.JSONObject;

import abtest.AbConfig;
import core.AppLogCoreImpl;
import core.CustomHeader;
import core.Utils;
import data.EventInterceptor;
import data.Storage;
import json.JsonProcessor;
import net.NetClient;
import preprocess.DataPreprocessor;
import trace.TracingConfig;

/**
 * Final and fully static: all state sits in the shared core field, not in AppLog objects.
 */
public final class AppLog {

    /**
     * Built once during class initialization by createCore, so it exists before any static method
     * runs. Being final, it stays the same object for the life of the process, and it is the
     * object getCore returns.
     */
    public static final AppLogCore core = createCore();

    /**
     * Written only inside the two synchronized init methods. It is volatile so that threads
     * reading it outside the class lock see the latest write.
     */
    public static volatile boolean initialized = false;

    /**
     * Returns the shared core itself. Code needs this reference to reach core operations that
     * AppLog does not forward, such as startTracking, addExtension, setFlushInterval or
     * getSession.
     */
    public static AppLogCore getCore() {
        return core;
    }

    public static void removeEventCallback(EventCallback callback) {
        core.removeEventCallback(callback);
    }

    public static void processJson(JSONObject json, JsonProcessor processor) {
        core.processJson(json, processor);
    }

    @NonNull
    public static AbConfig getAbConfig() {
        return core.getAbConfig();
    }

    public static void removeEventRecorder(EventRecorder recorder) {
        core.removeEventRecorder(recorder);
    }

    @NonNull
    public static String getAppId() {
        return core.getAppId();
    }

    public static void removeEventListener(EventRecorder recorder, SessionListener listener) {
        core.removeEventListener(recorder, listener);
    }

    public static Map<String, String> getHeaderParams() {
        return core.getHeaderParams();
    }

    public static void setChannel(String channel) {
        core.setChannel(channel);
    }

    @NonNull
    public static String getDeviceId() {
        return core.getDeviceId();
    }

    public static void removeResultCallback(@Nullable ResultCallback callback) {
        core.removeResultCallback(callback);
    }

    @NonNull
    public static String getInstallId() {
        return core.getInstallId();
    }

    public static void removeEventTracker(EventTracker tracker) {
        core.removeEventTracker(tracker);
    }

    @NonNull
    public static String getAppKey() {
        return core.getAppKey();
    }

    /**
     * Deprecated together with setGzipEnabled, but both still forward to the core.
     */
    @Deprecated
    public static boolean isGzipEnabled() {
        return core.isGzipEnabled();
    }

    public static void setHeaderParams(Map<String, String> headerParams) {
        core.setHeaderParams(headerParams);
    }

    public static void setUserAgent(String ua) {
        core.setUserAgent(ua);
    }

    @NonNull
    public static String getRegion() {
        return core.getRegion();
    }

    public static void setDataPreprocessor(DataPreprocessor p) {
        core.setDataPreprocessor(p);
    }

    /**
     * Marked nullable, so callers must handle a missing profile; the same applies to getTrackerId,
     * getParamsProvider, getCustomHeader, getUserData and getConfig.
     */
    @Nullable
    public static UserInfo getUserProfile() {
        return core.getUserProfile();
    }

    public static void setAccount(Account account) {
        core.setAccount(account);
    }

    @Nullable
    public static String getTrackerId() {
        return core.getTrackerId();
    }

    public static void setParamsProvider(ParamsProvider pp) {
        core.setParamsProvider(pp);
    }

    @NonNull
    public static String getUserAgent() {
        return core.getUserAgent();
    }

    public static void setCustomHeader(@NonNull CustomHeader customHeader) {
        core.setCustomHeader(customHeader);
    }

    public static NetClient getNetClient() {
        return core.getNetClient();
    }

    public static void setUserProperty(@NonNull String key, @NonNull String value) {
        core.setUserProperty(key, value);
    }

    public static JSONObject getViewProperties(View view) {
        return core.getViewProperties(view);
    }

    public static void setSettings(JSONObject settings) {
        core.setSettings(settings);
    }

    public static boolean isCacheEnabled() {
        return core.isCacheEnabled();
    }

    public static void setAutoTrack(boolean enabled) {
        core.setAutoTrack(enabled);
    }

    public static void bindViewPage(View view) {
        core.bindViewPage(view);
    }

    /**
     * Calls the static TracingConfig.setEnabled rather than core, so it works without touching the
     * core and does not depend on init having run.
     */
    public static void setTracingEnabled(boolean enabled) {
        TracingConfig.setEnabled(enabled);
    }

    /**
     * Varargs: calling it with no classes passes an empty array to the core, not null; the same
     * holds for addAutoTrackClasses.
     */
    public static void addIgnoredViewClasses(Class<?>... classes) {
        core.addIgnoredViewClasses(classes);
    }

    public static void setLogEnabled(boolean enabled) {
        core.setLogEnabled(enabled);
    }

    public static void addAutoTrackClasses(Class<?>... classes) {
        core.addAutoTrackClasses(classes);
    }

    public static void setEventFilter(List<String> events, boolean block) {
        core.setEventFilter(events, block);
    }

    /**
     * Holds the class lock across the check, the flag write and core.init, so two threads calling
     * init or initWithActivity cannot both get past the check. The flag is set before core.init
     * runs, so it stays true even if core.init throws.
     */
    public static void init(@NonNull Context context, @NonNull InitConfig config) {
        synchronized (AppLog.class) {
            // The message names how to get a separate instance when the default one is taken;
            // whether it is logged or thrown is decided inside Utils.
            if (!Utils.isAlreadyInitialized(initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`")) {
                initialized = true;
                // TextUtils.isEmpty treats null and "" alike. In either case the fixed name
                // applog_stats is written into the caller's own InitConfig before core.init reads
                // it, so an empty name never reaches the core.
                if (TextUtils.isEmpty(config.getAppName())) {
                    config.setAppName("applog_stats");
                }
                core.init(context, config);
            }
        }
    }

    public static void setEventInterceptor(EventInterceptor i) {
        core.setEventInterceptor(i);
    }

    /**
     * Applies the same lock, flag and default name as init. Because both methods share
     * initialized, whichever of them runs first is the only one whose configuration reaches the
     * core.
     */
    public static void initWithActivity(@NonNull Context context, @NonNull InitConfig config, Activity activity) {
        synchronized (AppLog.class) {
            if (!Utils.isAlreadyInitialized(initialized, "Default AppLog is initialized, please create another instance by `new AppLogInstance()`")) {
                initialized = true;
                if (TextUtils.isEmpty(config.getAppName())) {
                    config.setAppName("applog_stats");
                }
                core.initWithActivity(context, config, activity);
            }
        }
    }

    public static void setLanguage(@NonNull String language) {
        core.setLanguage(language);
    }

    public static void bindViewName(@NonNull View view, @NonNull String name) {
        core.bindViewName(view, name);
    }

    public static void setHeaderProvider(HeaderProvider p) {
        core.setHeaderProvider(p);
    }

    public static void bindViewTag(@NonNull View view, @NonNull String tag) {
        core.bindViewTag(view, tag);
    }

    @Deprecated
    public static void setGzipEnabled(boolean enabled) {
        core.setGzipEnabled(enabled);
    }

    public static boolean isViewIgnored(View view) {
        return core.isViewIgnored(view);
    }

    public static void trackPointerEvent(float x, float y, String target) {
        core.trackPointerEvent(x, y, target);
    }

    public static boolean isClassIgnored(Class<?> cls) {
        return core.isClassIgnored(cls);
    }

    public static void setDeviceToken(@NonNull String deviceToken) {
        core.setDeviceToken(deviceToken);
    }

    /**
     * Forwards to isTrackingPaused; the core's separate isPaused method has no forwarder here.
     */
    public static boolean isTrackingPaused() {
        return core.isTrackingPaused();
    }

    public static void setCustomParams(String key, Object value) {
        core.setCustomParams(key, value);
    }

    public static boolean isStarted() {
        return core.isStarted();
    }

    public static void setAdditionalParams(HashMap<String, Object> params) {
        core.setAdditionalParams(params);
    }

    /**
     * Declares the reflection and JSON exceptions that core.handleUri can throw and passes them to
     * the caller unwrapped.
     */
    public static void handleUri(Uri uri)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, JSONException {
        core.handleUri(uri);
    }

    /**
     * Separate from isDebugLogEnabled and isLogEnabled; each of the three reads its own core
     * method.
     */
    public static boolean isDebugMode() {
        return core.isDebugMode();
    }

    @Keep
    public static void addResultCallback(@Nullable ResultCallback callback) {
        core.addResultCallback(callback);
    }

    public static void addEventCallback(EventCallback callback) {
        core.addEventCallback(callback);
    }

    public static boolean isLogEnabled() {
        return core.isLogEnabled();
    }

    public static void setEncryptEnabled(boolean enabled) {
        core.setEncryptEnabled(enabled);
    }

    public static void addEventRecorder(EventRecorder recorder) {
        core.addEventRecorder(recorder);
    }

    public static boolean isIdle() {
        return core.isIdle();
    }

    /**
     * Takes a boxed Long, so null reaches the core unchanged, and the core decides what null
     * means.
     */
    public static void setSessionTimeout(Long timeout) {
        core.setSessionTimeout(timeout);
    }

    public static void addEventListener(EventRecorder recorder, SessionListener listener) {
        core.addEventListener(recorder, listener);
    }

    public static Storage getStorage(@NonNull String name) {
        return core.getStorage(name);
    }

    public static void setPrivacyMode(boolean optimize, String customSerial) {
        core.setPrivacyMode(optimize, customSerial);
    }

    public static String encryptData(Context context, String content, boolean zip, RequestContext requestContext) {
        return core.encryptData(context, content, zip, requestContext);
    }

    /**
     * Each call builds a new AppLogCoreImpl. Only the instance made during class initialization is
     * stored in core, so calling this again gives an object that none of the static methods use.
     */
    public static AppLogCore createCore() {
        return new AppLogCoreImpl();
    }

    public static void setPageName(@NonNull String pageName) {
        core.setPageName(pageName);
    }

    public static void addEventTracker(EventTracker tracker) {
        core.addEventTracker(tracker);
    }

    /**
     * AppLog forwards stopTracking but not the core's startTracking, which must be reached through
     * getCore().
     */
    public static void stopTracking() {
        core.stopTracking();
    }

    public static void setDeepLinkData(JSONObject data) {
        core.setDeepLinkData(data);
    }

    /**
     * Passes the id map and callback straight through; the outcome arrives on the IDBindCallback,
     * not as a return value.
     */
    public static void bindIdentity(Map<String, String> ids,
                                    IDBindCallback callback) {
        core.bindIdentity(ids, callback);
    }

    public static void trackActivity(@NonNull Activity activity, int instanceIdx) {
        core.trackActivity(activity, instanceIdx);
    }

    public static void setUserInfo(UserInfo info) {
        core.setUserInfo(info);
    }

    /**
     * Annotated for worker threads, as is flush. The annotation only documents that rule, so this
     * method does nothing to stop a call from the main thread.
     */
    @WorkerThread
    public static void flushNow() {
        core.flushNow();
    }

    public static void setBaseUrl(@NonNull String baseUrl) {
        core.setBaseUrl(baseUrl);
    }

    public static void setServerUrl(@NonNull String serverUrl) {
        core.setServerUrl(serverUrl);
    }

    @WorkerThread
    public static void flush() {
        core.flush();
    }

    public static void trackEventBundle(@NonNull String event, @Nullable Bundle bundle) {
        core.trackEventBundle(event, bundle);
    }

    public static void setLaunchTime(long time) {
        core.setLaunchTime(time);
    }

    /**
     * T is inferred from the caller's defaultValue. getPropertyOfType takes the same key and
     * default and adds an explicit Class argument for the core.
     */
    @Nullable
    public static <T> T getProperty(String key, T defaultValue) {
        return core.getProperty(key, defaultValue);
    }

    /**
     * Differs from trackEventBundle only by the extra delayMs argument, which goes to a separate
     * core method.
     */
    public static void trackBundleEvent(@NonNull String event, @Nullable Bundle bundle, int delayMs) {
        core.trackBundleEvent(event, bundle, delayMs);
    }

    /**
     * Null is accepted and forwarded, so the core receives null rather than an empty string.
     */
    public static void setUserUniqueId(@Nullable String userUniqueId) {
        core.setUserUniqueId(userUniqueId);
    }

    @NonNull
    public static String getSsid() {
        return core.getSsid();
    }

    public static void trackEventJson(@NonNull String event, @Nullable JSONObject params) {
        core.trackEventJson(event, params);
    }

    public static void setCustomKey(@Nullable String key, @Nullable String value) {
        core.setCustomKey(key, value);
    }

    @Nullable
    public static ParamsProvider getParamsProvider() {
        return core.getParamsProvider();
    }

    public static void trackEventDelayed(@NonNull String event, @Nullable JSONObject params, int delay) {
        core.trackEventDelayed(event, params, delay);
    }

    public static void trackDialog(Dialog dialog, String pageTitle) {
        core.trackDialog(dialog, pageTitle);
    }

    @Deprecated
    public static String getLegacyDeviceId() {
        return core.getLegacyDeviceId();
    }

    /**
     * A separate core entry from trackEventJson with the same argument shapes; the core decides
     * how the two differ.
     */
    public static void trackEventRaw(@NonNull String event, @Nullable JSONObject params) {
        core.trackEventRaw(event, params);
    }

    public static void trackViewEvent(View view, String eventName) {
        core.trackViewEvent(view, eventName);
    }

    @NonNull
    public static JSONObject getHeaderJson() {
        return core.getHeaderJson();
    }

    /**
     * One of three context setters on the core, alongside attachContext and updateContext;
     * updateContext has no forwarder here.
     */
    public static void initContext(@NonNull Context ctx) {
        core.initContext(ctx);
    }

    public static void setObjectTag(Object object, String tag) {
        core.setObjectTag(object, tag);
    }

    @Nullable
    public static CustomHeader getCustomHeader() {
        return core.getCustomHeader();
    }

    public static void attachContext(@NonNull Context context) {
        core.attachContext(context);
    }

    public static void bindViewData(View view, JSONObject data) {
        core.bindViewData(view, data);
    }

    @NonNull
    public static String getAppName() {
        return core.getAppName();
    }

    public static void setPlatform(String platform) {
        core.setPlatform(platform);
    }

    /**
     * init in this class never calls start; whether core.init starts anything is up to the core.
     */
    public static void start() {
        core.start();
    }

    @NonNull
    public static String getVersionName() {
        return core.getVersionName();
    }

    public static void setProfileData(JSONObject profile) {
        core.setProfileData(profile);
    }

    public static void setDeviceName(String name) {
        core.setDeviceName(name);
    }

    public static Context getContext() {
        return core.getContext();
    }

    public static void addRawJson(JSONObject json) {
        core.addRawJson(json);
    }

    public static void setRegion(@NonNull String region) {
        core.setRegion(region);
    }

    @NonNull
    public static String getSdkVersion() {
        return core.getSdkVersion();
    }

    public static void setExtraParams(JSONObject params) {
        core.setExtraParams(params);
    }

    public static void setPageProperty(String pageName, JSONObject properties) {
        core.setPageProperty(pageName, properties);
    }

    public static boolean isDebugLogEnabled() {
        return core.isDebugLogEnabled();
    }

    public static void setMetaInfo(JSONObject metaInfo) {
        core.setMetaInfo(metaInfo);
    }

    public static void trackView(View view) {
        core.trackView(view);
    }

    @Nullable
    public static String getUserUniqueId() {
        return core.getUserUniqueId();
    }

    public static void setVersionName(String version) {
        core.setVersionName(version);
    }

    public static void bindViewCustomData(View view, JSONObject data) {
        core.bindViewCustomData(view, data);
    }

    @Nullable
    public static JSONObject getUserData() {
        return core.getUserData();
    }

    public static void clearCache() {
        core.clearCache();
    }

    public static void onActivityStarted(Activity activity) {
        core.onActivityStarted(activity);
    }

    public static JsonCallback getJsonCallback() {
        return core.getJsonCallback();
    }

    public static void setTimingListener(int requestInterval, TimingListener listener) {
        core.setTimingListener(requestInterval, listener);
    }

    public static void trackActivityWithData(Activity activity, JSONObject data) {
        core.trackActivityWithData(activity, data);
    }

    public static <T> T getPropertyOfType(String key, T defaultValue, Class<T> clazz) {
        return core.getPropertyOfType(key, defaultValue, clazz);
    }

    /**
     * Unlike init and initWithActivity, this method takes no lock and neither checks nor sets
     * initialized, so the flag does not guard it.
     */
    public static void initWithConfig(Context context, Map<String, String> customParams, boolean initAndStart, RequestContext requestContext) {
        core.initWithConfig(context, customParams, initAndStart, requestContext);
    }

    public static void trackObject(Object object) {
        core.trackObject(object);
    }

    @NonNull
    public static String getSessionId() {
        return core.getSessionId();
    }

    public static void setJsonCallback(JsonCallback callback) {
        core.setJsonCallback(callback);
    }

    public static void trackObjectWithData(Object object, JSONObject data) {
        core.trackObjectWithData(object, data);
    }

    @Nullable
    public static InitConfig getConfig() {
        return core.getConfig();
    }

    /**
     * Forwards to core.reset only and leaves initialized true, so a later init or initWithActivity
     * still sees the flag set.
     */
    public static void reset() {
        core.reset();
    }

    /**
     * Forwards to a different core method than processJson, although both take a JSONObject and a
     * JsonProcessor.
     */
    public static void handleJsonData(JSONObject data, JsonProcessor processor) {
        core.handleJsonData(data, processor);
    }
}
