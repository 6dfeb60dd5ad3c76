/*
 * Holds experiment settings as JSON; null settings reset to empty, and missing keys read as null.
 */
package abtest;

import org.json.JSONObject;

public class AbConfig {
    private JSONObject settings = new JSONObject();

    public void setSettings(JSONObject settings) {
        this.settings = settings == null ? new JSONObject() : settings;
    }

    public Object get(String key) {
        return settings.opt(key);
    }
}
