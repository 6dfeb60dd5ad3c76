/*
 * Receives the outcome of bindIdentity: the stored ids, or an error text.
 */
package com.bytedance.applog.oneid;

import org.json.JSONObject;

public interface IDBindCallback {
    void onSuccess(JSONObject ids);

    void onFail(String error);
}
