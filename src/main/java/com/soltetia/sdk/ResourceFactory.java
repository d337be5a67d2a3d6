package com.soltetia.sdk;

/**
 * Builds Response instances
 */
final class ResourceFactory {
    private final CookieStore cs;
    final WebViewHolder wvh;
    final ResponseBridge responseBridge;


    ResourceFactory(WebViewHolder wvh, ResponseBridge responseBridge) {
        this.wvh = wvh;
        this.responseBridge = responseBridge;
        this.cs = new CookieStore();
    }

    /**
     * Accepts an HTTP Response instance,
     * wraps it with the cookie store backed response when enabled,
     * and returns it wrapped in a LoggedResponse.
     */
    final Response wrapResponse(Response r) {
        // When sv is set (true by default, changed by FlagCallback), the response is backed by the
        // cookie store before it is logged.
        if (sv) {
            r = new FallbackResponse(r, cs);
        }

        return new LoggedResponse(r);
    }

    final Response fetch(String url) {
        // Uses the same cs that wrapResponse hands to FallbackResponse.
        NativeRequest r = new NativeRequest(url, cs);
        r.connect();
        return r;
    }

    boolean sv = true;
}
