/*
 * Copies Set-Cookie and Set-Cookie2 response headers into the process-wide WebView CookieManager
 * under the response URL, where WebView loads and NativeRequest's cookie lookup read them back.
 */
package com.soltetia.sdk;

import android.webkit.CookieManager;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Utility class to store cookies in WebView.
 *
 */
public final class CookieStore {
    CookieManager cookieManager = CookieManager.getInstance();

    CookieStore() {
    }

    /**
     * Header names match case-insensitively, the null key used for the status line is skipped, and
     * each value of a multi-valued header is stored separately.
     */
    final void storeCookies(URI uri, Map<String, List<String>> headers) {
        if (null == headers) {
            return;
        }

        String url = uri.toString();
        for (String key : headers.keySet()) {
            if (null != key && (key.equalsIgnoreCase("Set-Cookie2") || key.equalsIgnoreCase("Set-Cookie"))) {
                for (String cookieString : headers.get(key)) {
                    cookieManager.setCookie(url, cookieString);
                }
            }
        }
    }
}
