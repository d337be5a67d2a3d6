/*
 * Watches the page lifecycle on behalf of the holder. Each finished page load spends one of the
 * holder's retries to ask the page whether its interface is ready, and ReadyCallback stores the
 * answer in holder.ready. A lost renderer or a Safe Browsing hit clears both ready and webView,
 * after which runWhenReady drops tasks.
 */
package com.soltetia.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebEngine Client for managing rendering issues
 */
final class PageClient extends WebViewClient {
    final WebViewHolder holder;

    PageClient(WebViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        try {
            super.onPageFinished(view, url);
            // retriesLeft is shared with ReadyCheckRunnable; once it reaches 0, page loads no
            // longer trigger a readiness check.
            if (holder.retriesLeft > 0) {
                holder.retriesLeft -= 1;

                try {
                    // The renderer-gone or Safe Browsing handlers may already have cleared
                    // webView, even though a page load just finished.
                    if (holder.webView == null) return;
                    String javascript = "Boolean(window.peer5 && window.jsInterface && window.jsInterface.isReady)";
                    holder.webView.evaluateJavascript(javascript, new ReadyCallback(holder));
                } catch (Exception e) {
                    SentryLogger.reportException(e);
                }
            }
        } catch (Exception e){
            SentryLogger.logWarning("Got to exception in onPageFinished, should'nt happen");
            SentryLogger.reportException(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        SentryLogger.reportException(new Exception("Chrome Gone: " + detail.didCrash()));
        // Cleared first, so tasks posted through runWhenReady stop before touching the dead view.
        holder.ready = false;
        holder.webView = null;
        // Returning true keeps the app from being killed along with the renderer.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    @Override
    public final void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        // Leave the flagged page and drop the WebView.
        callback.backToSafety(true);
        holder.webView = null;
        holder.ready = false;
    }


}
