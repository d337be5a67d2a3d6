/*
 * Static entry points for the host app: getPeer5StreamUrl turns a manifest URL into a local server
 * URL and records its origin as the base URL for relative requests, setUserAgent stores a custom
 * agent, and bypassPeer5ForSegments sets how many segment requests skip the WebView path.
 */
package com.soltetia.sdk;

import java.net.URL;

/**
 * SDK entry point for external use.
 *
 */
public class Peer5Sdk {
  private Peer5Sdk() {
  }

  /**
   * Fixed when the class is initialized from PeerConfig.SUPPORTED.
   */
  static boolean enabled = PeerConfig.SUPPORTED;

  /**
   * Returns a URL on a local Peer5 server which will resolve the passed in resources through P2P.
   *
   * If the passed in resource is not a manifest,
   * the passed in value will be returned.
   *
   * @param urlString
   *     original URL
   * @return a URL on a local Peer5 server
   * @deprecated use {@link #getPeer5StreamUrl(String)} instead
   */
  @Deprecated
  public static String getPeer5Url(String urlString) {
    SentryLogger.warnDeprecated();
    return getPeer5StreamUrl(urlString);
  }

  public static void setUserAgent(String userAgent) {
    if (userAgent == null) {
      throw new NullPointerException("userAgent");
    }

    SentryLogger.logDebug("Set User Agent to " + userAgent);
    PeerConfig.setCustomUserAgent(userAgent);
  }

  /**
   * Sets the number of segments for which Peer5 is bypassed.
   */
  public static void bypassPeer5ForSegments(int segments) {
    // The raw value, possibly negative, is kept as the budget, while the live counter is clamped
    // to zero; getPeer5StreamUrl reapplies the budget, so the bypass count restarts with each new
    // stream.
    ManifestRewriter.rewriteBudget = segments;
    PeerConfig.setBypassSegments(Math.max(0, segments));
  }

  /**
   * Returns a URL on a local Peer5 server which will resolve the passed in resource through P2P.
   *
   * If the passed in resource is not a playlist,
   * the passed in value will be returned.
   *
   * @param urlString
   *     original URL
   * @return a URL on a local Peer5 server
   */
  public static String getPeer5StreamUrl(String urlString) {
    try {
      // Non-manifest URLs come back unchanged even when the SDK is enabled, so only playlists are
      // proxied.
      if (!ManifestRewriter.isManifest(urlString)) {
        SentryLogger.verbose();
        return urlString;
      }

      if (!enabled) {
        return urlString;
      }

      URL url = new URL(urlString);
      PeerConfig.updateBaseUrl(url);
      PeerConfig.setBypassSegments(Math.max(0, ManifestRewriter.rewriteBudget));
      String localUrl = IoUtils.createLocalUrl(urlString);
      SentryLogger
          .logInfo("Accepted playlist Uri " + urlString + " -> " + localUrl);
      return localUrl;
    } catch (Exception e) {
      SentryLogger.reportException(e);
    }
    // Every failure, including a malformed URL, returns the original URL so the player can still
    // load it directly.
    return urlString;
  }
}
