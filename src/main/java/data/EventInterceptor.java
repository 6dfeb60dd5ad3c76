package data;

import org.json.JSONObject;

public interface EventInterceptor {
    /**
     * @return true to drop the event
     */
    boolean intercept(String event, JSONObject params);
}
