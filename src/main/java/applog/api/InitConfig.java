/*
 * Holds the settings passed to init. The app id and channel are fixed at construction, while the
 * app name and app key can be set afterwards. init builds the storage name from the app name, and
 * encryption derives its key from the app key.
 */
package applog.api;

public class InitConfig {
    private final String appId;
    private final String channel;
    private String appName;
    private String appKey;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
