/*
 * Turns one JSON object into the object to use in its place.
 */
package json;

import org.json.JSONObject;

public interface JsonProcessor {
    JSONObject process(JSONObject json);
}
