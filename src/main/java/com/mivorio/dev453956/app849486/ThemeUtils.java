/*
 * Static helpers over the theme system. One resolves an attribute to the resource it names. One
 * reads colorPrimary from a style, falling back to the context's theme. One chooses light or dark
 * text by WCAG contrast ratio.
 */
package com.mivorio.dev453956.app849486;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colors from themes and picks readable text colors.
 */
public class ThemeUtils {

    /**
     * Light text: white at the opacity of Material's primary text.
     */
    private static final int LIGHT_TEXT = 0xDFFFFFFF;

    /**
     * Dark text: black at the opacity of Material's primary text.
     */
    private static final int DARK_TEXT = 0xDE000000;

    /**
     * The resource id a theme attribute of the context points to, such as the style of
     * R.attr.toolbar_theme; 0 when the attribute does not resolve to a resource.
     */
    public static int resolveAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the end. An attribute that ends in an
        // inline value, such as a literal color, has resourceId 0, so 0 also comes back then.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary of the theme or style themeResId; when the style does not set it, the
     * colorPrimary of the context's theme.
     */
    public static int getThemeColor(Context context, int themeResId) {
        int[] colorAttr = { R.attr.colorPrimary };

        // The context's own colorPrimary is read first to serve as the fallback; it is black if
        // the theme has none.
        TypedArray contextAttributes = context.obtainStyledAttributes(colorAttr);
        int contextColor = contextAttributes.getColor(0, Color.BLACK);
        // Each TypedArray is recycled right after use because they come from a shared pool.
        contextAttributes.recycle();

        // Reads only the style themeResId, not the context theme, which is why the fallback above
        // is needed for styles that omit colorPrimary.
        TypedArray styleAttributes = context.obtainStyledAttributes(themeResId, colorAttr);
        int color = styleAttributes.getColor(0, contextColor);
        styleAttributes.recycle();
        return color;
    }

    /**
     * Light or dark text, whichever contrasts more with color (taken as opaque).
     */
    public static int getContrastColor(int color) {
        // calculateContrast throws for a translucent background, so alpha is forced to opaque
        // first.
        int background = ColorUtils.setAlphaComponent(color, 0xFF);
        double lightContrast = ColorUtils.calculateContrast(Color.WHITE, background);
        double darkContrast = ColorUtils.calculateContrast(Color.BLACK, background);
        // On a white background the ratios are 1 and 21, so dark text wins; on black it is the
        // reverse. A tie gives light text.
        return lightContrast >= darkContrast ? LIGHT_TEXT : DARK_TEXT;
    }
}
