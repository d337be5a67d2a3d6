/*
 * Spends one of the holder's retries to evaluate the page's readiness expression, letting
 * ReadyCallback set holder.ready. With no retries left or a cleared webView, it evaluates nothing.
 */
package com.soltetia.sdk;

final class ReadyCheckRunnable implements Runnable {
    final WebViewHolder holder;


    ReadyCheckRunnable(WebViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        if (holder.retriesLeft > 0) {
            holder.retriesLeft--;
            try {
                if (holder.webView == null) {
                    return;
                }

                holder.webView.evaluateJavascript("Boolean(window.peer5 && window.jsInterface && window.jsInterface.isReady)",
                        new ReadyCallback(holder));
            } catch (Exception e) {
                SentryLogger.reportException(e);
            }
        }
    }
}
