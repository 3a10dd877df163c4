/*
 * Covers the download path. openConnection builds a configured HttpURLConnection,
 * hasUnacceptableContentType lets the caller check the response type, and downloadToFile streams
 * the body to disk while reporting progress. Once downloadToFile has the connection it always
 * disconnects it, and it deletes the partial file whenever the copy does not finish.
 */
package com.mivorio.dev453956.app849486;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader: open a connection, check its content type, and write its body
 * to a file.
 */
public class HttpUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Reports the progress of downloadToFile and answers whether the transfer was cancelled.
     */
    public interface DownloadListener {
        /** Number of bytes between two onProgress calls. */
        int getProgressInterval();

        /** Told the body length before the transfer, or -1 when the server did not send one. */
        void setTotalBytes(long totalBytes);

        /**
         * Called every getProgressInterval() bytes with the bytes written so far. Returning true
         * means cancelled: the transfer stops and the partial file is removed.
         */
        boolean onProgress(long downloadedBytes);
    }

    /**
     * Opens an HTTP connection to url with the given Accept header (none when null), the further
     * request headers (none when null) and the connect and read timeouts in ms. Returns null
     * when the url does not lead to an HTTP connection.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader,
                                                   Map<String, String> requestHeaders,
                                                   int connectTimeoutMs, int readTimeoutMs)
            throws IOException {
        // A malformed url throws MalformedURLException, an IOException, while a file: or other
        // non-HTTP url returns null. https connections are HttpURLConnection subclasses and pass.
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // An empty Accept header is skipped rather than sent blank.
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (requestHeaders != null) {
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                // Applied after Accept, so an "Accept" entry in requestHeaders replaces
                // acceptHeader.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * True when the response's content type (without its parameters, case ignored) is one of
     * mimeTypes. A response without a content type is not refused.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
                                                     Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null || mimeTypes == null) {
            return false;
        }
        // "text/html; charset=UTF-8" becomes "text/html" before the comparison.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            // Both sides are trimmed and lower-cased, so "Text/HTML " matches "text/html"; null
            // entries are skipped.
            if (mimeType != null && contentType.equals(mimeType.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. The listener hears the total length first and then the
     * progress every getProgressInterval() bytes; when it answers cancelled the transfer stops.
     * A cancelled or failed transfer leaves no file behind. An error status of the server throws,
     * before the file is created.
     */
    public static void downloadToFile(HttpURLConnection connection, File file,
                                      DownloadListener listener) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            in = new BufferedInputStream(connection.getInputStream());
            // Absent for chunked or unknown-length bodies; that and an unparsable value both give
            // -1.
            String length = connection.getHeaderField("Content-Length");
            long totalBytes = -1;
            if (length != null) {
                try {
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    totalBytes = -1;
                }
            }
            // Stays 0 without a listener, where it is never used.
            int interval = 0;
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
                interval = listener.getProgressInterval();
            }

            out = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            long downloaded = 0;
            // Example with an interval of 65536: the first report comes once 65536 bytes are
            // written, say at 65600, and the next is due at 131136. With an interval of 0 every
            // read is reported.
            long nextReport = interval;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                downloaded += count;
                if (listener != null && downloaded >= nextReport) {
                    if (listener.onProgress(downloaded)) {
                        // Returning here leaves complete false, so the finally block deletes the
                        // partial file.
                        return;
                    }
                    nextReport = downloaded + interval;
                }
            }
            out.flush();
            // Set only after the last write and the flush, so any exception above counts as
            // incomplete.
            complete = true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close may mean the data did not all reach the file, so it is
                    // treated as incomplete and removed.
                    complete = false;
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing more to read.
                }
            }
            // The connection is released on every outcome: success, cancel or exception.
            connection.disconnect();
            // Only a file this call opened is deleted. When getInputStream or the FileOutputStream
            // constructor threw, out is null and any file already at that path is left alone.
            if (!complete && out != null) {
                file.delete();
            }
        }
    }
}
