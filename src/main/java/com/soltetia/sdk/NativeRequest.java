/*
 * Loads a URL with HttpURLConnection, sending the WebView's cookies and the configured User-Agent,
 * and stores response cookies back. connect runs lazily on the first getHeaders or openBody call.
 * Its outcome is cached as either an open connection or an error, so a failed load is never
 * retried and every later call rethrows the same exception. Checked IOExceptions leave through
 * rethrowUnchecked without being declared, which is why callers catch Exception and test its type.
 */
package com.soltetia.sdk;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Response loaded directly with HttpURLConnection. The connection is opened once and shared by
 * getHeaders and openBody.
 *
 */
final class NativeRequest implements Response {

    /**
     * Replaced with the final URL after redirects, so getUrl and describe report the effective
     * address once connected.
     */
    private String url;
    private final CookieStore cookieJar;
    /**
     * After connect exactly one of error and connection is set; both null means connect has not
     * run yet.
     */
    private IOException error = null;

    private HttpURLConnection connection;

    NativeRequest(String url, CookieStore cookieJar) {
        this.url = url;
        this.cookieJar = cookieJar;
    }

    public void connect() {
        try {
            URL url = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Cookie", cookieJar.cookieManager.getCookie((this.url != null) ? this.url : "https://example.com"));
            connection.setRequestProperty("User-Agent", PeerConfig.getUserAgent());
            connection.setRequestMethod("GET");

            int statusCode = connection.getResponseCode();
            // 2xx and 3xx count as success; a 404 is stored as an HttpStatusException carrying
            // 404, which ConnectionHandler turns into a status-only reply.
            boolean success = (200 <= statusCode && 400 > statusCode);
            if (!success) {
                error = new ResponseBridge.HttpStatusException(new IOException("Failed loading url" + this.url),
                        statusCode);
                connection.disconnect();
                return;
            }
            this.url = connection.getURL().toString();
            this.connection = connection;
        } catch (InterruptedIOException e) {
            this.error = e;
        } catch (IOException e) {
            this.error = e;
            SentryLogger.reportException(e);
        }
    }

    @NonNull
    private InputStream openStream() throws IOException {
        if (null == error && null == connection) {
            connect();
        }

        if (null != error) {
            throw error;
        }

        return connection.getInputStream();
    }

    @NonNull
    @Override
    public Map<String, String> getHeaders() {
        if (null == error && null == connection) {
            connect();
        }

        if (null != error) {
            throw rethrowUnchecked(error);
        }

        Map<String, List<String>> headers = connection.getHeaderFields();

        try {
            // Cookies are stored under the post-redirect URL, since url was already updated in
            // connect.
            cookieJar.storeCookies(new URI(url), headers);
        } catch (URISyntaxException e) {
            SentryLogger
                    .logWarning("Unable to read cookies for url" + url);
        }

        // Keys are lowercased and only the first value is kept, so "Content-Type" becomes
        // "content-type", matching the lookups in ConnectionHandler.writeHeaders.
        Map<String, String> ret = new HashMap<>();
        for (String key : headers.keySet()) {
            if (key != null) {
                try {
                    ret.put(key.toLowerCase(), headers.get(key).get(0));
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        return ret;
    }

    @NonNull
    @Override
    public InputStream openBody() {
        // A cached error is thrown before openStream, which otherwise connects if needed and
        // returns the shared connection's stream.
        if (null != error) {
            throw rethrowUnchecked(error);
        }

        try {
            return openStream();
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    @NonNull
    @Override
    public String getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String describe() {
        return "NativeRequest(" + url + ")";
    }

    /**
     * Throws the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
