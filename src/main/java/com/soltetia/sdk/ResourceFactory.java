package com.soltetia.sdk;

/**
 * Builds Response instances
 */
final class ResourceFactory {
    private final CookieStore cookieJar;
    final WebViewHolder peerWebView;
    final ResponseBridge responseBridge;


    ResourceFactory(WebViewHolder peerWebView, ResponseBridge responseBridge) {
        this.peerWebView = peerWebView;
        this.responseBridge = responseBridge;
        this.cookieJar = new CookieStore();
    }

    /**
     * Accepts an HTTP Response instance,
     * wraps it with the cookie store backed response when enabled,
     * and returns it wrapped in a LoggedResponse.
     */
    final Response wrapResponse(Response r) {
        // When useFallbackResponses is set (true by default, changed by FlagCallback), the
        // response is backed by the cookie store before it is logged.
        if (useFallbackResponses) {
            r = new FallbackResponse(r, cookieJar);
        }

        return new LoggedResponse(r);
    }

    final Response fetch(String url) {
        // Uses the same cookieJar that wrapResponse hands to FallbackResponse.
        NativeRequest r = new NativeRequest(url, cookieJar);
        r.connect();
        return r;
    }

    boolean useFallbackResponses = true;
}
