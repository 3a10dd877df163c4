/*
 * Holds an activity and an intent until start() is called, so a caller such as
 * AdLoader.showInterstitial can choose the moment the activity launches.
 */
package com.mivorio.dev453956.app849486;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity intent on behalf of an activity. It is handed to code that decides when the
 * start happens, such as AdLoader.showInterstitial, which starts it once any interstitial is done.
 */
public class ActivityStarter {

    /**
     * Kept as given: start() launches exactly the intent the caller built.
     */
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Starts the intent from the activity given to the constructor.
     */
    public void start() {
        activity.startActivity(intent);
    }
}
