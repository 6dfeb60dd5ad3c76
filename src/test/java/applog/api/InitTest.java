package applog.api;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import data.Storage;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static AppLogCore core(Context context, String name) {
        AppLogCore core = AppLog.createCore();
        InitConfig config = new InitConfig("42", "store");
        config.setAppName(name);
        core.init(context, config);
        return core;
    }

    @Test
    public void initIsOneShotAndCoresRegisterByName() {
        InitConfig first = new InitConfig("1", "web");
        AppLog.init(context, first);
        AppLog.initWithActivity(context, new InitConfig("2", "web"), null);
        assertEquals("applog_stats", first.getAppName());
        assertSame(first, AppLog.getConfig());
        assertSame(AppLog.getCore(), AppLogFactory.getInstance("applog_stats"));
        assertEquals("1", AppLog.getTrackerId());
        assertEquals("", AppLog.getAppKey());
        assertNull(AppLogFactory.getInstance(""));
        assertNull(AppLogFactory.getInstance("unknown"));
        AppLogCore second = core(context, "second");
        assertSame(second, AppLogFactory.getInstance("second"));
        assertEquals("42", second.getAppId());
    }

    @Test
    public void initWithConfigStartsWhenAsked() {
        AppLogCore core = AppLog.createCore();
        core.initWithConfig(context, Map.of("app_id", "7", "channel", "beta", "app_name", "mapped"), true, null);
        assertTrue(core.isStarted());
        assertEquals("beta", core.getConfig().getChannel());
        assertSame(core, AppLogFactory.getInstance("mapped"));
    }

    @Test
    public void startPauseResumeAndReset() {
        AppLogCore core = core(context, "lifecycle");
        core.start();
        assertTrue(core.isStarted());
        core.stopTracking();
        core.trackEventJson("dropped", null);
        assertTrue(core.isTrackingPaused() && core.isIdle());
        core.startTracking();
        core.trackEventJson("kept", null);
        assertFalse(core.isPaused() || core.isIdle());
        core.reset();
        assertFalse(core.isStarted());
        assertTrue(core.isIdle());
        assertEquals("", core.getSessionId());
    }

    @Test
    public void idsAreKeptPerApp() {
        AppLogCore core = core(context, "ids");
        assertFalse(core.getDeviceId().isEmpty());
        AppLogCore again = core(context, "ids");
        assertEquals(core.getDeviceId(), again.getDeviceId());
        assertEquals(core.getInstallId(), again.getInstallId());
        assertEquals(core.getSsid(), again.getSsid());
        assertNotEquals(core.getDeviceId(), core(context, "other").getDeviceId());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        assertEquals("a1", core.getLegacyDeviceId());
    }

    @Test
    public void storageKeepsValuesByName() {
        AppLogCore core = core(context, "store");
        core.getStorage("prefs").put("k", "v");
        Storage again = core.getStorage("prefs");
        assertEquals("v", again.get("k"));
        assertNull(core.getStorage("elsewhere").get("k"));
    }
}
