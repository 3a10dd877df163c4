/*
 * Drives the episode list activity as a user would and checks the playlist manager's broadcasts
 * and the files it leaves behind. A receiver records the loaded and expanded broadcasts. A first
 * start is torn down so the playlist is saved, and a second start must load that file. The test
 * then refreshes, taps a row and shares it from the row's long-press menu. shownTitles lays the
 * screen out at 720 by 1280 before reading rows, because RecyclerView has no children until a
 * layout pass.
 */
package com.mivorio.dev453956.app849486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The episode list, used as a user would: it shows the shipped episodes, a second start loads the
 * saved playlist file instead of expanding the arrays again, refresh shows its spinner until the
 * arrays are expanded again, a tap opens the episode screen and
 * the row's share entry sends the episode as text.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {

    /**
     * The test reads resources and checks the saved playlist file through this application object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listShowsEpisodesAndComesBackFromTheSavedFile() {
        AppHost host = new AppHost();
        final List<String> results = new ArrayList<>();
        // Only these two actions are recorded, so the list of results shows which start-up path
        // was taken, and in what order.
        IntentFilter filter = new IntentFilter(Podcast35608_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Podcast35608_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        List<String> shipped = Arrays.asList(app.getResources().getStringArray(R.array.Podcast35608_track_titles));

        ActivityController<Podcast35608> first = Robolectric.buildActivity(Podcast35608.class).setup();
        host.runServices();
        assertEquals(shipped, shownTitles(first.get()));
        // On a first start with no saved file, the list comes from expanding the arrays, so
        // exactly one expanded broadcast and no loaded broadcast arrive.
        assertEquals(Arrays.asList(Podcast35608_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED), results);
        // Tearing the activity down, then running services, is what leads to the playlist file
        // asserted on the next line.
        first.pause().stop().destroy();
        host.runServices();
        assertTrue(app.getFileStreamPath("Podcast35608_playlist.json").exists());

        results.clear();
        // The second start follows the loaded path, reading the saved file instead of expanding
        // the arrays.
        Podcast35608 activity = Robolectric.buildActivity(Podcast35608.class).setup().get();
        host.runServices();
        assertEquals(Arrays.asList(Podcast35608_PlaylistManager.BROADCAST_PLAYLIST_LOADED), results);
        assertEquals(shipped, shownTitles(activity));

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the refresh is pending, the menu item shows an action view (the spinner); after
        // services run, it is removed.
        assertNotNull(refresh.getActionView());
        host.runServices();
        assertNull(refresh.getActionView());
        assertEquals(shipped, shownTitles(activity));

        RecyclerView list = activity.findViewById(R.id.recycler);
        // Child index 1 is adapter position 1 only because the list has not been scrolled.
        list.getChildAt(1).performClick();
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast35608_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        list.getChildAt(1).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // The share entry is found by its group id, 4, rather than by its title; clickOnItem
            // fires on every row of that group.
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == 4) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            }
        }
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String file = app.getResources().getStringArray(R.array.Podcast35608_track_files)[1];
        // The shared text formats the listening_to string with the title, one space, and the
        // episode's file entry.
        assertEquals(activity.getString(R.string.listening_to, shipped.get(1) + " " + file),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Lays the screen out and reads the title of every row. */
    private static List<String> shownTitles(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.episode_item_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }
}
