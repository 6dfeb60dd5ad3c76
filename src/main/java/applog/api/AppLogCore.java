/*
 * Declares every operation of one analytics instance: configuration, identity getters, event
 * tracking, view binding, listener registration, flushing and lifecycle. AppLog holds one
 * implementation and forwards most of these calls to it. AppLogFactory returns the same type for
 * named instances from InstanceRegistry, so those instances offer the same surface. Several
 * members have no static forwarder in AppLog and can only be reached through a reference to this
 * interface.
 */
package applog.api;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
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
import core.CustomHeader;
import core.Engine;
import core.Extension;
import core.Session;
import data.EventInterceptor;
import data.Storage;
import json.JsonProcessor;
import net.NetClient;
import preprocess.DataPreprocessor;

public interface AppLogCore {

    void trackEventRaw(@NonNull String category, @Nullable JSONObject param);

    boolean isStarted();

    void bindViewCustomData(View view, JSONObject customData);

    /**
     * Has no AppLog forwarder, unlike stopTracking, so callers reach it through AppLog.getCore()
     * or AppLogFactory.
     */
    void startTracking();

    void onActivityStarted(Activity activity);

    void trackDialog(Dialog dialog, String pageTitle);

    void removeResultCallback(@Nullable ResultCallback callback);

    void trackEventDelayed(@NonNull String event, @Nullable JSONObject params, int delayMs);

    @NonNull
    String getAppName();

    void removeEventTracker(EventTracker tracker);

    /**
     * 绑定身份
     *
     * @param ids ID元组
     * @param cb  回调
     */
    void bindIdentity(Map<String, String> ids, IDBindCallback cb);

    void trackEventBundle(@NonNull String event, @Nullable Bundle params);

    void setDeepLinkData(JSONObject data);

    String getUserUniqueId();

    void setPrivacyMode(boolean optimize, String customSerial);

    void setHeaderProvider(HeaderProvider p);

    void setServerUrl(@NonNull String serverUrl);

    void setProfileData(JSONObject profile);

    /**
     * The read side of setEventInterceptor; AppLog forwards only the setter.
     */
    EventInterceptor getEventInterceptor();

    void removeEventCallback(EventCallback callback);

    @NonNull
    AbConfig getAbConfig();

    void setSettings(JSONObject settings);

    void setAdditionalParams(HashMap<String, Object> params);

    /**
     * Marked for worker threads, like flush; the facade's forwarders carry the same annotation.
     */
    @WorkerThread
    void flushNow();

    void setLanguage(@NonNull String currentLanguage);

    void setChannel(String channel);

    void trackView(View view);

    void setPlatform(String platform);

    void setParamsProvider(ParamsProvider pp);

    /**
     * The third context entry next to initContext and attachContext, and the only one AppLog does
     * not forward.
     */
    void updateContext(@NonNull Context context);

    void setAutoTrack(boolean enabled);

    void setDataPreprocessor(DataPreprocessor p);

    void bindViewName(@NonNull View view, @NonNull String name);

    void setHeaderParams(Map<String, String> headers);

    @NonNull
    String getAppKey();

    @Nullable
    ParamsProvider getParamsProvider();

    String encryptData(Context context, String content, boolean zip, RequestContext requestContext);

    void setMetaInfo(JSONObject metaInfo);

    void setVersionName(String version);

    void setObjectTag(Object object, String tag);

    void clearCache();

    /**
     * Takes a plain array rather than varargs, so callers must build the array themselves; AppLog
     * does not forward it.
     */
    void addTags(String[] tags);

    void trackViewEvent(View view, String eventName);

    @Deprecated
    boolean isGzipEnabled();

    void setDeviceToken(@NonNull String token);

    boolean isClassIgnored(Class<?> cls);

    void addEventRecorder(EventRecorder eventRecorder);

    void setTimingListener(int requestInterval, TimingListener listener);

    void setEventFilter(List<String> events, boolean block);

    @Nullable
    CustomHeader getCustomHeader();

    @Nullable
    String getTrackerId();

    @Nullable
    UserInfo getUserProfile();

    void attachContext(@NonNull Context context);

    void setRegion(@NonNull String region);

    Storage getStorage(@NonNull String storeId);

    boolean isViewIgnored(View view);

    void bindViewData(View view, JSONObject data);

    void addRawJson(JSONObject json);

    @NonNull
    String getUserAgent();

    boolean isIdle();

    Context getContext();

    @NonNull
    JSONObject getHeaderJson();

    /**
     * Extensions can only be added through a direct interface reference, because AppLog has no
     * forwarder for this.
     */
    void addExtension(Extension extension);

    void trackEventJson(@NonNull String event, @Nullable JSONObject params);

    void removeEventListener(EventRecorder recorder, SessionListener listener);

    void setLogEnabled(boolean enabled);

    void setBaseUrl(@NonNull String baseUrl);

    JsonCallback getJsonCallback();

    /**
     * Paired with getFlushInterval; AppLog forwards neither, so the interval is set and read only
     * through a direct core reference.
     */
    void setFlushInterval(int interval);

    /**
     * Exposes the instance's Engine; there is no static forwarder for it.
     */
    Engine getEngine();

    @NonNull
    String getVersionName();

    void setUserInfo(UserInfo info);

    void setCustomHeader(@NonNull CustomHeader customHeader);

    void setCustomKey(@Nullable String key, @Nullable String value);

    /**
     * getSdkVersion is forwarded by AppLog but this getter is not.
     */
    String getSdkName();

    void setUserUniqueId(@Nullable String userUniqueId);

    @NonNull
    String getDeviceId();

    @NonNull
    String getSdkVersion();

    @WorkerThread
    void flush();

    @NonNull
    String getSsid();

    @NonNull
    String getInstallId();

    void trackObjectWithData(Object object, JSONObject data);

    void addEventTracker(EventTracker tracker);

    void removeEventRecorder(EventRecorder eventRecorder);

    /**
     * AppLog calls these only after its initialized check. An instance obtained from AppLogFactory
     * can call them directly, without that gate.
     */
    void initWithActivity(@NonNull Context context, @NonNull InitConfig config, Activity activity);

    @Keep
    void addResultCallback(@Nullable ResultCallback callback);

    boolean isDebugMode();

    void bindViewTag(@NonNull View view, @NonNull String tag);

    void setUserAgent(String ua);

    void setUserProperty(@NonNull String key, @NonNull String value);

    void setAccount(Account account);

    void reset();

    @Nullable
    JSONObject getUserData();

    void setEncryptEnabled(boolean enabled);

    void setPageName(@NonNull String pageName);

    @NonNull
    String getRegion();

    void bindViewPage(View view);

    void setSessionTimeout(Long timeout);

    void trackObject(Object object);

    void addEventListener(EventRecorder recorder, SessionListener listener);

    void setPageProperty(String pageName, JSONObject data);

    void addAutoTrackClasses(Class<?>... classes);

    void initContext(@NonNull Context ctx);

    void trackPointerEvent(float x, float y, String target);

    void setExtraParams(JSONObject params);

    @NonNull
    String getAppId();

    Map<String, String> getHeaderParams();

    boolean isLogEnabled();

    @NonNull
    String getSessionId();

    /**
     * Nullable and not forwarded. getSessionId, by contrast, is marked non-null and is exposed on
     * AppLog.
     */
    @Nullable
    Session getSession();

    void trackBundleEvent(@NonNull String event, @Nullable Bundle params, int delayMs);

    NetClient getNetClient();

    @Deprecated
    void setGzipEnabled(boolean enabled);

    void processJson(JSONObject json, JsonProcessor processor);

    void init(@NonNull Context context, @NonNull InitConfig config);

    void addEventCallback(EventCallback callback);

    void setEventInterceptor(EventInterceptor i);

    JSONObject getViewProperties(View view);

    void start();

    void trackActivity(@NonNull Activity activity, int filter);

    @Nullable
    <T> T getProperty(String key, T defaultValue);

    void stopTracking();

    /**
     * The read side of setDataPreprocessor; only the setter is forwarded by AppLog.
     */
    DataPreprocessor getDataPreprocessor();

    int getFlushInterval();

    void setLaunchTime(long time);

    /**
     * Distinct from isTrackingPaused, which is the one of the two that AppLog forwards.
     */
    boolean isPaused();

    void addIgnoredViewClasses(Class<?>... classes);

    void setCustomParams(String key, Object value);

    void initWithConfig(Context context, Map<String, String> customParams, boolean initAndStart, RequestContext requestContext);

    <T> T getPropertyOfType(String key, T defaultValue, Class<T> type);

    void setJsonCallback(JsonCallback callback);

    @Nullable
    InitConfig getConfig();

    void setDeviceName(String deviceName);

    boolean isTrackingPaused();

    /**
     * Implementations may throw reflection or JSON exceptions, and AppLog.handleUri passes them on
     * unchanged.
     */
    void handleUri(Uri url) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException;

    boolean isCacheEnabled();

    boolean isDebugLogEnabled();

    void handleJsonData(JSONObject data, JsonProcessor processor);

    void trackActivityWithData(Activity activity, JSONObject pageData);

    @Deprecated
    String getLegacyDeviceId();

}
