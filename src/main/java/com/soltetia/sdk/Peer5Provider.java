/*
 * Created by Android when the app starts and used for bootstrapping: onCreate sets up logging and
 * config, builds the hidden WebView holder with its bridge, clients and page, then creates
 * ResourceFactory and starts HttpServer. Of the data methods, only insert does anything,
 * forwarding player events to the WebView. Memory trimming aborts pending requests and tears the
 * WebView down; after that peerWebView is null and events are dropped. Everything is skipped when
 * PeerConfig.SUPPORTED is false.
 */
package com.soltetia.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Peer5WebView's content provider, which is used to initialize Peer5 when the player app starts.
 *
 */
public class Peer5Provider extends ContentProvider {

  /**
   * The same instance is passed to the holder and to the router, so both see the same pending
   * requests.
   */
  ResponseBridge resourceCache;
  WebViewHolder peerWebView;
  ResourceFactory router = null;
  HttpServer server = null;
  /**
   * Keeps a second onCreate call from building a second WebView and server.
   */
  private boolean initialized = false;

  @Override
  public boolean onCreate() {
    if (!PeerConfig.SUPPORTED) {
      return false;
    }

    try {
      final Context context = getContext();

      if (context == null || initialized) {
        return false;
      }
      // Set before the risky steps, so a failed initialization is not retried.
      initialized = true;
      SentryLogger.init(context);
      // Throws IllegalArgumentException when the API key metadata is missing; the catch reports it
      // and returns false, so no server is started.
      PeerConfig.initConfig(context);

      resourceCache = new ResponseBridge();
      WebViewHolder holder = new WebViewHolder(resourceCache);

      SentryLogger.logDebug("Peer5WebView initializePeer5Web enter with uid:" + android.os.Process.myUid());
      holder.webView = WebViewHolder.createWebView(context);
      WebView.setWebContentsDebuggingEnabled(PeerConfig.isDebugEnabled());
      WebSettings settings = holder.webView.getSettings();
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      settings.setAppCacheEnabled(false);
      settings.setAllowFileAccessFromFileURLs(true);
      settings.setAllowFileAccess(true);
      settings.setAllowContentAccess(true);
      settings.setAllowUniversalAccessFromFileURLs(true);
      holder.webView.clearHistory();
      holder.webView.clearCache(true);
      // The WebView's own user agent is saved before being overwritten with the configured one.
      if (TextUtils.isEmpty(holder.userAgent)) {
        holder.userAgent = settings.getUserAgentString();
      }
      settings.setUserAgentString(PeerConfig.getUserAgent());
      settings.setJavaScriptEnabled(true);
      CookieManager.getInstance().setAcceptThirdPartyCookies(holder.webView, true);
      // The bridge is exposed under "nativeProxy", the same name onTrimMemory removes.
      holder.webView.addJavascriptInterface(holder.bridge, "nativeProxy");
      holder.webView.setWebChromeClient(new ConsoleClient(holder));
      holder.webView.setWebViewClient(new PageClient(holder));
      holder.loadPage(context);
      SentryLogger.logDebug("Peer5WebView initializePeer5Web leave");
      peerWebView = holder;

      // The holder must be complete first, because connections can arrive as soon as the server
      // thread starts.
      router = new ResourceFactory(peerWebView, resourceCache);
      server = new HttpServer(router);
      server.start();

      SentryLogger.logDebug("Initialization of Peer5 completed successfully");

      return true;
    } catch (Exception e) {
      SentryLogger.reportException(e);
      return false;
    }
  }

  @Nullable
  @Override
  public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                      @Nullable String[] selectionArgs, @Nullable String sortOrder) {
    return null;
  }

  @Nullable
  @Override
  public String getType(@NonNull Uri uri) {
    return null;
  }

  @Nullable
  @Override
  public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
    if (values == null) {
      return null;
    }

    try {
      // Both values are cast to String; a non-string value throws ClassCastException, which is
      // caught and reported.
      final String eventName = (String) values.get("eventName");
      final String value = (String) values.get("value");

      SentryLogger.logInfo("Player Event (" + eventName + ", " + value + ")");

      if (peerWebView == null) {
        return null;
      }

      // Queued until the WebView is ready instead of being dropped.
      peerWebView.runWhenReady(new EventRunnable(peerWebView, eventName, value));
    } catch (Exception e) {
      SentryLogger.logWarning("Failure logging event");
      SentryLogger.reportException(e);
    }

    return null;
  }

  @Override
  public int delete(@NonNull Uri uri, @Nullable String selection,
                    @Nullable String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                    @Nullable String[] selectionArgs) {
    return 0;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    try {
      if (!PeerConfig.SUPPORTED) {
        return;
      }
      super.onConfigurationChanged(newConfig);

      // Reinitializes the logger with the current context.
      SentryLogger.init(getContext());
      SentryLogger.logDebug("Peer5Provider onConfigurationChanged newConfig=" + newConfig);
    } catch (Exception e) {
      SentryLogger.reportException(e);
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (PeerConfig.SUPPORTED) {
      SentryLogger.logDebug("Peer5Provider onLowMemory");
    }
  }

  /**
   * {@inheritDoc}
   *
   * Aborts pending requests and closes the WebView for trim levels between
   * TRIM_MEMORY_RUNNING_LOW and TRIM_MEMORY_UI_HIDDEN (both excluded).
   *
   * @param level the level of the memory trim requested
   */
  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);

    if (!PeerConfig.SUPPORTED) {
      return;
    }

    if (peerWebView == null) {
      return;
    }

    // With the platform constants, the window between the two exclusive bounds leaves only
    // TRIM_MEMORY_RUNNING_CRITICAL.
    if (level >= TRIM_MEMORY_UI_HIDDEN) {
      return;
    }

    if (level <= TRIM_MEMORY_RUNNING_LOW) {
      return;
    }

    try {
      SentryLogger.logDebug("Peer5Provider onTrimMemory(" + level + ")");
      // Pending requests are aborted before the WebView goes away.
      resourceCache.abortAll();
      WebViewHolder holder = peerWebView;
      if (holder.ready && holder.webView != null) {
        SentryLogger.logDebug("Peer5WebView close called");
        // Clearing ready first sends new ConnectionHandler requests to direct fetch while teardown
        // runs.
        holder.ready = false;
        holder.webView.getSettings().setJavaScriptEnabled(false);
        holder.webView.removeJavascriptInterface("nativeProxy");
        holder.webView.loadUrl("about:blank");
        holder.webView.destroy();
        holder.webView = null;
      }
    } catch (Exception e) {
      SentryLogger.reportException(e);
    } finally {
      // Cleared even if teardown threw, so insert stops forwarding events afterwards.
      peerWebView = null;
    }
  }

  @Override
  public void shutdown() {
    super.shutdown();
    if (PeerConfig.SUPPORTED) {
      SentryLogger.logDebug("Peer5Provider shutdown");
    }
  }
}
