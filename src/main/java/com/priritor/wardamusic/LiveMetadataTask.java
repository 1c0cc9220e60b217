package com.priritor.wardamusic;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page, /7.html on the stream's host and port, and
 * parses it. Any failure to get or parse the page is an error.
 */
class LiveMetadataTask extends TrackInfoTask<String> {

    /** Shoutcast servers serve /7.html only to browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    private static final int TIMEOUT_MS = 15000;

    LiveMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    ShoutcastInfo fetch(String uri) throws Exception {
        final URL stream = new URL(uri);
        final URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the page's one line, tags stripped: current listeners, stream status, peak listeners,
     * max listeners, unique listeners, bitrate, song title (everything after the sixth comma).
     * Example: "<html><body>12,1,40,100,10,128,Artist - Song, Live</body></html>".
     */
    static ShoutcastInfo parse(String html) {
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a Shoutcast status line: " + html);
        }
        final ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6];
        return info;
    }
}
