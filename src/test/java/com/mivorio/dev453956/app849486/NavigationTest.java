/*
 * Drives the app's activities under Robolectric and checks navigation among them: each screen's
 * toolbar title, the intents the drawer rows start, Up on the episode screen, and the play-mode
 * list preference. Every activity is built through open, which sets it up and then drains the main
 * looper so posted work has run before any assert. pickInDrawer clicks a row and reads the next
 * intent the activity shadow recorded, so each call consumes at most one started activity. The
 * play-mode checks read the stored value through PodcastPreferences.getDefaultPlayMode, whose
 * value on a fresh application the last test checks on its own.
 */
package com.mivorio.dev453956.app849486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every screen has its toolbar and title, the drawer and Up move between the screens, and
 * the preferences screen sets the default play mode.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void userMovesBetweenScreensAndSetsThePlayMode() {
        // An AppHost is built before any screen opens; the instance is not kept, so only what its
        // constructor does takes effect.
        new AppHost();
        Class<?>[] screens = { Podcast35608.class, Website631841.class, Website631843.class, Website631845.class };
        String[] titles = { "Podcast35608", "Website631841", "Website631843", "Website631845" };
        for (int i = 0; i < screens.length; i++) {
            Activity screen = open(screens[i], null);
            // The title is looked up by name, so each screen name plus _activity_title must exist
            // as a string resource; getIdentifier gives 0 for a missing one, and getString(0) then
            // throws.
            int titleId = screen.getResources().getIdentifier(titles[i] + "_activity_title", "string", screen.getPackageName());
            assertEquals(screen.getString(titleId), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        }

        // Drawer: the list opens the first website screen, and that one the list again.
        Activity list = open(Podcast35608.class, null);
        Intent website = pickInDrawer(list, 1);
        assertEquals(Website631841.class.getName(), website.getComponent().getClassName());
        // The website screen is built from the intent the drawer produced, so it starts just as it
        // would after the click.
        Intent back = pickInDrawer(open(Website631841.class, website), 0);
        assertEquals(Podcast35608.class.getName(), back.getComponent().getClassName());

        // Up on the episode screen returns to the list.
        Activity episode = open(Podcast35608_Episode.class,
                new Intent(list, Podcast35608_Episode.class).putExtra("TRACK_INDEX", 1));
        // Masking with DISPLAY_HOME_AS_UP checks that the Up arrow is shown, whatever other
        // display flags are set.
        assertTrue((((AppCompatActivity) episode).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // android.R.id.home is the id the action bar's Up button delivers; the screen must both
        // start the list and finish itself.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertEquals(Podcast35608.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        assertTrue(episode.isFinishing());

        // Preferences from the list's menu: the summary shows the mode, and choosing the other one sticks.
        shadowOf(list).clickMenuItem(R.id.preferences);
        // The intent recorded by the menu click builds the preferences activity, so it opens with
        // exactly what the menu sent.
        PodcastPreferences prefs = (PodcastPreferences) open(PodcastPreferences.class, shadowOf(list).getNextStartedActivity());
        ListPreference mode = (ListPreference) ((PreferenceFragmentCompat) prefs.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        // Before any choice the summary shows the stream label, the same mode the last test
        // expects when nothing is stored.
        assertEquals(prefs.getString(R.string.pref_play_mode_stream), mode.getSummary().toString());
        mode.performClick();
        // performClick opens the preference's choice dialog; idling lets it show before
        // ShadowDialog hands it back.
        idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 is clicked with position and id both 1; the asserts below expect that row to be
        // the download mode.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        idle();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));
        assertEquals(prefs.getString(R.string.pref_play_mode_download), mode.getSummary().toString());
    }

    @Test
    public void drawerOpensTheScreenOfEachEntryAndStaysForTheCurrentOne() {
        Activity guide = open(Website631843.class, null);
        // activity_000_classes names the drawer's rows in order; each entry must be a class in the
        // app's package.
        String[] names = guide.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < names.length; i++) {
            Intent opened = pickInDrawer(guide, i);
            // Picking the row of the screen already open starts nothing, so the shadow has no next
            // intent.
            if (names[i].equals("Website631843")) {
                assertNull(opened);
            } else {
                assertEquals(guide.getPackageName() + "." + names[i], opened.getComponent().getClassName());
            }
        }
    }

    @Test
    public void defaultPlayModeIsStreamWithNothingStored() {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Class<?> type, Intent intent) {
        // setup takes the activity through create, start and resume; the cast is unchecked because
        // callers pass Class<?>.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup().get();
        idle();
        return activity;
    }

    /** Picks a row of the screen's drawer; returns the screen it started, or null. */
    private static Intent pickInDrawer(Activity screen, int row) {
        ListView drawer = screen.findViewById(R.id.drawer_list);
        // getView builds a fresh row view just for the click, and the row number is passed as both
        // position and id.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
