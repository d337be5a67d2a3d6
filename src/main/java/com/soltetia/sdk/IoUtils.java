package com.soltetia.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

final class IoUtils {

    static String createLocalUrl(String url) {
        try {
            
            // -1 means the local server port is not set yet, and the url is returned unchanged.
            if ( PeerConfig.getLocalPort() == -1) {
                SentryLogger.reportException(new IllegalStateException("createLocalUrl called too early and it's not ready yet"));
                return url;
            }

            // Parsing only validates the input; a malformed url goes to the catch, and the
            // original string is returned.
            new URL(url);

            // The scheme becomes the first path segment of the local url
            String schemeFixedUrl = url.replace("https://", "https/");
            schemeFixedUrl = schemeFixedUrl.replace("http://", "http/");

            String localUrl = "http://127.0.0.1:" + PeerConfig.getLocalPort() + "/"  + schemeFixedUrl;
            return new URL(localUrl).toString();

        } catch (Exception e) {
            SentryLogger.reportException(e);
            return url;
        }
    }

    /**
     * Copy bytes from an InputStream to an OutputStream.
     */
    static long copy(InputStream input, OutputStream output) throws IOException {
        // Both streams are closed in finally, even when a read or write throws, so callers cannot
        // reuse them afterwards; the return value is the total number of bytes copied.
        try {
            byte[] buffer = new byte[4096];
            long count = 0;
            int n = 0;

            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
                count += n;
            }
            output.flush();
            return count;
        } finally {
            input.close();
            output.close();
        }
    }

    static String bytesToString(byte[] bytes)  {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every runtime to support UTF-8, so this wrapper only keeps the checked
            // exception out of callers' signatures.
            throw new RuntimeException(e);
        }
    }

    static byte[] stringToBytes(String string) {
        try {
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
