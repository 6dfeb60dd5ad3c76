/*
 * Immutable user id and profile pair; setUserInfo takes the id and copies the profile's top-level
 * keys, and either may be null.
 */
package applog.api;

import annotation.Nullable;

import org.json.JSONObject;

public final class UserInfo {
    @Nullable
    public final String userUniqueId;
    @Nullable
    public final JSONObject profile;

    public UserInfo(@Nullable String userUniqueId, @Nullable JSONObject profile) {
        this.userUniqueId = userUniqueId;
        this.profile = profile;
    }
}
