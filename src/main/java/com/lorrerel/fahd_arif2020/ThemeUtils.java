/*
 * Reads colours and resource ids from a context's theme, or from a copy of it with a style applied
 * on top. resolveTheme builds that copy for the getters that take a theme. Every colour lookup
 * goes through resolveColor, which reads one attribute and recycles the array.
 */
package com.lorrerel.fahd_arif2020;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Colours and styles read from the theme for the control bar. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute references, or 0 when it is unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, an attribute that points to another attribute, or holds a colour
        // literal, gives 0; only a direct resource reference returns its id.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The app's theme with the given style applied on top. */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's theme untouched; with force true, the style's values
        // replace values already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The text and icon colour of the toolbar style, which contrasts with the toolbar. */
    public static int getForegroundColor(Resources.Theme theme) {
        return resolveColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** A dimmed colour for an inactive control: a blend of the toolbar colour and the given colour. */
    public static int getSecondaryControlColor(Resources.Theme theme, int color) {
        // Without a toolbar colour the blend is the given colour itself.
        return ColorUtils.blendARGB(resolveColor(theme, R.attr.colorPrimary, color), color, 0.5f);
    }

    /** The colour a theme attribute gives, or 0 when it is unresolved. */
    public static int getAttrColor(Context context, int attr) {
        return resolveColor(context.getTheme(), attr, 0);
    }

    /** A colour literal, or the default colour of a colour state list; minSdk 16 has no getColorStateList(int, Theme). */
    private static int resolveColor(Resources.Theme theme, int attr, int fallback) {
        // The TypedArray must be recycled after the read even when getColor throws, hence the
        // finally.
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
