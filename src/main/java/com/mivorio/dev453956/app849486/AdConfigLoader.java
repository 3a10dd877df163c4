/*
 * Answers the screens' ad configuration questions from the app's own resources: its label, the
 * theme's colorPrimary, a fixed ad id of 0, and a screen entry built from
 * R.array.activity_000_classes and a matching title string. Each method is static and reads only
 * the given context, so the calls need no particular order.
 */
package com.mivorio.dev453956.app849486;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * STAND-IN: the ad service's configuration is not rebuilt. What the screens read from it comes
 * from the app itself: its label, its theme color and its list of screens. There is no ad id.
 */
public class AdConfigLoader {

    /**
     * The ad id of the stand-in: loaded (not -1), but no ad unit.
     */
    private static final int NO_AD_ID = 0;

    /**
     * The app's label. The theme color would style the service's text; the label has none.
     */
    public static String getAppName(Context context, int themeColor) {
        // themeColor is accepted but never read.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The colorPrimary of the context's theme, or -1 (not loaded) when the theme has none.
     */
    public static int getThemeColor(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int color = attributes.getColor(0, -1);
        // The color is read before recycle, because the TypedArray must not be used once it has
        // been returned.
        attributes.recycle();
        return color;
    }

    /**
     * The ad id; the stand-in has no ad unit, so it is never -1 ("not loaded") and names none.
     */
    public static int getAdId(Context context) {
        return NO_AD_ID;
    }

    /**
     * The entry of R.array.activity_000_classes at parentClassIndex with its title, e.g.
     * "Podcast35608: Podcast"; "" for an index outside the list.
     */
    public static String getFilenameAndActivityName(Context context, int parentClassIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (parentClassIndex < 0 || parentClassIndex >= classNames.length) {
            return "";
        }

        String className = classNames[parentClassIndex];
        // The title resource is looked up by name. For the entry "Podcast35608" the lookup is
        // "Podcast35608_activity_title". getIdentifier returns 0 when no such string exists, and
        // then only the class name is returned.
        int titleId = context.getResources().getIdentifier(className + "_activity_title", "string",
                context.getPackageName());
        return titleId != 0 ? className + ": " + context.getString(titleId) : className;
    }
}
