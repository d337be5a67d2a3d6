/*
 * Starts Peer5Provider the way Android would and plays the WebView page by hand, because the
 * Robolectric shadow runs no JavaScript. startProvider writes the API key into the app's meta-data
 * and resets the published port. pageReady answers the readiness check, and awaitPageRequest idles
 * the main looper until the page is asked for a URL. The test then answers through the
 * ResponseBridge registered as nativeProxy. Player requests run on a separate thread, because they
 * block until the test answers on behalf of the page.
 */
package com.soltetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The SDK's jobs through Peer5Provider as Android starts it. The WebView shadow runs no
 * JavaScript, so the tests play the page: they answer its readiness check and its requests
 * through the nativeProxy bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class Peer5ProviderTest {
    static final String AUTHORITY = "com.soltetia.sdk.provider";
    /**
     * The origin serves this text as windows-1252 and play decodes it the same way, so each
     * character is one byte and é and ÿ come back intact.
     */
    static final String SEGMENT = "segment bytes \u00e9\u00ff";

    /**
     * A single thread, so each player request in play runs in turn while the test thread drives
     * the page.
     */
    private final ExecutorService player = Executors.newSingleThreadExecutor();
    private HttpServer origin;

    @Before
    public void startOrigin() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/seg.ts", exchange -> {
            byte[] body = SEGMENT.getBytes("windows-1252");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        // Bypass is shared static state, so it is reset before each test.
        PeerConfig.setBypassSegments(0);
    }

    @After
    public void stopOrigin() {
        origin.stop(0);
        player.shutdownNow();
    }

    /** The host app's part: its API key in its manifest's meta-data, then Android's start. */
    static Peer5Provider startProvider(String apiKey) throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("com.soltetia.ApiKey", apiKey);
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).applicationInfo.metaData = metaData;
        // -1 is the value localPort waits on, so a port left from an earlier provider is not
        // returned before the new server listens.
        PeerConfig.setLocalPort(-1);
        return Robolectric.setupContentProvider(Peer5Provider.class, AUTHORITY);
    }

    /** Waits for the local server's port, which its thread publishes once it listens. */
    static int localPort() throws InterruptedException {
        // Polls for up to 500 × 10 ms, about five seconds, and returns -1 if the port was never
        // published.
        for (int i = 0; i < 500 && PeerConfig.getLocalPort() == -1; i++) {
            Thread.sleep(10);
        }
        return PeerConfig.getLocalPort();
    }

    /** The page finishes loading and answers the readiness check. */
    static void pageReady(Peer5Provider provider) {
        WebView webView = provider.peerWebView.webView;
        ShadowWebView page = shadowOf(webView);
        // The page loads with this base URL, so it must finish on it before the readiness check is
        // evaluated.
        page.getWebViewClient().onPageFinished(webView, "file:///android_asset/");
        assertEquals("Boolean(window.peer5 && window.jsInterface && window.jsInterface.isReady)",
                page.getLastEvaluatedJavascript());
        // The check's JavaScript result arrives as the string "true", which marks the page ready.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    }

    /** Runs what the SDK posts until the page is asked for url, and returns the request id. */
    static long awaitPageRequest(WebView webView, String url) throws InterruptedException {
        // The SDK evaluates jsInterface.get(<quoted url>,<id>), so the id lies between this prefix
        // and the closing parenthesis. For example, a call ending in ",7)" gives 7.
        String call = "jsInterface.get(" + JSONObject.quote(url) + ",";
        for (int i = 0; i < 500; i++) {
            // The SDK posts its JavaScript to the main looper, so nothing is evaluated in the
            // shadow until the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(call)) {
                return Long.parseLong(js.substring(call.length(), js.length() - 1));
            }
            Thread.sleep(10);
        }
        // Gives up after about 500 rounds of 10 ms.
        throw new AssertionError("the page was not asked for " + url);
    }

    /** A player's GET on another thread: the status code and the body as windows-1252 text. */
    Future<String> play(String url) {
        return player.submit(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 status comes back as the number alone, for example "404", and no body is
            // read.
            int status = connection.getResponseCode();
            return status != 200 ? Integer.toString(status)
                    : "200 " + new String(connection.getInputStream().readAllBytes(), "windows-1252");
        });
    }

    /** A player's GET that expects 200, and the body. */
    static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The URL is used as the assertion message, so a failure names the request.
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    String segmentUrl() {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + "/seg.ts";
    }

    /** The segment's URL on the local server, once that listens. */
    String localSegmentUrl() throws InterruptedException {
        // Only waits for the port. createLocalUrl then builds the local URL for the origin
        // segment.
        localPort();
        return IoUtils.createLocalUrl(segmentUrl());
    }

    @Test
    public void startLoadsThePageAndTheLocalServer() throws Exception {
        // apiKey is a private static field, cleared here so that the empty key given next is not
        // masked by one set in an earlier test.
        Field apiKey = PeerConfig.class.getDeclaredField("apiKey");
        apiKey.setAccessible(true);
        apiKey.set(null, null);
        // onCreate returns false when the key is empty.
        assertFalse(startProvider("").onCreate());

        Peer5Provider provider = startProvider("app-key");
        WebView webView = provider.peerWebView.webView;
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("apiKey: 'app-key'"));
        assertTrue(page.data.contains("version: 'android-2.8.1'"));
        assertTrue(page.data.contains("userAgent: '" + provider.peerWebView.userAgent + "'"));
        // The page template's user-agent placeholder must have been replaced.
        assertFalse(page.data.contains("<peer5sdkUserAgent>"));
        assertTrue(shadowOf(webView).getJavascriptInterface("nativeProxy") instanceof ResponseBridge);

        assertFalse(PeerConfig.isDebugEnabled());
        // A request to this path gets "Acknowledged" and switches debug on, which the asserts on
        // either side check.
        assertEquals("Acknowledged",
                new String(get("http://127.0.0.1:" + localPort() + "/fdjklasfjdslfkj"), "UTF-8"));
        assertTrue(PeerConfig.isDebugEnabled());
    }

    @Test
    public void segmentIsAnsweredThroughThePage() throws Exception {
        Peer5Provider provider = startProvider("app-key");
        WebView webView = provider.peerWebView.webView;
        ResponseBridge page = (ResponseBridge) shadowOf(webView).getJavascriptInterface("nativeProxy");
        pageReady(provider);
        String local = localSegmentUrl();

        // With two segments bypassed, the first two plays come straight from the origin without
        // the page being asked.
        Peer5Sdk.bypassPeer5ForSegments(2);
        assertEquals("200 " + SEGMENT, play(local).get(20, TimeUnit.SECONDS));
        assertEquals("200 " + SEGMENT, play(local).get(20, TimeUnit.SECONDS));

        Future<String> segment = play(local);
        long id = awaitPageRequest(webView, segmentUrl());
        // content-length 17 matches the body: 16 ASCII characters plus é.
        page.sendHeaders(id, "{\"content-length\":\"17\"}");
        page.sendBody(id, "through the page\u00e9");
        assertEquals("200 through the page\u00e9", segment.get(20, TimeUnit.SECONDS));

        Future<String> missing = play(local.replace("seg.ts", "gone.ts"));
        // An error sent through the bridge reaches the player as that status code.
        page.sendError(awaitPageRequest(webView, segmentUrl().replace("seg.ts", "gone.ts")), 404,
                "Not Found");
        assertEquals("404", missing.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void trimMemoryFallsBackToDirectLoads() throws Exception {
        Peer5Provider provider = startProvider("app-key");
        WebView webView = provider.peerWebView.webView;
        pageReady(provider);
        Future<String> segment = play(localSegmentUrl());
        // The request is now waiting on the page and stays blocked until trimMemory.
        awaitPageRequest(webView, segmentUrl());

        // At TRIM_MEMORY_RUNNING_CRITICAL the WebView is destroyed and peerWebView is set to null.
        // The waiting request is then loaded directly from the origin, which gives the full
        // segment.
        provider.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);

        assertEquals("200 " + SEGMENT, segment.get(20, TimeUnit.SECONDS));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(provider.peerWebView);
    }

    @Test
    public void playerEventReachesThePage() throws Exception {
        Peer5Provider provider = startProvider("app-key");
        pageReady(provider);
        ContentValues event = new ContentValues();
        event.put("eventName", "play");
        event.put("value", "12.5");

        // Inserting eventName and value into the provider's content URI is how a player reports an
        // event.
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://" + AUTHORITY), event);
        // The page call is posted to the main looper, so it is evaluated only after idling.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("jsInterface.reportEvent(\"play\",\"12.5\");",
                shadowOf(provider.peerWebView.webView).getLastEvaluatedJavascript());
    }
}
