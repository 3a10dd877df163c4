/*
 * Supplies the lifecycle and navigation shared by every screen, driven by the subclass's abstract
 * answers. onCreate calls the subclass's setContentView hook, installs the toolbar, and then calls
 * setUpNavigation, which needs both the layout and the action bar to exist. The drawerLayout and
 * drawerToggle fields are set there and read again by openScreen and onOptionsItemSelected to
 * route the drawer clicks and the home button. onPostCreate posts delayedAdLoad to the decor view,
 * and onDestroy or onDelayedAdLoad removes it again. ParentReachability reuses findScreenClass, so
 * its answer agrees with the entries the drawer would list.
 */
package com.mivorio.dev453956.app849486;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. onCreate lets the subclass set its layout through setContentView(),
 * then installs R.id.toolbar as the action bar when isToolbarEnabled(), and joins the screens:
 * where isParentReachable(), the navigation drawer (R.id.drawer_layout holding the list
 * R.id.drawer_list) lists the top-level screens of getParentClassNamesArray() by their titles and
 * opens the one picked; a detail screen (isDetailActivity()) shows Up, which returns to the parent
 * declared in the manifest. A layout without the drawer views gets no drawer.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Value of the swatch and text colors meaning "no swatch color".
     */
    private static final int NO_SWATCH = -1;

    /**
     * Kept only when the drawer is actually filled; it is null when the layout lacks it or when
     * the drawer was locked. openScreen relies on it because only a drawer click reaches that
     * method.
     */
    private DrawerLayout drawerLayout;
    /**
     * Non-null only on a top-level screen with a filled drawer; whether it exists decides both
     * whether home is shown and how onOptionsItemSelected routes it.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Posted once the screen is up; the ads of the screen may then load late.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            // Goes through the overridable hook so each subclass chooses its ad work; the base
            // version only drops any copy of this runnable that is still queued.
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses look up their views right after super.onCreate, so the layout is set here.
        setContentView();

        // The toolbar must be installed before setUpNavigation, which reads getSupportActionBar()
        // to enable the home button; a layout without R.id.toolbar keeps whatever action bar the
        // theme gives.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        // Runs last because it looks up the drawer views in the layout just set and the action bar
        // just installed.
        setUpNavigation();
    }

    /**
     * Runs after the subclass's onCreate: the drawer indicator is brought in step with the drawer,
     * the toolbar is told that there is no swatch, and the delayed ad load is queued.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // onPostCreate runs after onRestoreInstanceState, so the indicator is synced against the
        // drawer's restored open or closed state.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }

        // The app takes no swatch from artwork, so every screen gets "no swatch".
        onToolbarSwatchReady(NO_SWATCH, NO_SWATCH);

        // Posting defers the call to a later main-thread message, after the current startup work,
        // rather than running it inside onPostCreate.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending runnable so onDelayedAdLoad cannot run on a screen that closed
        // before the post fired.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Fills the drawer where the parents are reachable, and sets the home button: the drawer
     * indicator on a top-level screen, Up on a detail screen.
     */
    private void setUpNavigation() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);

        // Three cases: the layout has no drawer, the drawer must stay shut, or the drawer is
        // filled and used.
        if (drawerLayout == null) {
            // A layout without the drawer gets only its home button.
        }
        else if (drawerList == null || !isParentReachable()) {
            // Locked closed so that a swipe cannot open an empty or unwanted drawer; the field is
            // then cleared so the rest of the class treats the screen as having no drawer, and
            // drawerToggle stays null.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerLayout = null;
        }
        else {
            // screens and titles are filled in step so that a list position maps to the matching
            // screen, and names without an Activity class are skipped in both. E.g. the names
            // {"Home", "Missing", "About"} with no Missing class give position 0 for Home and
            // position 1 for About.
            final List<Class<?>> screens = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (String className : getParentClassNamesArray()) {
                Class<?> screen = findScreenClass(this, className);
                if (screen != null) {
                    screens.add(screen);
                    titles.add(getScreenTitle(className));
                }
            }

            drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the screens list built above; the list is final so the
                    // listener can capture it.
                    openScreen(screens.get(position));
                }
            });

            // A detail screen still gets the filled drawer, but no toggle, so its home button
            // shows Up.
            if (!isDetailActivity()) {
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                        R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawerLayout.addDrawerListener(drawerToggle);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        // Home is enabled only when pressing it does something: it either toggles the drawer or
        // goes Up.
        if (actionBar != null && (drawerToggle != null || isDetailActivity())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Closes the drawer and opens the picked screen. A screen already in the task is brought back
     * (with the screens above it closed) instead of being started again; picking the current
     * screen only closes the drawer.
     */
    private void openScreen(Class<?> screen) {
        // drawerLayout is non-null here because only the click listener set up with a filled
        // drawer calls this method.
        drawerLayout.closeDrawer(GravityCompat.START);

        // Compares the exact runtime class, so a subclass of the picked screen still counts as a
        // different screen.
        if (screen != getClass()) {
            Intent intent = new Intent(this, screen);
            // CLEAR_TOP finishes the screens above an existing instance, and SINGLE_TOP hands the
            // intent to that instance through onNewIntent instead of creating a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * The title of a screen of getParentClassNamesArray(): its R.string.&lt;ClassName&gt;_activity_title,
     * or the class name when there is none.
     */
    private String getScreenTitle(String className) {
        // getIdentifier looks the string up by name at run time and returns 0 when there is none;
        // e.g. "About" is looked up as R.string.About_activity_title.
        int titleId = getResources().getIdentifier(className + "_activity_title", "string", getPackageName());
        return titleId != 0 ? getString(titleId) : className;
    }

    /**
     * The activity class named by an entry of getParentClassNamesArray() (relative to the package),
     * or null when there is none.
     */
    private static Class<?> findScreenClass(Context context, String className) {
        try {
            // Names are relative, so "About" resolves to the package name followed by ".About"; a
            // class that exists but is not an Activity is rejected the same as a missing one.
            Class<?> screen = Class.forName(context.getPackageName() + "." + className);
            return Activity.class.isAssignableFrom(screen) ? screen : null;
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The home button opens or closes the drawer on a top-level screen and goes Up on a detail
     * screen. Up closes the screen and returns to the parent the manifest names, the one already
     * in the task when there is one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toggle opens or closes the drawer based on its current state and consumes the
            // event.
            if (drawerToggle != null) {
                return drawerToggle.onOptionsItemSelected(item);
            }

            if (isDetailActivity()) {
                // Reads the parent declared in the manifest; when there is none, the event falls
                // through to the superclass.
                Intent upIntent = getSupportParentActivityIntent();
                if (upIntent != null) {
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(upIntent);
                    finish();
                    // Returning true keeps the superclass from handling home a second time.
                    return true;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a subclass's menu creation after it has inflated its entries into menu with inflater;
     * showMenu says whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The base result is combined with showMenu, so false keeps the menu from being displayed
        // even after the entries were inflated.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /**
     * Override the default activity title.
     */
    protected void setToolbarTitle(int resId) {
        // Resolves the string resource and sets it as the activity title, which the installed
        // action bar displays.
        setTitle(resId);
    }

    /**
     * Called once the screen is up, when ads may load late; subclasses load the ad into
     * R.id.contentAdLayout again. A call before the queued one runs takes its place.
     */
    public void onDelayedAdLoad() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
    }

    /**
     * Colors the toolbar with a swatch color and its title with textColor; -1 means "no swatch
     * color" and keeps the toolbar's own colors.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Looked up on each call instead of cached, so it works whether or not isToolbarEnabled
        // installed the toolbar. The two colors apply independently: e.g. (0xFF202020, -1) sets
        // only the background.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (swatchColor != NO_SWATCH) {
                toolbar.setBackgroundColor(swatchColor);
            }
            if (textColor != NO_SWATCH) {
                toolbar.setTitleTextColor(textColor);
            }
        }
    }

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected abstract void setContentView();

    /**
     * Names of the top-level screens, relative to the package.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True for a screen below a top-level screen; it shows Up.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when the drawer to the top-level screens is offered.
     */
    protected abstract boolean isParentReachable();

    /**
     * True when R.id.toolbar becomes the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True when the screen colors the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screen's title as reported to analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The kind of screen as reported to analytics.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Decides whether a screen's top-level parents can be reached, for a navigation style. The
     * base offers them through the "material" navigation drawer: they are reachable in that style
     * when the screen names at least one top-level screen that exists.
     */
    public static class ParentReachability {

        /**
         * Only this style uses the drawer, so any other style, or an activity not based on
         * MivorioActivity, reports that no parent is reachable.
         */
        private static final String DRAWER_STYLE = "material";

        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!DRAWER_STYLE.equals(navigationStyle) || !(activity instanceof MivorioActivity)) {
                return false;
            }

            // Stops at the first name that resolves to an Activity class. This is the same check
            // the drawer uses, so true means the drawer would list at least one entry.
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                if (findScreenClass(activity, className) != null) {
                    return true;
                }
            }
            return false;
        }
    }
}
