package com.soltetia.sdk;

import android.webkit.ValueCallback;

/**
 * Sets the webViewHolder's "ready" state according to the returned JS data
 */
final class ReadyCallback implements ValueCallback<String> {
    final WebViewHolder holder;

    ReadyCallback(WebViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onReceiveValue(String value) {
        // Any result other than the JSON text "true" clears ready, so a later failed check undoes
        // an earlier success.
        holder.ready = value.equals("true");
    }
}
