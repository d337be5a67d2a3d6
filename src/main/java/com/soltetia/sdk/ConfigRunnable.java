package com.soltetia.sdk;

import android.webkit.ValueCallback;

import org.json.JSONObject;

final class ConfigRunnable implements Runnable {
    final WebViewHolder holder;
    final String key;
    final ValueCallback callback;

    ConfigRunnable(WebViewHolder holder, String key, ValueCallback callback) {
        this.holder = holder;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // quote() turns the key into a JS string literal, so quotes inside it cannot break the
        // call. Expects a live webView, and the result reaches callback as JSON text.
        holder.webView.evaluateJavascript("peer5.getConfig(" + JSONObject.quote(key) + ");", callback);
    }
}
