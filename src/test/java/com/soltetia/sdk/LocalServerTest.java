package com.soltetia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local server's jobs as Peer5Provider starts it, against an origin on 127.0.0.1. The page
 * is not ready, so segments are loaded directly.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    /**
     * Byte i holds the value i, so a 256-byte body shows any dropped, reordered or re-encoded byte
     * when compared with assertArrayEquals.
     */
    private static final byte[] SEGMENT = new byte[256];

    static {
        for (int i = 0; i < SEGMENT.length; i++) {
            SEGMENT[i] = (byte) i;
        }
    }

    /**
     * Origin bodies keyed by request path; a path that is not here gets a 404 with no body.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Header values from the most recent origin request only, since each request overwrites them.
     */
    private final Map<String, String> seen = new HashMap<>();
    private HttpServer origin;
    /**
     * host:port of the origin, the form that follows "/http/" in local URLs.
     */
    private String remote;
    private String server;
    private String local;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from getAddress() once the
        // server is bound.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.put("User-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            seen.put("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            // The cookie value is the path length, so a test can tell which response set it.
            exchange.getResponseHeaders().add("Set-Cookie", "visited=" + path.length() + "; Path=/");
            byte[] body = files.get(path);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        origin.start();
        remote = "127.0.0.1:" + origin.getAddress().getPort();
        // startProvider resets the published port to -1, and localPort then waits until the new
        // server has bound.
        Peer5ProviderTest.startProvider("app-key");
        server = "http://127.0.0.1:" + Peer5ProviderTest.localPort();
        local = server + "/http/" + remote;
        // Set after the provider starts, so the test state does not depend on the budget left by
        // an earlier test.
        ManifestRewriter.rewriteBudget = 0;
        serve("/live/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow/video.m3u8\n");
        // Each segment URI has a different form: seg0 is relative and in files, seg1 is absolute
        // and missing, and seg2 is relative and missing. This lets one variant cover rewriting, a
        // 200 and a passed-through 404.
        serve("/live/low/video.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:4,\n"
                + "seg0.ts\n#EXTINF:4,\nhttp://" + remote + "/live/low/seg1.ts\n#EXTINF:4,\nseg2.ts\n");
        files.put("/live/low/seg0.ts", SEGMENT);
    }

    @After
    public void stop() {
        origin.stop(0);
    }

    private void serve(String path, String text) throws Exception {
        files.put(path, text.getBytes("UTF-8"));
    }

    private static String text(String url) throws Exception {
        return new String(Peer5ProviderTest.get(url), "UTF-8");
    }

    private static int status(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void streamUrlPointsAtTheLocalServer() {
        // An http or https manifest URL gets its scheme as the first path segment on the local
        // server. A URL that is not a manifest, such as an .mp4, comes back unchanged.
        assertEquals(server + "/http/example.com/live/master.m3u8",
                Peer5Sdk.getPeer5StreamUrl("http://example.com/live/master.m3u8"));
        assertEquals(server + "/https/example.com/vod/stream.mpd",
                Peer5Sdk.getPeer5Url("https://example.com/vod/stream.mpd"));
        assertEquals("https://example.com/movie.mp4",
                Peer5Sdk.getPeer5StreamUrl("https://example.com/movie.mp4"));
    }

    @Test
    public void hlsPlaylistsAndSegmentsComeThroughTheLocalServer() throws Exception {
        String master = Peer5Sdk.getPeer5StreamUrl("http://" + remote + "/live/master.m3u8");
        assertEquals(local + "/live/master.m3u8", master);
        // The rewritten master uses CRLF line endings, and its relative variant line is resolved
        // against /live/ and then moved onto the local server.
        assertEquals("#EXTM3U\r\n#EXT-X-STREAM-INF:BANDWIDTH=1\r\n" + local + "/live/low/video.m3u8\r\n",
                text(master));
        // The URI in EXT-X-KEY is left as is, because only URI lines are rewritten. The absolute
        // seg1 URL is rewritten the same way as the relative ones.
        assertEquals("#EXTM3U\r\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\r\n#EXTINF:4,\r\n"
                + local + "/live/low/seg0.ts\r\n#EXTINF:4,\r\n" + local + "/live/low/seg1.ts\r\n"
                + "#EXTINF:4,\r\n" + local + "/live/low/seg2.ts\r\n", text(local + "/live/low/video.m3u8"));
        assertArrayEquals(SEGMENT, Peer5ProviderTest.get(local + "/live/low/seg0.ts"));
        // seg1 is not in files, so the origin's 404 is passed through to the player instead of a
        // 200.
        assertEquals(404, status(local + "/live/low/seg1.ts"));
    }

    @Test
    public void dashBaseUrlPointsAtTheLocalServer() throws Exception {
        serve("/vod/one.mpd", "<MPD><BaseURL>media/</BaseURL><Period/></MPD>");
        serve("/vod/none.mpd", "<MPD><Period id=\"1\"></Period><Period id=\"2\"></Period></MPD>");

        // contains checks only the rewritten MPD fragment. An existing BaseURL "media/" is
        // resolved against the manifest directory /vod/ and points at the local server.
        assertTrue(text(local + "/vod/one.mpd")
                .contains("<MPD><BaseURL>" + local + "/vod/media/</BaseURL><Period/></MPD>"));
        // With no BaseURL, one that points at the manifest directory is inserted into the first
        // Period only. The empty second Period comes back self-closed.
        assertTrue(text(local + "/vod/none.mpd").contains("<MPD><Period id=\"1\"><BaseURL>" + local
                + "/vod/</BaseURL></Period><Period id=\"2\"/></MPD>"));
    }

    @Test
    public void bypassKeepsTheFirstSegmentsRemote() throws Exception {
        // Bypass takes effect on the variant that is rewritten next, which is why the variant is
        // fetched after this call.
        Peer5Sdk.bypassPeer5ForSegments(2);
        Peer5Sdk.getPeer5StreamUrl("http://" + remote + "/live/master.m3u8");

        String variant = text(local + "/live/low/video.m3u8");

        // seg0 and seg1 keep the origin URL, and the relative seg0 is still made absolute. The
        // third segment goes through the local server.
        assertTrue(variant.contains("\r\nhttp://" + remote + "/live/low/seg0.ts\r\n"));
        assertTrue(variant.contains("\r\nhttp://" + remote + "/live/low/seg1.ts\r\n"));
        assertTrue(variant.contains("\r\n" + local + "/live/low/seg2.ts\r\n"));
        // The rewrite leaves a budget of 1 behind, which is checked here.
        assertEquals(1, ManifestRewriter.rewriteBudget);
    }

    @Test
    public void userAgentIsSentOnDirectLoads() throws Exception {
        Peer5Sdk.setUserAgent("TestPlayer/2.0");
        Peer5ProviderTest.get(local + "/live/low/seg0.ts");
        assertEquals("TestPlayer/2.0", seen.get("User-Agent"));
        // setUserAgent rejects null with a NullPointerException.
        assertThrows(NullPointerException.class, () -> Peer5Sdk.setUserAgent(null));
    }

    @Test
    public void originCookieIsSentBack() throws Exception {
        Peer5ProviderTest.get(local + "/live/master.m3u8");
        Peer5ProviderTest.get(local + "/live/low/seg0.ts");
        // The master response sets "visited=17" and the segment request carries it back.
        // "/live/master.m3u8" and "/live/low/seg0.ts" are both 17 characters long.
        assertEquals("visited=17", seen.get("Cookie"));
    }

    @Test
    public void localPathIsLoadedFromTheStreamBase() throws Exception {
        Peer5Sdk.getPeer5StreamUrl("http://" + remote + "/live/master.m3u8");
        // A path with no scheme prefix resolves against the last stream given to
        // getPeer5StreamUrl, so /live/low/seg0.ts reaches the origin.
        assertArrayEquals(SEGMENT, Peer5ProviderTest.get(server + "/live/low/seg0.ts"));
    }

    @Test
    public void playlistRules() throws Exception {
        // Mixed endings, a blank line, a tag with a URI and a last line without a newline all
        // check how line endings and tags are handled.
        byte[] playlist = "#EXTM3U\n\n#EXT-X-MAP:URI=\"init.mp4\"\r\nseg.ts\nhttps://cdn.example.com/x.ts"
                .getBytes("UTF-8");
        assertEquals("#EXTM3U\r\n\r\n#EXT-X-MAP:URI=\"init.mp4\"\r\n" + server + "/http/example.com/a/seg.ts\r\n"
                + server + "/https/cdn.example.com/x.ts", new String(ManifestRewriter.rewritePlaylist(
                "http://example.com/a/b.m3u8", playlist), "UTF-8"));

        // A master playlist line that names another manifest leaves the budget unchanged, here
        // still 1.
        ManifestRewriter.rewriteBudget = 1;
        ManifestRewriter.rewritePlaylist("http://example.com/a/master.m3u8", "v.m3u8\n".getBytes("UTF-8"));
        assertEquals(1, ManifestRewriter.rewriteBudget);

        // An MPD with two BaseURLs comes back byte for byte, so only a single BaseURL or none is
        // rewritten.
        byte[] twoBaseUrls = "<MPD><BaseURL>a/</BaseURL><BaseURL>b/</BaseURL><Period/></MPD>".getBytes("UTF-8");
        assertArrayEquals(twoBaseUrls, ManifestRewriter.rewritePlaylist("http://example.com/s.mpd", twoBaseUrls));
    }

    @Test
    public void statusCodesOutsideHttpBecome520() {
        // Codes from 100 to 600 inclusive are kept as given. 99 and 601 fall outside and become
        // 520.
        assertEquals(520, new ResponseBridge.HttpStatusException(new Exception(), 99).statusCode);
        assertEquals(100, new ResponseBridge.HttpStatusException(new Exception(), 100).statusCode);
        assertEquals(600, new ResponseBridge.HttpStatusException(new Exception(), 600).statusCode);
        assertEquals(520, new ResponseBridge.HttpStatusException(new Exception(), 601).statusCode);
    }
}
