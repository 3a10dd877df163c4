/*
 * Turns a stream URI into a request for /7.html on the same host and port. It strips the tags from
 * the answer and maps the seven comma-separated fields onto ShoutcastMetadata. An answer that does
 * not fit is cancelled rather than thrown: a wrong status, too few fields or a field that is not a
 * number. Connection and read failures throw out of load.
 */
package com.mivorio.dev453956.app849486;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the listener statistics of a live stream's server. The stream URI names the server; its
 * SHOUTcast statistics page /7.html holds one line
 * "current,status,peak,max,unique,bitrate,song title" inside the HTML body. A server without
 * such a page (another status code or other content) is given up with
 * CancellationReason.INVALID_CONTENT and the stream URI as message, so it is not asked again.
 */
public class StreamInfoTask extends LoadTask<String, ShoutcastMetadata> {
    private static final int TIMEOUT_MS = 15000;
    /**
     * The statistics line is short; a longer answer is not a statistics page anyway.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public StreamInfoTask(LoadTask.LoadListener<ShoutcastMetadata> listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata load(String uri) throws Exception {
        URL stream = new URL(uri);
        URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

        HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // SHOUTcast servers hand the statistics page only to browser user agents.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // getResponseCode sends the request; any status other than 200 is treated like a
            // missing page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                cancelLoad(CancellationReason.INVALID_CONTENT, uri);
                return null;
            }
            // Removing every <...> leaves the body text:
            // "<html><body>12,1,30,100,25,128,Song</body></html>" gives "12,1,30,100,25,128,Song".
            String text = readPage(connection.getInputStream()).replaceAll("<[^>]*>", "").trim();
            // The limit of 7 keeps commas in the title: "...,128,Song, Part 2" leaves "Song, Part
            // 2" as the last field.
            String[] values = text.split(",", 7);
            if (values.length < 7) {
                cancelLoad(CancellationReason.INVALID_CONTENT, uri);
                return null;
            }
            try {
                // The page order is current, status, peak, max, unique, bitrate, title. The
                // constructor takes title, status, current, unique, peak, max, bitrate, hence the
                // shuffled indexes.
                return new ShoutcastMetadata(values[6].trim(),
                        Integer.parseInt(values[1].trim()),
                        Integer.parseInt(values[0].trim()),
                        Integer.parseInt(values[4].trim()),
                        Integer.parseInt(values[2].trim()),
                        Integer.parseInt(values[3].trim()),
                        Integer.parseInt(values[5].trim()));
            } catch (NumberFormatException ex) {
                cancelLoad(CancellationReason.INVALID_CONTENT, uri);
                return null;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Decodes the page as UTF-8 and always closes the stream. The size check runs before each
     * read, so one buffer can go past the cap: at most 16384 + 4095 bytes.
     */
    private static String readPage(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
