package core;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import applog.api.AppLog;
import applog.api.AppLogFactory;
import applog.api.InitConfig;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A fresh core from AppLog.createCore, initialised for app "42" (key "key") under the name. */
    static AppLogCoreImpl core(Context context, String name) {
        AppLogCoreImpl core = (AppLogCoreImpl) AppLog.createCore();
        InitConfig config = new InitConfig("42", "store");
        config.setAppName(name);
        config.setAppKey("key");
        core.init(context, config);
        return core;
    }

    @Test
    public void initIsOneShotAndCoresRegisterByName() {
        InitConfig first = new InitConfig("1", "web");
        AppLog.init(context, first);
        AppLog.initWithActivity(context, new InitConfig("2", "web"), null);
        assertSame(first, AppLog.getConfig());
        assertSame(AppLog.getCore(), AppLogFactory.getInstance("applog_stats"));
        assertEquals("1", AppLog.getTrackerId());
        assertNull(AppLogFactory.getInstance(""));
        assertNull(AppLogFactory.getInstance("unknown"));
        assertSame(core(context, "second"), AppLogFactory.getInstance("second"));
        AppLog.createCore().initWithConfig(context, Map.of("app_id", "7", "app_name", "mapped"), true, null);
        assertTrue(AppLogFactory.getInstance("mapped").isStarted());
    }

    @Test
    public void startPauseResumeAndReset() {
        AppLogCoreImpl core = core(context, "lifecycle");
        core.start();
        core.stopTracking();
        core.trackEventJson("dropped", null);
        assertTrue(core.isStarted() && core.isTrackingPaused() && core.isIdle());
        core.startTracking();
        core.trackEventJson("kept", null);
        assertFalse(core.isPaused() || core.isIdle());
        core.reset();
        assertFalse(core.isStarted() || !core.isIdle() || !core.getSessionId().isEmpty());
    }

    @Test
    public void idsAndStorageAreKeptPerApp() {
        AppLogCoreImpl core = core(context, "ids");
        AppLogCoreImpl again = core(context, "ids");
        assertEquals(core.getDeviceId() + core.getInstallId() + core.getSsid(), again.getDeviceId() + again.getInstallId() + again.getSsid());
        assertNotEquals(core.getDeviceId(), core(context, "other").getDeviceId());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        assertEquals("a1", core.getLegacyDeviceId());
        core.getStorage("prefs").put("k", "v");
        assertEquals("v", again.getStorage("prefs").get("k"));
        assertNull(core.getStorage("elsewhere").get("k"));
    }
}
