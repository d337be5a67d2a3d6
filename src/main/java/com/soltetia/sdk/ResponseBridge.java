package com.soltetia.sdk;

import android.os.ConditionVariable;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Bridge from the WebView to the callers.
 * Awaits and bridges back P2PResponse instances.
 */
final class ResponseBridge {

    /**
     * Used to maintain request ids.
     */
    static long requestCounter = 0;

    /**
     * Pending Requests (by their Request ids)
     */
    Map<Long, P2PResponse> pendingRequests = new ConcurrentHashMap<>();


    /**
     * Report an error to Android
     */
    @JavascriptInterface
    public final void sendError(long requestId, int statusCode, String errorReason) {
        // A null reason is replaced with a generic text naming the status code, so the stored
        // error always carries a message.
        if (errorReason == null)
            errorReason = "Generic request error - status " + statusCode;
    
        SentryLogger.logWarning("Error " + errorReason + " in request " + requestId + " status code " + statusCode);
        P2PResponse response = pendingRequests.get(requestId);
        if (response == null) {
            SentryLogger.logWarning("Tried to report error for requestId " + requestId);
            return;
        }
        
        // The entry is removed before the waiters are released, so a later sendBody or sendHeaders
        // for this id only logs a warning.
        pendingRequests.remove(requestId);
        // HttpStatusException stores any status outside 100..600 as 520.
        response.error = new HttpStatusException(new Exception(errorReason), statusCode);
        // Both gates open, so callers blocked in getHeaders or openBody wake up and throw the
        // stored error.
        response.headersReady.open();
        response.bodyReady.open();
    }

    /**
     * Delivers the body and completes the request by removing its entry, so for the same id it has
     * to come after sendHeaders.
     */
    @JavascriptInterface
    public final void sendBody(long requestId, String body) throws UnsupportedEncodingException {
        // Request id -1 has no pending response
        if (requestId == -1L) {
            body.getBytes("windows-1252");
            return;
        }

        P2PResponse response = pendingRequests.get(requestId);

        if (response == null) {
            SentryLogger.logWarning("Tried to get request for requestId " + requestId + " and failed");
            return;
        }
        pendingRequests.remove(requestId);

        // The body string is turned back into bytes with windows-1252, so the JS side has to
        // produce characters in that same mapping.
        response.body = body.getBytes("windows-1252");
        response.bodyReady.open();
    }

    /**
     * Headers leave the entry pending because the body still needs it. A parse failure fails the
     * whole request by opening both gates.
     */
    @JavascriptInterface
    public final void sendHeaders(long requestId, String headers) {
        P2PResponse response = pendingRequests.get(requestId);
        if (response == null) {
            SentryLogger.logWarning("Tried to get request for requestId " + requestId + " and failed");
            return;
        }
        try {
            response.headers = parseHeaders(headers);
            response.headersReady.open();
        } catch (Exception e) {
            response.error = new RequestException(e);
            response.headersReady.open();
            response.bodyReady.open();
        }
    }


    /**
     * Takes effect only while the entry is pending. getUrl then returns this value instead of the
     * url given at construction.
     */
    @JavascriptInterface
    public final void sendUrl(long requestId, String url) {
        P2PResponse response = pendingRequests.get(requestId);
        if (response == null) {
            SentryLogger.logWarning("Tried to get request for requestId " + requestId + " and failed");
            return;
        }
        // Sets the Response URL to allow JS to change request URL
        response.url = url;
    }


    /**
     * Parses a JSON object of header names to values. Names keep their case and values are
     * lower-cased, so {"Content-Type":"Text/HTML"} gives Content-Type -> text/html.
     */
    @NonNull
    private static HashMap<String, String> parseHeaders(String headers) throws JSONException {
        HashMap<String, String> headerMap = new HashMap<>();
        JSONObject headersObj = new JSONObject(headers);
        Iterator<String> keys = headersObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            headerMap.put(key, headersObj.getString(key).toLowerCase());
        }
        return headerMap;
    }

    /**
     * Fails every pending response with an interrupted cause, releases its waiters, then forgets
     * all entries.
     */
    final void abortAll() {
        for (P2PResponse response : pendingRequests.values()) {
            response.error = new RequestException(new InterruptedIOException("Response Aborted"));
            response.headersReady.open();
            response.bodyReady.open();
        }
        pendingRequests.clear();
    }

    /**
     * Carries the HTTP status of a failed request. Codes below 100 or above 600 become 520, so 0
     * and 999 are both stored as 520 while 404 stays 404.
     */
    static final class HttpStatusException extends IOException {
        final int statusCode;

        HttpStatusException(Exception e, int statusCode) {
            super(e);
            if (statusCode < 100 || statusCode > 600) {
                statusCode = 520;
            }
            this.statusCode = statusCode;
        }
    }

    /**
     * P2P Enabled HTTP Response instance.
     */
    static final class P2PResponse implements Response {
        /**
         * Milliseconds to wait for the headers to be delivered by the JS thread before timing out.
         */
        static int headerTimeout = 20000;

        /**
         * Milliseconds to wait for the body to be delivered by the JS thread before timing out.
         */
        static int bodyTimeout = 20000;

        /**
         * Internal. Exceptions thrown during underlying HTTP / P2P (and bridging) operations are saved here,
         * and are thrown as soon as getHeaders() or openBody() are called.
         */
        private IOException error = null;

        /**
         * Internal. Will be opened once the headers are ready and ready to be returned
         */
        private ConditionVariable headersReady = new ConditionVariable();

        /**
         * Internal. Will be opened once the body is ready to be returned.
         */
        private ConditionVariable bodyReady = new ConditionVariable();

        // The following fields are the raw Response data. They don't contain the metadata fields:

        private byte[] body;
        private Map<String, String> headers;
        private String url;
        long requestId;// The internal request id that we use internally to bridge and differentiate results


        /**
         * Both gates start closed, so getHeaders and openBody block until the bridge delivers data
         * or an error.
         */
        P2PResponse(long requestId, String url) {
            this.requestId = requestId;
            this.url = url;
            headersReady.close();
            bodyReady.close();
        }

        /**
         * Returns the map of headers (returned as soon as they are available)
         */
        @Override
        @NonNull
        public final Map<String, String> getHeaders() {
            try {

                // Waits at most headerTimeout ms (20000 by default, i.e. 20 s). The timeout and
                // any stored error leave through rethrowUnchecked as checked IOExceptions, even
                // though the method declares none.
                if (!headersReady.block(headerTimeout)) {
                    throw new IOException("Could not get headers from JavaScript after Timeout");
                }

                if (error != null) {
                    throw error;
                }


                return headers;
            } catch (Throwable bad) {
                throw rethrowUnchecked(bad);
            }
        }

        /**
         * Opens an InputStream for reading the body (returned as soon as it's available)
         */
        @Override
        @NonNull
        public final InputStream openBody() {
            try {

                // Waits at most bodyTimeout ms. A timeout surfaces as an IOException whose
                // cause is a TimeoutException.
                if (!bodyReady.block(bodyTimeout)) {
                    TimeoutException bad = new TimeoutException("Timed out");
                    throw new IOException("Could not get body from JavaScript after Timeout", bad);
                }

                if (error != null) {
                    throw error;
                }

                // A body that is ready while no headers were delivered is treated as a broken
                // request.
                if (headers == null) {
                    throw new RequestException(new IOException("Invalid state, headers null but body ready"));
                }

                return new ByteArrayInputStream(body);

            } catch (Throwable bad) {
                throw rethrowUnchecked(bad);
            }
        }

        /**
         * Returns the final URL (or the original as a fallback)
         */
        @Override
        @NonNull
        public final String getUrl() {
            return this.url;
        }

        @NonNull
        @Override
        public final String describe() {
            return "P2PResponse(" + url + "," + requestId + ")";
        }

        // Rethrows any throwable, checked or not, without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Used for wrapping any webview originated exceptions during request dispatch
     */
    static final class RequestException extends IOException {
        RequestException(Exception cause) {
            super(cause);
        }
    }

}
