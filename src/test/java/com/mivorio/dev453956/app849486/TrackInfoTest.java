/*
 * Exercises StreamInfoTask against a local HTTP server, and SetRingtoneService against
 * Robolectric's content providers. Task results arrive through the Outcome listener, whose fields
 * stay null until the matching callback runs. finish polls the task and drains the main looper, so
 * outcomes are read only after their callbacks have been delivered. The ringtone test registers a
 * local broadcast receiver before running the service, then follows the new default notification
 * URI back to the copied bytes and their stored path.
 */
package com.mivorio.dev453956.app849486;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The track-info tasks and the ringtone service.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Collects what a task reports. */
    private static class Outcome implements LoadTask.LoadListener<ShoutcastMetadata> {
        ShoutcastMetadata result;
        CancellationReason reason;
        /**
         * Holds the error text or the cancel message, whichever callback ran last.
         */
        String message;

        @Override
        public void onLoadCompleted(ShoutcastMetadata result) {
            this.result = result;
        }

        @Override
        public void onLoadError(String message, Throwable throwable) {
            this.message = message;
        }

        @Override
        public void onLoadCanceled(CancellationReason reason, String message) {
            this.reason = reason;
            this.message = message;
        }
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls up to 1000 times at 10 ms each, about ten seconds, draining the main looper each
        // time so that posted completions are delivered; on timeout it returns quietly and the
        // asserts fail.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void streamInfoReadsTheServersStatisticsPage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The body is a comma list; the asserts below read 12 as current listeners, 1 as
            // status, 40 as peak, 100 as max, 9 as unique and 128 as bitrate, and the rest, comma
            // included, as the song title.
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String host = "http://127.0.0.1:" + server.getAddress().getPort();
            Outcome outcome = new Outcome();
            StreamInfoTask task = new StreamInfoTask(outcome);
            // The task gets the stream URL, yet only /7.html is served, so it must find the
            // statistics page on the same host.
            task.execute(host + "/stream");
            finish(task);
            ShoutcastMetadata info = outcome.result;
            assertEquals("Artist - Song, Live", info.getSongTitle());
            assertEquals(1, info.serverStatus);
            assertEquals(12, info.currentListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(40, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(128, info.bitrate);

            // A server without the page is given up with its stream URI, so it is not asked again.
            server.removeContext("/7.html");
            // With the context removed, the server answers 404 for the page.
            Outcome refused = new Outcome();
            task = new StreamInfoTask(refused);
            task.execute(host + "/live");
            finish(task);
            assertEquals(CancellationReason.INVALID_CONTENT, refused.reason);
            // The cancel message is the stream URI itself.
            assertEquals(host + "/live", refused.message);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ringtoneServiceCopiesTheFileAndMakesItTheDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the copy's bytes are compared with these, so the content need not be playable
        // audio.
        byte[] audio = "RIFF-audio-bytes".getBytes(StandardCharsets.US_ASCII);
        File source = new File(context.getCacheDir(), "bell.wav");
        Files.write(source.toPath(), audio);

        AudioItem item = new AudioItem();
        item.uri = source.getAbsolutePath();
        item.title = "Bell";
        item.type = AudioItem.ItemType.LOCAL_FILE;
        // TYPE_NOTIFICATION chooses which default is set and, by the last assertion, the folder
        // the copy goes to.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent broadcast) {
                broadcasts.add(broadcast.getAction());
            }
        }, filter);

        // onHandleIntent is called directly, so the copy runs on the test thread; idling then
        // delivers the local broadcast posted to the main looper.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the first broadcast is checked; it must be RINGTONE_SET, not ERROR.
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // The new default's stream must hold exactly the source bytes.
        try (InputStream copy = context.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(audio, copy.readAllBytes());
        }
        Cursor entry = context.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(entry.moveToFirst());
        // The DATA column holds the file path; its parent folder must have the
        // DIRECTORY_NOTIFICATIONS name.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, new File(entry.getString(0)).getParentFile().getName());
        entry.close();
    }
}
