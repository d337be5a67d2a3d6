/*
 * When run, asks the page to fetch a url under a numeric request id, which is the key
 * ResponseBridge's send methods look up in pendingRequests.
 */
package com.soltetia.sdk;

import org.json.JSONObject;

final class GetRunnable implements Runnable {
    final WebViewHolder holder;
    final String url;
    final long requestId;

    GetRunnable(WebViewHolder holder, String url, long requestId) {
        this.holder = holder;
        this.url = url;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        // Reapplied on every run, so a changed PeerConfig user agent is in place before the page
        // starts the fetch.
        holder.webView.getSettings().setUserAgentString(PeerConfig.getUserAgent());
        holder.webView.evaluateJavascript("jsInterface.get(" + JSONObject.quote(url) + "," + requestId + ")", null);
    }
}
