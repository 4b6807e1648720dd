package com.belvotor.laguslanklengkap;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's stats from its server's Shoutcast-style status page: same host and port,
 * path /7.html. The page's body (possibly wrapped in html and body tags) is the comma-separated list
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 *
 * The listener gets onTrackLoaded with the stats. When the page can't be used it first gets
 * onTrackError(stream URL, code) and then onTrackLoaded(ShoutcastStats.empty()):
 * ERROR_UNREADABLE (-1) the page could not be fetched or read, ERROR_HTTP_STATUS (-2) the server
 * answered with another status than 200, ERROR_MALFORMED_HTML (-3) the body is not that list.
 */
class StreamInfoTask extends TrackInfoTask<String, ShoutcastStats> {
    interface TrackLoadListener {
        void onTrackLoaded(ShoutcastStats info);

        void onTrackError(String streamUrl, int errorCode);
    }

    static final int ERROR_UNREADABLE = -1;
    private static final int ERROR_HTTP_STATUS = -2;
    static final int ERROR_MALFORMED_HTML = -3;

    private static final int TIMEOUT_MILLISECS = 10000;

    private final TrackLoadListener listener;
    private String streamUrl;
    private int errorCode;

    StreamInfoTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStats doInBackground(String... urls) {
        this.streamUrl = (urls != null && urls.length > 0) ? urls[0] : null;
        String body;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(this.streamUrl);
            URL statsUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            connection = (HttpURLConnection)statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Shoutcast servers send the stream itself instead of 7.html to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            body = readBody(connection.getInputStream());
        } catch (IOException e) {
            this.errorCode = ERROR_UNREADABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        ShoutcastStats stats = parse(body);
        if (stats == null) {
            this.errorCode = ERROR_MALFORMED_HTML;
        }
        return stats;
    }

    @Override
    protected void onPostExecute(ShoutcastStats stats) {
        if (this.listener == null) {
            return;
        }
        if (stats == null) {
            this.listener.onTrackError(this.streamUrl, this.errorCode);
            stats = ShoutcastStats.empty();
        }
        this.listener.onTrackLoaded(stats);
    }

    /**
     * Returns null unless the text (tags dropped, entities decoded) is six whole numbers followed
     * by the song title, which may itself hold commas.
     */
    private static ShoutcastStats parse(String html) {
        String text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
