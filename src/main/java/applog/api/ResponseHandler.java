/*
 * Receives either a response as optional JSON or a failure as an optional error string.
 */
package applog.api;

import annotation.Nullable;

import org.json.JSONObject;

public interface ResponseHandler {
    void onResponse(@Nullable JSONObject jsonObject);

    void onFailure(@Nullable String error);
}
