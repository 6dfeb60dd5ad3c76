/*
 * Deprecated callback that is handed a JSON params object; set and read through setJsonCallback
 * and getJsonCallback.
 */
package applog.api;

import annotation.NonNull;

import org.json.JSONObject;

@Deprecated
public interface JsonCallback {
    void onJson(@NonNull JSONObject params);
}
