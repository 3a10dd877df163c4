/*
 * Exercises the audio player through the episode list screen under Robolectric. setUp registers
 * every shipped episode with ShadowMediaPlayer as 10 s long with a 100 ms preparation, records
 * each state-change and error local broadcast, takes the AudioService from the AppHost and sets up
 * the list activity. Tests act as a user would, through playFromList (a row's context menu) and
 * click (screen buttons). Both helpers run the host's services and then advance the main looper
 * 200 ms. Tests then check the player's state, track index and position, the rows' status text and
 * the last recorded broadcast.
 */
package com.mivorio.dev453956.app849486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: episodes play, pause, stop and move on from the list screen, under
 * MediaPlayer's shadow (each episode lasts 10 s and prepares in 100 ms).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Broadcast actions are this prefix plus "broadcast.", and extras are this prefix plus
     * "extra."; lastBroadcast and the extra lookups depend on that shape.
     */
    private static final String PREFIX = "com.mivorio.dev453956.app849486.";

    private String[] episodes;
    private AppHost host;
    private AudioService player;
    private Podcast35608 list;
    /**
     * The receiver registered in setUp fills this in arrival order, and nothing clears it during a
     * test, so lastBroadcast scans it for the latest match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        Context app = RuntimeEnvironment.getApplication();
        episodes = app.getResources().getStringArray(R.array.Podcast35608_track_files);
        for (String uri : episodes) {
            // Media info must be registered before the player sets a data source: 10000 ms long,
            // 100 ms to prepare, so the 200 ms idled after a play leaves the episode prepared and
            // running.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 100));
        }
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // An intent matches only if every category it carries is listed in the filter, so
        // broadcasts tagged with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // This is the instance whose state every test reads; runServices follows the activity
        // setup so the work started by the list's start-up is done before a test begins.
        player = host.service(AudioService.class.getName());
        list = Robolectric.buildActivity(Podcast35608.class).setup().get();
        host.runServices();
    }

    @Test
    public void playsPausesStopsAndMovesThroughTheList() {
        playFromList(1, R.string.audio_context_menu_stream);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(episodes[1], player.getCurrentItem().uri);
        assertEquals("Playing", lastBroadcast("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));
        assertEquals(list.getString(CacheItem.CacheStatus.STREAMING.getTextId(list)), rowStatus(1));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        click(R.id.next);
        // Next from row 1 gives index 2; the two prev clicks then step 2 to 1 to 0, one track per
        // click.
        assertEquals(2, player.currentTrackIndex);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, player.currentTrackIndex);
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertEquals("Stopped", lastBroadcast("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));
    }

    @Test
    public void endOfTheLastEpisodeWrapsUnderRepeatAllAndStopsUnderRepeatOff() {
        // The repeat button steps through one track, all tracks and off.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            // Three clicks take the mode through its whole cycle back to OFF, so the menu choice
            // below alone sets the mode for the playback part.
            click(R.id.indicator_repeat);
            assertEquals(mode, player.getPlaylist().repeatMode);
        }
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        playFromList(2, R.string.audio_context_menu_stream);
        // The 200 ms from playFromList plus 10500 passes the 10000 ms length, so completion fires;
        // under ALL_TRACKS index 2 wraps to 0, and that track is prepared and playing within the
        // same idle.
        idle(10500);
        assertEquals(0, player.currentTrackIndex);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        // Only the row now playing is marked; the one that ended offers "Stream" again.
        assertEquals(list.getString(CacheItem.CacheStatus.STREAMING.getTextId(list)), rowStatus(0));
        assertEquals("", rowStatus(2));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        playFromList(2, R.string.audio_context_menu_stream);
        // Under OFF, finishing the last episode leaves the index at 2 and the state Stopped, with
        // no wrap.
        idle(10500);
        assertEquals(2, player.currentTrackIndex);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }

    @Test
    public void anEpisodeStoppedOrPausedOnTheListResumesWhereItWasLeft() {
        // Heard for 3 s, stopped, then streamed again from its row: it goes on at 3 s.
        playFromList(0, R.string.audio_context_menu_stream);
        // playFromList already idled 200 ms, so at the stop the position is past 3 s; the check
        // accepts anything from 3000 up, so it fails only if resuming starts over from the
        // beginning.
        idle(3000);
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        playFromList(0, R.string.audio_context_menu_stream);
        assertTrue(player.getCurrentPosition() >= 3000);

        // Rewound, paused at about 2.2 s, then streamed again: it goes on there, not at 0.
        playFromList(0, R.string.audio_context_menu_rewind);
        idle(2000);
        click(R.id.pause);
        playFromList(0, R.string.audio_context_menu_stream);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        // The 200 ms idled by playFromList after the rewind, plus the 2000 ms here, gives the 2200
        // ms bound.
        assertTrue(player.getCurrentPosition() >= 2200);
    }

    @Test
    public void aPlayerErrorIsReportedAsTheErrorBroadcast() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 100);
        // Registered after setUp's entry for the same source, this info makes episode 0 fail 500
        // ms into playback.
        broken.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episodes[0]), broken);

        playFromList(0, R.string.audio_context_menu_stream);
        // One second passes the 500 ms error offset, so the error broadcast has been sent by the
        // time it is checked.
        idle(1000);

        String message = lastBroadcast("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
        assertTrue(message.length() > 0);
        assertEquals(message, ((TextView) list.findViewById(R.id.track_title)).getText().toString());
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void playFromList(int row, int title) {
        // Builds the menu the row would show on a long press, without going through touch
        // handling.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rowAt(row).createContextMenu(menu);
        MenuItem pick = null;
        for (int i = 0; i < menu.size(); i++) {
            // The loop keeps the last entry whose title matches; if none matches, pick stays null
            // and that null is handed to onContextItemSelected.
            if (list.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                pick = menu.getItem(i);
            }
        }
        list.onContextItemSelected(pick);
        host.runServices();
        idle(200);
    }

    private void click(int id) {
        list.findViewById(id).performClick();
        host.runServices();
        idle(200);
    }

    /**
     * Robolectric does not lay views out by itself, and RecyclerView creates view holders only
     * during layout, so without measure and layout the lookup returns null.
     */
    private View rowAt(int position) {
        View screen = list.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        RecyclerView rows = list.findViewById(R.id.recycler);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowStatus(int position) {
        return ((TextView) rowAt(position).findViewById(R.id.episode_item_status)).getText().toString();
    }

    /**
     * Returns the most recent broadcast with that action, or null if none arrived, in which case
     * the caller's getStringExtra fails with a NullPointerException.
     */
    private Intent lastBroadcast(String name) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast." + name).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * Advances the main looper's clock, which also moves the shadow players' playback position and
     * fires their scheduled completion and error events.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
