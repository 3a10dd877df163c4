/*
 * Tests the episode screen against AudioService and AudioCacheService from the AppHost, with a
 * local HTTP server serving the same fixed bytes at every path so downloads really happen. The
 * first test opens the screen from a list row and then plays, pauses and seeks. It then switches
 * the default play mode to DOWNLOAD and re-targets the screen through onNewIntent, where play
 * downloads first. The other tests install a playlist of their own through open: one checks the
 * options menu against cache status, the other checks which playback route play takes for each
 * kind of uri.
 */
package com.mivorio.dev453956.app849486;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * The episode screen: opened from a list row it shows, plays, pauses and seeks the
 * episode, and in the download play mode fetches it first; then the options menu by cache status
 * and the branches of playWith.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    /**
     * The server sends these 20000 bytes for every path, and the download check compares the
     * cached file with them byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted, so code that checks the storage state before caching
        // finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A provider gives every source the same 10 s, 100 ms info, which is needed because the
        // tests rewrite uris to server addresses unknown beforehand.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Port 0 lets the system pick a free port on the loopback address; base is built from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length equals the body, so the client reads exactly AUDIO.length bytes.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        host = new AppHost();
        player = host.service(AudioService.class.getName());
        cache = host.service(AudioCacheService.class.getName());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void episodeFromTheListPlaysPausesSeeksAndInDownloadModeDownloadsThenPlays() throws Exception {
        Podcast35608 list = Robolectric.buildActivity(Podcast35608.class).setup().get();
        host.runServices();
        Playlist episodes = Podcast35608_PlaylistManager.getCurrentPlaylist();
        // Points every episode at the local server so play and download requests are answered
        // there; the row 2 description is cleared to reach the no-description text.
        for (int i = 0; i < episodes.size(); i++) {
            episodes.getItem(i).uri = base + "/episode" + (i + 1) + ".wav";
        }
        episodes.getItem(2).description = null;

        ActivityController<Podcast35608_Episode> screen =
                Robolectric.buildActivity(Podcast35608_Episode.class, tapRow(list, 1)).setup();
        Podcast35608_Episode episode = screen.get();
        host.runServices();
        assertEquals(episodes.getItem(1).title, text(episode, R.id.title_text));
        // The track text shows the 1-based position over the total: row index 1 of three episodes
        // gives "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals(episodes.getItem(1).description, text(episode, R.id.description_text));

        click(episode, R.id.play);
        assertEquals(episodes.getItem(1).uri, player.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(episode.getString(CacheItem.CacheStatus.STREAMING.getTextId(episode)), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        click(episode, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        // While paused, the current-time label blinks; 600 ms into the pause it is in its hidden
        // phase.
        idle(600);
        assertEquals(View.INVISIBLE, episode.findViewById(R.id.time_current).getVisibility());

        SeekBar bar = episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, asking for a seek to
        // 4000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        idle(100);
        // The player is paused, so the position stays exactly at the seek target instead of moving
        // on.
        assertEquals(4000, player.getCurrentPosition());
        click(episode, R.id.play);
        assertEquals(episode.getString(CacheItem.CacheStatus.STREAMING.getTextId(episode)), text(episode, R.id.status_text));

        // Away to the preferences screen, where the download play mode is chosen, and back.
        screen.pause().stop();
        // The preference is written while the screen is stopped, and the restart and resume that
        // follow let the screen read it again.
        PreferenceManager.getDefaultSharedPreferences(episode).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen.restart().resume();
        host.runServices();

        // The third row (no description) comes to the same screen through onNewIntent.
        screen.newIntent(tapRow(list, 2));
        assertEquals(episode.getString(R.string.no_description), text(episode, R.id.description_text));
        click(episode, R.id.play);
        String uri = episodes.getItem(2).uri;
        // In DOWNLOAD mode, play first fetches the whole file into the cache, then the player
        // takes it from the cache instead of streaming.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertEquals(uri, player.getCurrentItem().uri);
        assertTrue(player.isPlayingFromCache());
        assertEquals(AudioService.PlayerState.Playing, player.getState());

        // Left while paused, the screen stops the blinking of its time.
        click(episode, R.id.pause);
        screen.pause().stop().destroy();
        // After the screen is destroyed while paused, the label stays visible across two 500 ms
        // steps, so the blinking has stopped.
        for (int i = 0; i < 2; i++) {
            idle(500);
            assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());
        }
    }

    @Test
    public void menuOffersDownloadWhileNotCachedCancelWhileDownloadingDeleteOnceCached() {
        // A remote uri not yet in the cache first offers only download; the later status changes
        // show cancel, then delete.
        String uri = base + "/web.wav";
        Podcast35608_Episode episode = open(new String[] {uri}, new String[] {"REMOTE_FILE"}).get();
        assertEquals("[true, false, false]", downloadEntries(episode));
        // Each status change is followed by downloadEntries, which rebuilds the menu, so the
        // visibilities reflect the new status.
        cache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals("[false, true, false]", downloadEntries(episode));
        cache.setItemHasFile(uri, true);
        cache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        assertEquals("[false, false, true]", downloadEntries(episode));
    }

    @Test
    public void playPlaysLocalAtOnceCachedFromTheCacheStreamsTheRestAndSkipsContentUris() throws Exception {
        String[] uris = {"/sdcard/local.wav", base + "/cached.wav", base + "/web.wav", "content://media/1"};
        ActivityController<Podcast35608_Episode> screen =
                open(uris, new String[] {"LOCAL_FILE", "REMOTE_FILE", "REMOTE_FILE", "CONTENT_URI"});
        // Puts a real file in the app's files directory and registers it as the cached copy of
        // uris[1], so only that item has a file.
        File file = new File(screen.get().getFilesDir(), "cached.wav");
        Files.write(file.toPath(), AUDIO);
        cache.cache.setPath(uris[1], file.getAbsolutePath());
        cache.setItemHasFile(uris[1], true);

        for (int i = 0; i < uris.length; i++) {
            screen.newIntent(new Intent().putExtra("TRACK_INDEX", i));
            click(screen.get(), R.id.play);
            // Index 3, the content uri, is skipped by play, so the web episode from index 2 keeps
            // playing; min(i, 2) gives 0, 1, 2, 2.
            int playing = Math.min(i, 2); // the content URI leaves the web episode playing
            // The now-playing text equals the uri, because open passes the uris array in every
            // text slot of the entries.
            assertEquals(uris[playing], player.getNowPlayingText());
            assertEquals(AudioService.PlayerState.Playing, player.getState());
            // Exactly one route holds for each item: local plays directly, cached plays from the
            // cache, web streams.
            assertEquals(playing == 1, player.isPlayingFromCache());
            assertEquals(playing == 2, player.isStreaming());
        }
    }

    /** Opens the episode screen on the first of these items, each titled by its uri. */
    private ActivityController<Podcast35608_Episode> open(String[] uris, String[] types) {
        // Replaces the current playlist, so each test gets only its own items, with no list
        // activity or shipped arrays involved.
        Podcast35608_PlaylistManager.setCurrentPlaylist(
                new Playlist.Builder("test", "Test").setEntries(uris, uris, uris, types).build());
        ActivityController<Podcast35608_Episode> screen = Robolectric.buildActivity(Podcast35608_Episode.class,
                new Intent().putExtra("TRACK_INDEX", 0)).setup();
        host.runServices();
        return screen;
    }

    /** Whether download, cancel download and delete show when the user opens the menu. */
    private static String downloadEntries(Podcast35608_Episode episode) {
        // Invalidating and then idling 100 ms lets the menu be rebuilt from the current cache
        // status before the toolbar's items are read.
        episode.supportInvalidateOptionsMenu();
        idle(100);
        Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        return Arrays.toString(new boolean[] {menu.findItem(R.id.download).isVisible(),
                menu.findItem(R.id.cancel_download).isVisible(), menu.findItem(R.id.delete).isVisible()});
    }

    /**
     * Lays the list out as in the other tests, so the row's view holder exists, taps it, and hands
     * back the activity intent that the tap started.
     */
    private static Intent tapRow(Podcast35608 list, int row) {
        View screen = list.getWindow().getDecorView();
        int exactly = View.MeasureSpec.EXACTLY;
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, exactly), View.MeasureSpec.makeMeasureSpec(1280, exactly));
        screen.layout(0, 0, 720, 1280);
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    private void click(Podcast35608_Episode episode, int id) {
        episode.findViewById(id).performClick();
        host.runServices();
        idle(200);
    }

    private static String text(Podcast35608_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock, running delayed posts such as the label blink and the
     * shadow players' events.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
