package com.mivorio.dev453956.app849486;

/**
 * Attribute sets of the app's custom views, for obtainStyledAttributes.
 */
public class StyleableAttrs {

    public static class Styleables {

        /**
         * Attributes of ScrimInsetsFrameLayout and ScrimInsetsLinearLayout; index 0 is the scrim
         * drawable (insetForeground).
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
