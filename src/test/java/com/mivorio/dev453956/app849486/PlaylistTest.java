/*
 * Tests Playlist, its PlaylistLoader file format, and how Podcast35608_PlaylistManager handles
 * save, load, expand and cancel intents. The manager is driven by calling onHandleIntent on a
 * Robolectric-built service, and its result is read back with getStatus. The playlist it works on
 * is static state that setCurrentPlaylist sets and clears, so each test sets it before a save or
 * an expand. twoEpisodes fills in the public fields of a playlist and of one item so that the
 * reflective comparison in the round-trip test covers them all.
 */
package com.mivorio.dev453956.app849486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.List;

/**
 * The rules the episode list rests on: the playlist file's round trip, its maximum age, a missing
 * versus a damaged file, and setEntries with arrays of unequal length.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every manager intent names this file, so a save and a later load in the same test use the
     * same app-private file.
     */
    private static final String FILE = "Podcast35608_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist twoEpisodes() {
        Playlist playlist = new Playlist.Builder("com.example.Podcast1", "Podcast1").setEntries(
                new String[] {"http://localhost/1.mp3", "a.mp3"}, new String[] {"One", "Two"},
                new String[] {"First", "Second"}, new String[] {"REMOTE_FILE", "ASSET"}).build();
        // Each field below gets a distinct value so that assertSameFields can tell whether the
        // file carried it.
        playlist.source = Playlist.PlaylistSource.MANUAL;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.lastAdvance = Playlist.AdvanceReason.MANUAL;
        playlist.episodeClassName = "com.example.Episode";
        playlist.folder = "Podcast1";
        playlist.fileName = "Podcast1/list";
        playlist.author = "Ann";
        playlist.description = "About";
        playlist.artwork = "art.png";
        // getItem(1) is the second entry, the ASSET one; its extra fields show that item metadata
        // survives, and setCurrentIndex(1) shows that the position does.
        AudioItem item = playlist.getItem(1);
        item.artist = "Bo";
        item.album = "Live";
        item.date = "Mon, 01 Jan 2024 10:00:00 GMT";
        item.duration = 61;
        playlist.setCurrentIndex(1);
        return playlist;
    }

    /** Runs one intent through the playlist manager and returns the status it leaves. */
    private PlaylistStatus run(String action, long maxAge) {
        // The manager class is named explicitly and the intent carries the file name; a negative
        // maxAge leaves out EXTRA_MAX_AGE_MILLISECS so the manager's default limit applies.
        Intent intent = new Intent(action, null, app, Podcast35608_PlaylistManager.class)
                .putExtra(Podcast35608_PlaylistManager.EXTRA_FILENAME, FILE);
        if (maxAge >= 0) {
            intent.putExtra(Podcast35608_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        }
        // onHandleIntent is called directly, so the work runs on the test thread before getStatus
        // is read.
        Robolectric.buildService(Podcast35608_PlaylistManager.class).create().get().onHandleIntent(intent);
        return Podcast35608_PlaylistManager.getStatus(app);
    }

    @Test
    public void fileReadsBackEverythingWritten() throws Exception {
        Playlist saved = twoEpisodes();
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            writer.write(out);
        }

        // An empty loader fills itself from the file, and the Playlist constructor turns it back
        // into a playlist.
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(app, FILE);
        Playlist loaded = new Playlist(reader, app);

        // The reader must return the writer's exact stamp; the next check only bounds it to within
        // a minute of now.
        assertEquals(writer.timestamp, reader.timestamp);
        assertTrue(Math.abs(System.currentTimeMillis() - reader.timestamp) < 60000);
        assertSameFields(saved, loaded);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.matches(saved));
    }

    /** Compares every public field, item by item for lists. */
    private static void assertSameFields(Object expected, Object actual) throws Exception {
        // getFields gives public fields only, inherited ones included; static ones such as
        // constants are skipped.
        for (Field field : expected.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object value = field.get(expected);
            // Lists are walked element by element with the same reflection, so items are compared
            // field by field rather than by equals.
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                assertEquals(list.size(), ((List<?>) field.get(actual)).size());
                for (int i = 0; i < list.size(); i++) {
                    assertSameFields(list.get(i), ((List<?>) field.get(actual)).get(i));
                }
            }
            else {
                // The field name is the failure message, showing which field differs.
                assertEquals(field.getName(), value, field.get(actual));
            }
        }
    }

    @Test
    public void savedListIsFreshUntilMaxAge() throws Exception {
        Podcast35608_PlaylistManager.setCurrentPlaylist(twoEpisodes());
        // The save writes the static current playlist, which is then cleared so that the load
        // below must rebuild it from the file.
        assertEquals(PlaylistStatus.SAVED, run(Podcast35608_PlaylistManager.ACTION_SAVE, -1));
        Podcast35608_PlaylistManager.setCurrentPlaylist(null);

        // Without the extra the limit is 24 hours.
        assertEquals(PlaylistStatus.FRESH, run(Podcast35608_PlaylistManager.ACTION_LOAD, -1));
        // A successful load makes the loaded playlist the current one.
        assertEquals("One", Podcast35608_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // After 30 ms the file is older than the 10 ms max age, so the same file now loads as
        // STALE.
        Thread.sleep(30);
        assertEquals(PlaylistStatus.STALE, run(Podcast35608_PlaylistManager.ACTION_LOAD, 10));
    }

    @Test
    public void missingFileIsNotFoundAndDamagedFileIsAnError() throws Exception {
        // Before any save the file does not exist.
        assertEquals(PlaylistStatus.NOT_FOUND, run(Podcast35608_PlaylistManager.ACTION_LOAD, -1));

        Podcast35608_PlaylistManager.setCurrentPlaylist(twoEpisodes());
        run(Podcast35608_PlaylistManager.ACTION_SAVE, -1);
        File file = app.getFileStreamPath(FILE);
        // Only the first half of the bytes is kept, leaving a file that exists but cannot be read
        // whole; that must give ERROR_LOADING, not NOT_FOUND.
        byte[] bytes = Files.readAllBytes(file.toPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes, 0, bytes.length / 2);
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, run(Podcast35608_PlaylistManager.ACTION_LOAD, -1));
    }

    @Test
    public void expandHandsTheExpandedListToAWaitingPlayerAndStaysCancelledAfterACancel() {
        // The player gets ACTION_PLAY with a PendingIntent for a load, so it has a playlist
        // request open when the expand ends.
        AudioService player = new AppHost().service(AudioService.class.getName());
        Intent load = Podcast35608_PlaylistManager.createLoadIntent(app, FILE);
        player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(app, 1, load, 0)), 0, 1);
        // A Builder with no entries gives the playlist that the expand fills from the four
        // resource arrays named in the extras.
        Podcast35608_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("com.example.Podcast1", "Podcast1").build());
        Intent expand = new Intent(Podcast35608_PlaylistManager.ACTION_EXPAND, null, app, Podcast35608_PlaylistManager.class)
                .putExtra(Podcast35608_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast35608_track_files)
                .putExtra(Podcast35608_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast35608_track_titles)
                .putExtra(Podcast35608_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast35608_track_descriptions)
                .putExtra(Podcast35608_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast35608_track_types);
        Podcast35608_PlaylistManager manager = Robolectric.buildService(Podcast35608_PlaylistManager.class).create().get();
        manager.onHandleIntent(expand);
        // Idling runs what the expand posted to the main looper before the player's playlist is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.EXPANDED, Podcast35608_PlaylistManager.getStatus(app));
        // assertSame requires the very instance: the player must hold the manager's current
        // playlist, not an equal copy.
        assertSame(Podcast35608_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());

        // Cancelled before it built anything, an expand stays cancelled.
        manager = Robolectric.buildService(Podcast35608_PlaylistManager.class).create().get();
        // ACTION_CANCEL goes through onStartCommand as a real start would; the expand that follows
        // on the same manager must end as CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(Podcast35608_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast35608_PlaylistManager.getStatus(app));
    }

    @Test
    public void unequalArraysGiveNoItems() {
        // There are three files but two titles, so the array lengths differ.
        Playlist.Builder builder = new Playlist.Builder("id", "name").setEntries(
                new String[] {"a", "b", "c"}, new String[] {"A", "B"},
                new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"});

        // Arrays of unequal length leave items null yet still mark the builder EXPANDED, so build
        // gives an empty playlist rather than an error.
        assertNull(builder.items);
        assertEquals(Playlist.Builder.ExpandState.EXPANDED, builder.expandState);
        assertEquals(0, builder.build().size());
    }
}
