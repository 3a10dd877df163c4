package com.mivorio.dev453956.app849486;

/**
 * STAND-IN: the ad service is not rebuilt. This holds only the placement names the screens pass to
 * AdLoader.loadAd; no ad is shown anywhere.
 */
public class AdConfig {

    /**
     * Where on a screen an ad would go.
     */
    public enum AdPlacement {
        /**
         * The R.id.contentAdLayout area of a screen.
         */
        CONTENT
    }
}
