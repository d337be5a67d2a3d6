/*
 * Plays a stream from start to finish through the SDK as a host app would, printing each step
 * instead of asserting. It starts the provider with a key, sets a user agent and waits for the
 * local port. Then it fetches the master playlist, each variant it lists and each variant's
 * segments, all through the local server. Finally it inserts one player event.
 */
package com.soltetia.sdk;

import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An example host app, run by the README's start command: Android starts the SDK with the app's
 * key, then the app plays a stream (-Dstream, by default the stubs/ origin's master playlist)
 * through the SDK's local server as a player would, and reports one player event.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void play() throws Exception {
        String stream = System.getProperty("stream", "http://127.0.0.1:8700/master.m3u8");
        Peer5ProviderTest.startProvider("example-api-key");

        Peer5Sdk.setUserAgent("PlayerExample/1.0");
        Peer5ProviderTest.localPort();
        // Returns a local-server URL only when stream looks like a manifest, otherwise the same
        // URL.
        String local = Peer5Sdk.getPeer5StreamUrl(stream);
        System.out.println("Stream " + stream + " plays from " + local);

        String playlist = new String(Peer5ProviderTest.get(local), "UTF-8");
        System.out.println(playlist);
        // Rewritten playlists use CRLF endings, so splitting on "\r\n" gives one entry per line.
        for (String line : playlist.split("\r\n")) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Only lines that name a manifest are followed. Any other URI in the master is
            // skipped.
            if (ManifestRewriter.isManifest(line)) {
                String variant = new String(Peer5ProviderTest.get(line), "UTF-8");
                System.out.println(variant);
                for (String segment : variant.split("\r\n")) {
                    if (!segment.isEmpty() && !segment.startsWith("#")) {
                        // get asserts a 200, so a segment that fails to load stops the example.
                        System.out.println(segment + ": " + Peer5ProviderTest.get(segment).length + " bytes");
                    }
                }
            }
        }

        ContentValues event = new ContentValues();
        event.put("eventName", "play");
        event.put("value", "0");
        // Reports "play" with value "0" through the same content URI that Peer5ProviderTest uses.
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://" + Peer5ProviderTest.AUTHORITY), event);
        System.out.println("Player event play inserted at content://" + Peer5ProviderTest.AUTHORITY);
    }
}
