package applog.api;

import annotation.Nullable;

import org.json.JSONObject;

/**
 * Immutable once built. Either field may be null.
 */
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
