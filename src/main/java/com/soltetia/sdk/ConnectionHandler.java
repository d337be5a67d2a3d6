/*
 * Serves one loopback HTTP GET: readRequest parses the request line and User-Agent into a
 * RequestHead, run maps the path to a source URL, chooses how to load it, and streams the result
 * back. Paths under /https/ or /http/ carry an upstream URL, while any other path is appended to
 * the configured base URL and always fetched directly. Other requests go through the shared
 * WebView holder once it is ready, or through router.fetch otherwise. Manifests are buffered and
 * rewritten before their headers go out, so Content-Length matches the rewritten bytes. The socket
 * is closed on every path.
 */
package com.soltetia.sdk;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;

/**
 * Handles a single connection to the local HTTP server.
 *
 */

@SuppressLint("NewApi")
final class ConnectionHandler implements Runnable {

    private static final String URL_PREFIX_HTTPS = "/https/";
    private static final String URL_TO_HTTPS = "https:/";
    private static final String URL_PREFIX_HTTP = "/http/";
    private static final String URL_TO_HTTP = "http:/";

    /**
     * Owned by this handler and closed in run's finally block, including after the early returns.
     */
    private Socket socket;

    /**
     * Request path that enables debugging and is answered with an acknowledgement.
     */
    private String ackPath = "/fdjklasfjdslfkj";

    /**
     * Peer5 Resource Router
     */
    private final ResourceFactory router;

    /**
     * Class constructor.
     *
     * @param socket
     *     Socket connected to a client
     * @param router
     *     Peer5 router object
     */
    ConnectionHandler(Socket socket, ResourceFactory router) {
        this.socket = socket;
        this.router = router;
    }

    /**
     * Reads the request, loads the resource and writes the response to the socket.
     */
    @Override
    public void run() {
        try {
            SentryLogger.logDebug("ConnectionHandler start");
            final InputStream inputStream = socket.getInputStream();
            RequestHead head = readRequest(inputStream);

            OutputStream out = socket.getOutputStream();
            // The acknowledgement path skips all routing; the return still reaches the finally
            // block, so the socket is closed after "Acknowledged" is written.
            if (head.url.equals(ackPath)) {
                PeerConfig.enableDebugging();
                writeHeaders(head.url, out, null, 200);
                out.write(IoUtils.stringToBytes("Acknowledged"));
                return;
            }
            // readRequest leaves userAgent as "" when no header was read, so only a real header
            // value replaces the process-wide default.
            if (!head.userAgent.isEmpty()) {
                PeerConfig.setDefaultUserAgent(head.userAgent);
            }
            boolean bypass = false;
            String sourceUrl = "";

            if (head.url.startsWith(URL_PREFIX_HTTPS)) {
                sourceUrl = URL_TO_HTTPS + head.url.substring(6);
            } else if (head.url.startsWith(URL_PREFIX_HTTP)) {
                sourceUrl = URL_TO_HTTP + head.url.substring(5);
            }

            // No prefix matched, so the path is relative to the last stream's origin; bypass
            // forces the direct fetch branch below.
            if (sourceUrl.isEmpty()) {
                String base = PeerConfig.getBaseUrl();
                sourceUrl = base + head.url;
                bypass = true;
            }

            SentryLogger.setUrl(sourceUrl);


            Response response;
            Map<String, String> headers;
            try {
                // Thanks to short-circuiting, a manifest always takes the WebView branch and never
                // consumes a bypass segment; any other request consumes one segment if any remain
                // and takes the WebView branch only once the counter is zero.
                if (!bypass && (ManifestRewriter.isManifest(sourceUrl) || !PeerConfig
                        .consumeBypassSegment())) {
                    WebViewHolder holder = router.peerWebView;
                    // The flag query is queued on the WebView and answered through FlagCallback,
                    // independently of this request's own load.
                    holder.runWhenReady(new ConfigRunnable(holder,
                            "ANDROID_USE_FALLBACK_RESPONSES",
                            new FlagCallback(router)));
                    // A not-ready holder gets a readiness check posted to its handler, but this
                    // request still falls through to a direct fetch below.
                    if (!holder.ready) {
                        holder.handler.post(new ReadyCheckRunnable(holder));
                    }
                    // Key requests are loaded directly instead of through the WebView.
                    boolean isKey = !sourceUrl.contains(".m3u8") && !sourceUrl.contains(".mpd")
                            && sourceUrl.contains("hls.key");
                    if (holder.ready && !isKey) {
                        // The id keys pendingRequests, which lets the bridge match the WebView's
                        // reply to this request object.
                        long requestId = ResponseBridge.requestCounter += 1L;
                        ResponseBridge.P2PResponse request =
                                new ResponseBridge.P2PResponse(requestId, sourceUrl);
                        holder.runWhenReady(new GetRunnable(holder, sourceUrl, requestId));
                        router.responseBridge.pendingRequests.put(request.requestId, request);
                        response = router.wrapResponse(request);
                    } else {
                        // Key files, or any request while the WebView is not ready, are fetched
                        // natively with timing logs but without router.wrapResponse.
                        response = new LoggedResponse(router.fetch(sourceUrl));
                    }
                } else {
                    response = router.wrapResponse(new LoggedResponse(router.fetch(sourceUrl)));
                }
                // Fetching headers here forces the load to start, so status failures surface
                // inside this try rather than while streaming.
                headers = response.getHeaders();
            } catch (Exception e) {
                // Responses may throw HttpStatusException without declaring it.
                if (!(e instanceof ResponseBridge.HttpStatusException)) {
                    throw e;
                }
                // A status code of 0 is turned into 520 by writeHeaders.
                writeHeaders(sourceUrl, out, null, ((ResponseBridge.HttpStatusException) e).statusCode);
                return;
            }

            // Non-manifest responses always report 200 here, whatever status the upstream
            // returned.
            if (!ManifestRewriter.isManifest(sourceUrl)) {
                writeHeaders(sourceUrl, out, headers, 200);
            }

            InputStream body = response.openBody();

            if (ManifestRewriter.isManifest(sourceUrl)) {
                byte[] playlist = readFully(body);
                // The rewrite uses response.getUrl(), which can differ from sourceUrl after a
                // redirect, and the length header is replaced so it matches the rewritten bytes
                // rather than the original playlist.
                byte[] rewritten = ManifestRewriter.rewritePlaylist(response.getUrl(), playlist);
                headers.put("content-length", rewritten.length + "");
                writeHeaders(sourceUrl, out, headers, 200);
                body = new ByteArrayInputStream(rewritten);
            }

            IoUtils.copy(body, out);
        } catch (Exception e) {
            // SocketException covers client disconnects and the parse failures thrown by
            // readRequest, so these are only logged, while everything else is reported.
            if (e instanceof SocketException) {
                SentryLogger.logInfo("Error while processing connection: " + e.getMessage());
            } else {
                SentryLogger.reportException(e);
            }
        } finally {
            try {
                this.socket.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Write some fixed headers to produce a valid HTTP response
     *
     * @param out     the output writer
     * @param headers response headers
     * @param status  response status code
     *
     * @throws IOException if there is an error writing to the socket
     */
    private static void writeHeaders(String url, OutputStream out, Map<String, String> headers,
                                     int status)
            throws IOException {

        // Only Content-Length, plus Content-Type for manifests, is forwarded; every other upstream
        // header is dropped.
        String realHeaders = "";
        if (headers != null) {
            if (headers.containsKey("content-length") && headers.get("content-length") != null) {
                realHeaders += "Content-Length: " + headers.get("content-length") + "\r\n";
            }
            // only rewrite CT headers for manifest requests
            if (ManifestRewriter.isManifest(url)
                    && headers.containsKey("content-type")
                    && headers.get("content-type") != null) {
                realHeaders += "Content-Type: " + headers.get("content-type") + "\r\n";
            }
        }

        if (0 == status) {
            status = 520;
        }

        // The reason phrase is always "OK", so status 404 with null headers and URL u gives
        // "HTTP/1.1 404 OK\r\nX-Peer-Url: u\r\n\r\n".
        String preamble = "HTTP/1.1 " + status + " OK\r\n"
                + realHeaders
                + "X-Peer-Url: " + url + "\r\n\r\n";
        out.write(preamble.getBytes());
        out.flush();
    }

    /**
     * Pull the whole inputStream into memory.
     *
     * @param inputStream to read from
     *
     * @return the bytes read from the stream
     *
     * @throws IOException if there is an error reading the stream
     */
    private static byte[] readFully(InputStream inputStream) throws IOException {
        // Reads byte by byte through a buffer until end of stream, with no size limit, so the
        // whole playlist is held in memory.
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int result = bis.read();
        while (result != -1) {
            buf.write((byte) result);
            result = bis.read();
        }
        return buf.toByteArray();
    }

    /**
     * Read the request line and headers from the stream.
     *
     * @param inputStream
     *     stream to read from
     * @throws SocketException
     *     if there is an error reading the stream
     */
    private static RequestHead readRequest(InputStream inputStream) throws SocketException {
        RequestHead head = new RequestHead();
        try {
            BufferedReader inBuffer = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            int headerLines = 0;
            // Caps the head at 31 lines, counting the request line, so an endless header block
            // cannot keep the thread reading forever.
            int maxHeaderLines = 31;
            while (headerLines < maxHeaderLines && (line = inBuffer.readLine()) != null) {
                headerLines++;

                if (headerLines == 1) {
                    // "GET /p HTTP/1.1" splits into ["GET", "/p", "HTTP/1.1"]; a line with a
                    // single token throws ArrayIndexOutOfBounds, which the catch turns into a
                    // SocketException.
                    String[] parts = line.split(" ");
                    if (!parts[0].equals("GET")) {
                        throw new SocketException("Invalid Read from socket" + Arrays.toString(parts));
                    }

                    head.url = parts[1];

                    continue;
                }

                // A blank line ends the head without a User-Agent, leaving it empty.
                if (line.trim().isEmpty()) {
                    break;
                }

                // The limit of 2 keeps values that contain ": " whole; reading stops at
                // User-Agent, so later headers are never consumed.
                String[] parts = line.trim().split(": ", 2);
                if (parts[0].toLowerCase().equals("user-agent")) {
                    head.userAgent = parts[1];
                    break;
                }
            }
        } catch (Exception e) {
            throw new SocketException("Invalid Read from socket");
        }

        // Reached when the stream closed before any line arrived.
        if (head.url.isEmpty()) {
            throw new SocketException("Invalid Read from socket - can't parse url");
        }

        return head;
    }

    /**
     * Request head.
     */
    private static final class RequestHead {
        String url = "";
        String userAgent = "";
    }
}
