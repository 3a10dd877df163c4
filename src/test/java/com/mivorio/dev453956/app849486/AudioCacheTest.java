/*
 * Drives the real screen and services under Robolectric against a local HTTP server started for
 * each test. Results are checked on disk, in the cache service's state and in broadcasts. Each
 * test starts and ends with fresh process-wide state, so maps and receivers never pass from one
 * test to another. The list tests go through AppHost and the context menu. The others call
 * AudioCacheService, FileDownloader and AudioCacheMap directly, polling with waitFor where work
 * finishes on other threads.
 */
package com.mivorio.dev453956.app849486;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads and the audio cache: an episode downloaded from the list's context menu lands in the
 * cache folder, its row shows Downloaded, and delete removes it again; then the cache file's
 * round trip, the refusal of pages and missing files, cancel, and the merge of the screen's old
 * cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * 20,000 zero bytes, the body of every ordinary audio path.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * 8 << 20 = 8,388,608 bytes, sent in 128 chunks of 64 KiB with a 10 ms pause after each, so
     * the transfer lasts over a second and a cancel lands part-way through.
     */
    private static final int SLOW_SIZE = 8 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * -1 until the server stops sending the slow file early, then the number of bytes it had sent
     * by that point.
     */
    private final AtomicLong slowSent = new AtomicLong(-1);
    private HttpServer server;
    private String base;

    /**
     * The cache maps and LocalBroadcastManager are process-wide; dropping them keeps receivers and
     * maps of other tests' services out of each test, and this test's out of the others.
     */
    private static void freshProcessState() throws ReflectiveOperationException {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast35608_cache.dat", null);
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void startServer() throws Exception {
        freshProcessState();
        // Port 0 lets the system pick a free port on the loopback interface; the actual port is
        // read back when base is set.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are labelled text/html, everything else audio/wav.
            String type = path.endsWith(".html") ? "text/html" : "audio/wav";
            boolean found = path.startsWith("/episode") || path.startsWith("/show/") || path.equals("/page.html") || path.equals("/slow.wav");
            exchange.getResponseHeaders().set("Content-Type", found ? type : "text/plain");
            // The length header is exact for each 200 answer. For 404 it is 0, which this server
            // sends as an empty chunked body.
            exchange.sendResponseHeaders(found ? 200 : 404, path.equals("/slow.wav") ? SLOW_SIZE : found ? AUDIO.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.wav")) {
                    long sent = 0;
                    try {
                        // Writing to a client that has closed its end throws, and the catch
                        // records how far the server got.
                        for (; sent < SLOW_SIZE; sent += 65536) {
                            out.write(new byte[65536]);
                            Thread.sleep(10);
                        }
                    } catch (IOException | InterruptedException e) {
                        slowSent.set(sent);
                    }
                } else if (path.startsWith("/show/")) {
                    // charAt(6) is the show digit: "/show/2/audio.wav" sends bytes that all equal
                    // '2'.
                    out.write(showAudio(path.charAt(6)));
                } else if (found) {
                    out.write(AUDIO);
                }
            } catch (IOException e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() throws Exception {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
        freshProcessState();
    }

    @Test
    public void episodeDownloadedFromTheListMenuLandsInTheCacheFolder() throws Exception {
        AppHost host = new AppHost();
        // setup() takes the activity through create, start and resume.
        Podcast35608 activity = Robolectric.buildActivity(Podcast35608.class).setup().get();
        // Runs what the screen started, so the services are in place before the list is used.
        host.runServices();
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((EpisodeAdapter) list.getAdapter()).playlist.getItem(0).uri = base + "/episode1.wav";

        // Measure and layout are needed before rows exist as children of the RecyclerView.
        layout(activity);
        pickFromRowMenu(list, 0, 12);
        // Runs the service intents the menu pick started.
        host.runServices();

        // AudioCacheMap(null).createPath gives the path the cache uses for that URI, so the file
        // is found without asking the service.
        File file = new File(new AudioCacheMap(null).createPath(base + "/episode1.wav"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        layout(activity);
        TextView status = list.getChildAt(0).findViewById(R.id.episode_item_status);
        assertEquals("Downloaded", status.getText().toString());
        // Asked again, the file is reported at once and the download notification stays gone.
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        assertTrue(cache.downloadFile(base + "/episode1.wav", false));
        assertTrue(shadowOf(cache).isForegroundStopped());

        pickFromRowMenu(list, 0, 19);
        host.runServices();
        // The file is gone only some time after runServices returns, so the test polls.
        waitFor(() -> !file.exists());
        layout(activity);
        status = list.getChildAt(0).findViewById(R.id.episode_item_status);
        // Only the Downloaded label is ruled out; the text shown after deletion is not pinned
        // down.
        assertFalse("Downloaded".equals(status.getText().toString()));
    }

    @Test
    public void episodesWhoseAddressesEndInTheSameNameKeepTheirOwnFiles() throws Exception {
        AppHost host = new AppHost();
        Podcast35608 activity = Robolectric.buildActivity(Podcast35608.class).setup().get();
        host.runServices();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Two addresses with the same last segment and different bodies, to show the cache path
        // depends on more than the file name.
        String[] uris = { base + "/show/1/audio.wav", base + "/show/2/audio.wav" };
        for (int row = 0; row < 2; row++) {
            ((EpisodeAdapter) list.getAdapter()).playlist.getItem(row).uri = uris[row];
            layout(activity);
            pickFromRowMenu(list, row, 12);
            host.runServices();
        }

        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        // getFilePath is the service's own answer for where each file lies.
        File first = new File(cache.getFilePath(uris[0]));
        assertArrayEquals(showAudio('1'), Files.readAllBytes(first.toPath()));
        assertArrayEquals(showAudio('2'), Files.readAllBytes(new File(cache.getFilePath(uris[1])).toPath()));

        layout(activity);
        // Removing row 1's file must leave row 0's file and cache entry untouched.
        pickFromRowMenu(list, 1, 19);
        host.runServices();
        waitFor(() -> !cache.isFileCached(uris[1]));
        assertArrayEquals(showAudio('1'), Files.readAllBytes(first.toPath()));
        assertTrue(cache.isFileCached(uris[0]));
    }

    /** The audio the server sends for /show/N/audio.wav: each show its own bytes. */
    private static byte[] showAudio(char show) {
        byte[] audio = new byte[AUDIO.length];
        // Each byte is the char's code, e.g. '1' gives 49.
        java.util.Arrays.fill(audio, (byte) show);
        return audio;
    }

    /** Long-presses a row and picks the entry of the given context-menu group. */
    private static void pickFromRowMenu(RecyclerView list, int row, int group) {
        // The long press opens the row's context menu, which the code then reads back as the
        // latest AlertDialog.
        list.getChildAt(row).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Every entry of the group is clicked, matched on group id rather than position; when none
        // matches, nothing is clicked.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == group) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            }
        }
    }

    @Test
    public void cacheFileKeepsFileStatusAndPositionAcrossServiceRuns() {
        AppHost host = new AppHost();
        AudioCacheService service = host.service(AudioCacheService.class.getName());
        service.setCacheFile("audio_cache.dat");
        host.runServices();
        // The cache map is written directly to give u1 a path.
        service.cache.setPath("u1", "/sdcard/Podcasts/u1.mp3");
        service.setItemHasFile("u1", true);
        service.setItemProgress("u1", 4321, CacheItem.CacheStatus.DOWNLOADED);
        // onDestroy, with the intents it starts run next, must leave everything in
        // audio_cache.dat, because the map in memory is dropped below.
        service.onDestroy();
        host.runServices();

        // A new process: nothing is left in memory, the map comes from the file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Built without AppHost, so this is a new, unbound instance.
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        // The player can record a status before a screen picks the file; it is kept.
        again.setItemStatus("u2", CacheItem.CacheStatus.PAUSED);
        again.setCacheFile("audio_cache.dat");
        host.runServices();
        assertEquals(CacheItem.CacheStatus.PAUSED, again.getItemStatus("u2"));
        // Status, path, file flag and position of u1 all came back from the file.
        CacheItem item = again.getCacheItem("u1");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals("/sdcard/Podcasts/u1.mp3", item.path);
        assertTrue(item.hasFile);
        assertEquals(4321, again.getSavedPosition("u1"));
    }

    @Test
    public void pageOrMissingFileEndsInAnErrorWithoutAFile() {
        AppHost host = new AppHost();
        AudioCacheService service = host.service(AudioCacheService.class.getName());
        // Collects the message extra of every error broadcast.
        List<String> errors = collect(AudioCacheService.BROADCAST_ERROR, AudioCacheService.EXTRA_ERROR_MESSAGE);
        // An HTML page served with status 200 and a 404 must each be refused.
        for (String uri : new String[] {base + "/page.html", base + "/gone.wav"}) {
            // downloadFile accepts the request; the failure shows only once the services run.
            assertTrue(service.downloadFile(uri, false));
            host.runServices();
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItemStatus(uri));
            // getFilePath still gives a path, but no file may be there.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // One error per URI, each with a message.
        assertEquals(2, errors.size());
        assertFalse(errors.contains(null));
    }

    @Test
    public void cancelStopsTheTransferAndKeepsNoFile() throws Exception {
        // No AppHost here: the downloader is driven by hand, so each of its start commands can be
        // timed.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/slow.wav";
        service.downloadFile(uri, false);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // The first started intent is the download request, delivered with startId 1.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // The download runs off the main thread; waiting for DOWNLOADING makes sure the transfer
        // has begun before the cancel.
        waitFor(() -> service.getItemStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);

        // cancelDownload starts another intent for the downloader, read back on the next line.
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        // Delivered with startId 2.
        downloader.withIntent(cancel).startCommand(0, 2);
        // The downloader stopped itself; the system destroys it.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // destroy stands in for the system ending the service after stopSelf.
        downloader.destroy();

        // The server saw the connection close, and it had stopped sending before all 8 MiB went
        // out.
        waitFor(() -> slowSent.get() >= 0);
        assertTrue(slowSent.get() < SLOW_SIZE);
        // The partial file is removed later, hence the poll.
        waitFor(() -> !new File(service.getFilePath(uri)).exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItemStatus(uri));
        // The cancel also waits in the worker's queue; reached there, it reports no error.
        downloader.get().onHandleIntent(cancel);
        // Runs anything that call posted before the status is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItemStatus(uri));
    }

    @Test
    public void mergeKeepsTheEntriesOfBothFilesAndDeletesTheOldOne() throws Exception {
        // Two map files are written before any service exists. The shared file holds one
        // downloaded entry; the old one holds a paused entry at position 99.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setStatus("shared", CacheItem.CacheStatus.DOWNLOADED);
        shared.save(app, "audio_cache.dat");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setItemProgress("old", 99, CacheItem.CacheStatus.PAUSED);
        old.save(app, "Podcast35608_cache.dat");

        AppHost host = new AppHost();
        AudioCacheService service = host.service(AudioCacheService.class.getName());
        service.setCacheFile("audio_cache.dat");
        // The old file's entries are merged into the open map, and the old file is deleted.
        service.mergeAndDelete("Podcast35608_cache.dat");
        host.runServices();

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItemStatus("shared"));
        assertEquals(CacheItem.CacheStatus.PAUSED, service.getItemStatus("old"));
        assertEquals(99, service.getSavedPosition("old"));
        // The deletion finishes later, so it is polled.
        waitFor(() -> !app.getFileStreamPath("Podcast35608_cache.dat").exists());
    }

    private List<String> collect(String action, final String extra) {
        // Filled on the main thread as LocalBroadcastManager delivers, which happens when the main
        // looper idles.
        final List<String> values = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // Only broadcasts that carry the DEFAULT category match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the manager made fresh in startServer and never unregistered;
        // freshProcessState after the test drops it along with the manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.add(intent.getStringExtra(extra));
            }
        }, filter);
        return values;
    }

    /**
     * A plain functional interface, so the tests can pass lambdas.
     */
    private interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void waitFor(Condition condition) throws InterruptedException {
        // 1000 rounds of 10 ms bound the wait. Each round idles the main looper so results posted
        // from worker threads are delivered.
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails the test here.
        assertTrue(condition.holds());
    }

    private static void layout(Podcast35608 activity) {
        // Idling first applies pending adapter and view updates.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // A fixed 720 × 1280 measure and layout gives the RecyclerView room to lay out its first
        // rows.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
    }
}
