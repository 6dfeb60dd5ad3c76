/*
 * Carries the upload URL to header providers and to encryptData.
 */
package applog.api;

public final class RequestContext {
    public final String url;

    public RequestContext(String url) {
        this.url = url;
    }
}
