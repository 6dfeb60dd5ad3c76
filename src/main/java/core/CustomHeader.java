/*
 * Custom header fields, placed under custom by getHeaderJson; invalid keys or numbers are skipped.
 */
package core;

import org.json.JSONObject;

public class CustomHeader {
    private final JSONObject json = new JSONObject();

    public void put(String key, Object value) {
        AppLogCoreImpl.put(json, key, value);
    }

    public JSONObject toJson() {
        return json;
    }
}
