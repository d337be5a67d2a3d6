/*
 * When run, passes an event name and data string to the page's jsInterface.reportEvent, quoting
 * both as JavaScript string literals so their content cannot break the call, and ignores any
 * result.
 */
package com.soltetia.sdk;

import org.json.JSONObject;

final class EventRunnable implements Runnable {
    final String name;
    final String data;
    final WebViewHolder holder;


    EventRunnable(WebViewHolder holder, String name, String data) {
        this.holder = holder;
        this.name = name;
        this.data = data;
    }

    @Override
    public final void run() {
        holder.webView.evaluateJavascript("jsInterface.reportEvent(" + JSONObject.quote(name) + ","
                + JSONObject.quote(data) + ");", null);
    }

}
