/*
 * Launches ExampleActivity with a local Collector's URL and checks that the first batch received
 * holds the default core's device id and both events in tracking order.
 */
package example;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import applog.api.AppLog;
import collector.Collector;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void theCollectorGetsBothEventsWithTheIds() throws Exception {
        try (Collector collector = new Collector("")) {
            Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("server_url", collector.url())).setup();
            // The flush runs on the activity's own thread, so the test polls up to 100 times 20
            // ms, about two seconds; if nothing came, get(0) throws.
            for (int i = 0; i < 100 && collector.batches.isEmpty(); i++) {
                Thread.sleep(20);
            }
            JSONObject batch = collector.batches.get(0);
            System.out.println("The collector received: " + batch.toString(2));
            assertEquals(AppLog.getDeviceId(), batch.getJSONObject("header").getString("device_id"));
            assertEquals("buy", batch.getJSONArray("events").getJSONObject(1).getString("event"));
        }
    }
}
