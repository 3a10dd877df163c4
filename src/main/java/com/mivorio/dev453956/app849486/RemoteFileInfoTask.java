/*
 * Opens an HTTP connection to the file and refuses an HTML answer. Otherwise it hands the body
 * stream to AssetInfoTask.titleMetadata, so remote files and assets get their title the same way.
 * The stream and the connection are closed whatever happens.
 */
package com.mivorio.dev453956.app849486;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the title of an audio file on the web from its tags, as AssetInfoTask does for assets.
 * A server answering with an HTML page instead of the file is given up with
 * CancellationReason.INVALID_CONTENT and the file URI as message.
 */
public class RemoteFileInfoTask extends LoadTask<String, ShoutcastMetadata> {
    /**
     * Used for both connecting and each read, so a stalled server ends the load after 15 s of
     * silence.
     */
    private static final int TIMEOUT_MS = 15000;

    public RemoteFileInfoTask(LoadTask.LoadListener<ShoutcastMetadata> listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata load(String uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // getContentType connects and reads the response headers, so this check downloads no
            // body; a missing header lets the body through.
            String contentType = connection.getContentType();
            // Lower-cased so that "Text/HTML; charset=utf-8" is caught too.
            if (contentType != null && contentType.toLowerCase().startsWith("text/html")) {
                cancelLoad(CancellationReason.INVALID_CONTENT, uri);
                return null;
            }
            // An HTTP error status makes getInputStream throw, which ends in onLoadError.
            InputStream in = connection.getInputStream();
            try {
                return AssetInfoTask.titleMetadata(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
