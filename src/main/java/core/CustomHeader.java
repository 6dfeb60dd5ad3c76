package core;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomHeader {
    private final JSONObject json = new JSONObject();

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
            // a null key or a NaN value is not stored
        }
    }

    public JSONObject toJson() {
        return json;
    }
}
