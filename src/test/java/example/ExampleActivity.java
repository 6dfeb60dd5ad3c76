package example;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

import applog.api.AppLog;
import applog.api.InitConfig;

/** An app's Activity: tracks two events and flushes them to the Intent's "server_url". */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the default core from onCreate with the URL handed in the Intent, then tracks an
        // open and a buy event in that order.
        AppLog.init(this, new InitConfig("example-app", "demo"));
        AppLog.setServerUrl(getIntent().getStringExtra("server_url"));
        AppLog.start();
        AppLog.trackEventJson("open", new JSONObject(Map.of("screen", "home")));
        AppLog.trackEventJson("buy", new JSONObject(Map.of("item", "tea")));
        // Flushing on its own thread keeps the upload's network wait out of onCreate and off the
        // main thread.
        new Thread(AppLog::flush).start();
    }
}
