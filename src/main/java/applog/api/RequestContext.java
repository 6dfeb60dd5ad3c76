package applog.api;

/**
 * Immutable; url is the request it belongs to.
 */
public final class RequestContext {
    public final String url;

    public RequestContext(String url) {
        this.url = url;
    }
}
