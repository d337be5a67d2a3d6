/*
 * Process-wide static settings shared by the provider, server, connection handlers and SDK: the
 * API key from manifest metadata, debug flag, user agents, local port, base URL and bypass
 * counter. Only the bypass methods are synchronized; the other fields are plain statics read and
 * written from several threads.
 */
package com.soltetia.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.webkit.WebView;

import java.net.URL;

public final class PeerConfig {
  final static boolean SUPPORTED;
  private static int localPort = -1;
  private static int bypassSegments = 0;
  private static String apiKey = null;
  /**
   * Starts as the system http.agent property and is replaced by the User-Agent of client requests;
   * a non-empty custom agent overrides it in getUserAgent.
   */
  private static String defaultUserAgent = System.getProperty("http.agent", "Peer5 Android SDK (2.8.1)");
  private static String customUserAgent;
  private static String baseUrl = "";
  private static boolean debugEnabled = false;

  static {
    // Lollipop (API 21) or newer.
    SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  static String getApiKey() {
    return apiKey;
  }

  static boolean isDebugEnabled() {
    return debugEnabled;
  }

  @RequiresApi(api = Build.VERSION_CODES.KITKAT)
  static void enableDebugging() {
    debugEnabled = true;

    // The WebView call is posted to the main looper because enableDebugging is called from a
    // server pool thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        WebView.setWebContentsDebuggingEnabled(true);
      }
    });

    ManifestRewriter.digestLogBudget = 5;
  }

  static String getUserAgent() {
    if (TextUtils.isEmpty(customUserAgent)) {
      return defaultUserAgent;
    }
    return customUserAgent;
  }

  static void initConfig(Context context) {
    SentryLogger.logDebug("ConfigData init called");

    // Runs only once: a non-null key returns early, while a failure leaves apiKey null so the next
    // call tries again.
    if (apiKey != null) {
      return;
    }

    String apiKeyCandidate = "";
    try {
      ApplicationInfo ai = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle aiBundle = (ai == null) ? null : ai.metaData;
      if (aiBundle == null) {
        SentryLogger.verbose();
        throw new IllegalArgumentException("ApplicationInfo null");
      }
      apiKeyCandidate = aiBundle.getString("com.soltetia.ApiKey");
      if (TextUtils.isEmpty(apiKeyCandidate)) {
        SentryLogger.verbose();
        throw new IllegalArgumentException("apiKey is `null` or empty.");
      }
      SentryLogger.setToken(apiKeyCandidate);
      // The debug flag is read from the default shared preferences only after a valid key was
      // found.
      debugEnabled = PreferenceManager.getDefaultSharedPreferences(context)
          .getBoolean("peer5Debug", false);
    } catch (PackageManager.NameNotFoundException e) {
      SentryLogger.verbose();
      throw new IllegalArgumentException("getApplicationInfo threw: " + e.getMessage());
    }
    apiKey = apiKeyCandidate;
  }

  static int getLocalPort() {
    return localPort;
  }

  static void setLocalPort(int port) {
    localPort = port;
  }

  synchronized static void setBypassSegments(int bypassSegments) {
    PeerConfig.bypassSegments = bypassSegments;
  }

  /**
   * Called once per eligible segment request; after setBypassSegments(2) it returns true, true,
   * then false from then on.
   */
  synchronized static boolean consumeBypassSegment() {
    if (bypassSegments > 0) {
      bypassSegments--;
      return true;
    }

    return false;
  }

  static void setCustomUserAgent(String userAgent) {
    customUserAgent = userAgent;
  }

  static void setDefaultUserAgent(String userAgent) {
    defaultUserAgent = userAgent;
  }

  static String getBaseUrl() {
    return baseUrl;
  }

  static void updateBaseUrl(URL url) {
    baseUrl = url.getProtocol() + "://" + url.getHost();
    int port = url.getPort();
    if (port > 0) {
      baseUrl += ":" + Integer.toString(port);
    }
  }
}
