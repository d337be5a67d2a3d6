package com.soltetia.sdk;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Used to rewrite HLS / DASH master / variant playlists (aka manifests, master playlists)
 */
final class ManifestRewriter {


    /**
     * Only the first five rewritten playlists are logged, each cut to 1000 characters. The
     * post-decrement lets the counter go negative afterwards.
     */
    static int digestLogBudget = 5;
    /**
     * Number of playlists still allowed to keep some segment urls remote; see rewriteLines. At 0,
     * every changed line is routed to the local server.
     */
    static int rewriteBudget = 0;

    /**
     * Re-Writes HLS / DASH Playlists, replaces segment and variant urls with
     * HTTP URLs, which point to the Peer5 internal server
     */
    static byte[] rewritePlaylist(String playlistUrl, byte[] playlistBytes) {

        // ".mpd" anywhere in the url, the query included, selects the DASH path.
        if (playlistUrl.contains(".mpd") ) {
            return rewriteDash(playlistUrl, playlistBytes);
        }

        String playlist = IoUtils.bytesToString(playlistBytes);
        // split drops trailing empty strings, so a final newline is restored below. Output always
        // uses CRLF: "a\nb\n" splits into [a, b] and returns as "a\r\nb\r\n" after rewriting.
        String[] lines = playlist.split("\\r?\\n");
        lines = rewriteLines(playlistUrl, lines);
        String newPlaylist = TextUtils.join("\r\n", lines);
        if (playlist.endsWith("\n")) newPlaylist += "\r\n";
        if (digestLogBudget-- > 0)
            SentryLogger.logDebug("Digested Playlist:\n" + newPlaylist.substring(0, Math.min(newPlaylist.length(), 1000))
                    + "\n-----------------\n\n");
        return IoUtils.stringToBytes(newPlaylist);
    }

    private static byte[] rewriteDash(String fileLocation, byte[] playlistBytes) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // External entities are turned off where the parser allows it, so the manifest
                // cannot pull in other files.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // Not every parser supports these features
            }
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(playlistBytes)));
            NodeList baseUrls = doc.getElementsByTagName("BaseURL");

            if (baseUrls.getLength() > 1) {
                // Manifests with several BaseURL elements are left untouched
                return playlistBytes;
            }

            // Take only the first or create one if there isn't
            Node baseUrl;
            if (baseUrls.getLength() == 1) {
                baseUrl = baseUrls.item(0);
            } else {
                // With no BaseURL, one is added to the first Period. A manifest without a Period
                // fails here and is returned unchanged.
                baseUrl = doc.createElement("BaseURL");
                baseUrl.setTextContent("");
                Node period = doc.getElementsByTagName("Period").item(0);
                period.appendChild(baseUrl);
            }
            
            String baseUrlText = baseUrl.getTextContent();
            // An empty BaseURL resolves to the manifest's own directory.
            URL oldBaseUrl = resolveUrl(fileLocation, baseUrlText);
            String newBaseUrl = IoUtils.createLocalUrl(oldBaseUrl.toString());
            baseUrl.setTextContent(newBaseUrl);


            String docString = documentToString(doc);

            if (docString != null && digestLogBudget-- > 0) {
                SentryLogger.logDebug("Digested Playlist:\n" + docString.substring(0, Math.min(docString.length(), 1000))
                        + "\n-----------------\n\n");
            }

            // A null from documentToString fails here, and the original bytes are returned.
            return IoUtils.stringToBytes(docString);

        } catch (Exception e) {
            SentryLogger.logWarning("Invalid DASH manifest detected at " + fileLocation);
            return playlistBytes;
        }
    }

    /**
     * Rewrites each untagged, non-empty line to the local server. While budgetLeft lasts, changed
     * lines that are not manifests are only made absolute. Example: rewriteBudget 2 and three
     * segment lines give two absolute remote urls and one local url, and rewriteBudget drops to 1.
     */
    private static String[] rewriteLines(String baseUrl, String[] lines) {
        int budgetLeft = rewriteBudget;
        for (int i = 0; i < lines.length; i++) {
            String newLine = rewriteUrl(baseUrl, lines[i]);
            boolean didChange = !newLine.equals(lines[i]);

            // While the budget lasts, non-manifest urls are only resolved, not routed to the local server
            boolean keepRemote = budgetLeft > 0 && didChange;
            if (keepRemote && !isManifest(newLine)) {
                budgetLeft--;

                try {
                    lines[i] = resolveUrl(baseUrl, lines[i]).toString();
                } catch (MalformedURLException ignored) {

                }
            } else {
                lines[i] = newLine;
            }
        }

        if (budgetLeft != rewriteBudget) {
            // Spent once per playlist that used the budget, however many lines it kept remote.
            rewriteBudget -= 1;
        }

        return lines;
    }

    static boolean isManifest(String url) {
        return url.contains(".m3u8") || url.contains(".mpd");
    }

    private static String rewriteUrl(String fileLocation, String urlString) {
        // Tag lines stay as they are, including any URI inside them.
        boolean isTag = urlString.startsWith("#");
        if (isTag) return urlString;

        boolean isEmpty = urlString.isEmpty();
        if (isEmpty) return urlString;

        try {
            URL oldUrl = resolveUrl(fileLocation, urlString);
            return IoUtils.createLocalUrl(oldUrl.toString());
        } catch (MalformedURLException e) {
            SentryLogger.reportException(e);
            return urlString;
        }
    }

    /**
     * Convert xml Document to String
     *
     * @param doc XML document
     */
    private static String documentToString(Document doc) {

        try {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();

            StreamResult result = new StreamResult(writer);

            TransformerFactory tf = TransformerFactory.newInstance();

            Transformer transformer =  tf.newTransformer();

            transformer.transform(domSource, result);

            return writer.toString();

        } catch (TransformerException ex) {
            ex.printStackTrace();
        }
        return null;
    }


    @NonNull
    private static URL resolveUrl(String baseUrl, String urlString) throws MalformedURLException {
        // Any url starting with http, https included, is taken as absolute.
        boolean isAbsolute = urlString.startsWith("http");

        if (isAbsolute) {
            return new URL(urlString);
        } else {
            // Remove the last element after the last slash
            baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1);

            URL base = new URL(baseUrl);
            return new URL(base, urlString);
        }
    }

    
}
