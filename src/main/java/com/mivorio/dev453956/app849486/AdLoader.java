/*
 * Lets screens call the usual ad hooks while no ad ever appears. loadAd hides the ad area,
 * showInterstitial runs the waiting starter at once, and the lifecycle hooks do nothing. Because
 * no state is kept, callers may invoke them in any order.
 */
package com.mivorio.dev453956.app849486;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: the ad service is not rebuilt. No ad is loaded or shown: the ad area of a screen is
 * collapsed, an interstitial is skipped and the action waiting behind it runs at once, and there
 * are no ads to pause or resume.
 */
public class AdLoader {

    /**
     * Called when an activity stops, so its ads could be paused. Nothing is shown, so nothing is
     * paused.
     */
    public static void onActivityStopped(Activity activity) {
        // No ad of the activity is running.
    }

    /**
     * Would show an interstitial before the starter runs; with no ad the starter runs at once.
     */
    public static void showInterstitial(Activity activity, ActivityStarter starter) {
        // The start happens synchronously on the caller's thread, before showInterstitial returns,
        // so code after the call runs with the new activity already requested.
        starter.start();
    }

    /**
     * Would put an ad into adLayout (R.id.contentAdLayout); the area is cleared and collapsed so
     * the screen leaves no empty room for it.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
        // A screen without the ad area passes null and is left untouched.
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called when ads may run again after the app was away. No ad was paused, so none resumes.
     */
    public static void resumeAds() {
        // No ad is paused.
    }
}
