package com.priritor.wardamusic;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute gives (the default colour of a colour list), or 0 when the
     * theme does not set it.
     */
    static int resolveColorAttr(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /**
     * The resource id a theme attribute refers to (a style, for example), or 0 when none.
     */
    static int resolveResourceAttr(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The context with the theme (an overlay such as the toolbar theme) applied on top.
     */
    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context context) {
        return resolveColorAttr(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour faded as the theme's secondary text is faded against its primary text,
     * e.g. white becomes 70% white on a dark theme. Without a secondary text colour the active
     * colour is returned.
     */
    static int getSecondaryTextColor(Context context, int activeColor) {
        final int secondary = resolveColorAttr(context, android.R.attr.textColorSecondary);
        if (secondary == 0) {
            return activeColor;
        }
        final int alpha = Color.alpha(activeColor) * Color.alpha(secondary) / 255;
        return (alpha << 24) | (activeColor & 0x00FFFFFF);
    }
}
