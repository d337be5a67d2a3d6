package com.soltetia.sdk;

import android.webkit.ValueCallback;

import org.json.JSONObject;

final class ConfigRunnable implements Runnable {
    final WebViewHolder whh;
    final String k;
    final ValueCallback vc;

    ConfigRunnable(WebViewHolder holder, String k, ValueCallback vc) {
        this.whh = holder;
        this.k = k;
        this.vc = vc;
    }

    @Override
    public final void run() {
        // quote() turns the key into a JS string literal, so quotes inside it cannot break the
        // call. Expects a live webView, and the result reaches vc as JSON text.
        whh.webView.evaluateJavascript("peer5.getConfig(" + JSONObject.quote(k) + ");", vc);
    }
}
