/*
 * Forwards every console message from the page to SentryLogger as a debug breadcrumb, and returns
 * true to mark each message as handled by this client.
 */
package com.soltetia.sdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * WebEngine Client used to track console messages
 */
final class ConsoleClient extends WebChromeClient {
    final WebViewHolder holder;


    ConsoleClient(WebViewHolder holder) {
        this.holder = holder;
    }


    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        SentryLogger.logDebug(consoleMessage.message());
        return true;
    }
}
