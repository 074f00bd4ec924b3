package com.mivorio.dev331365.app396518;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours for the control bar taken from a theme that a theme attribute (toolbar_theme) names. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme or style resource the attribute names, 0 when none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The themed context's primary text colour. */
    public static int getPrimaryTextColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's primary colour. */
    public static int getThemeColor(Context context, int themeResId) {
        return color(getThemedContext(context, themeResId), android.R.attr.colorPrimary, Color.DKGRAY);
    }

    /** Black or white, whichever reads on the colour. */
    public static int getContrastingColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The themed context's control colour, else the fallback. */
    public static int getControlColor(Context themed, int fallback) {
        return color(themed, android.R.attr.colorControlNormal, fallback);
    }

    /** Controls on a bar of the template colour take the text colour. */
    public static int getControlColor(int templateColor, int textColor) {
        return textColor;
    }

    private static int color(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId).getDefaultColor() : value.data;
    }
}
