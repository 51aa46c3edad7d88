/*
 * Static helpers for theme lookups: a theme attribute is resolved to a resource id, a context is
 * wrapped in that theme, and colours are read from the wrapped context. Typical use chains them:
 * getThemeResId for the toolbar theme attribute, getThemedContext with that id, then getTextColor
 * or getTintColor on the result. Every other public method forwards to one of these four with its
 * arguments unchanged.
 */
package net.mivorio.dev260045.app408352;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme, used for the screens' control bar.
 * The other names are aliases the screens use for the same four calls.
 */
public final class ThemeUtils {
    /**
     * Private so the class is never instantiated.
     */
    private ThemeUtils() {
    }

    /** The resource id that the theme attribute attr points to, or 0 when it is not set. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; resourceId stays 0 when that
        // value is a literal rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Each call builds a new wrapper; the base context itself is left unchanged.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The themed context's primary text colour. */
    public static int getTextColor(Context themed) {
        // Black when the theme does not set textColorPrimary.
        return readColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The themed context's secondary text colour, else color. */
    public static int getTintColor(Context themed, int color) {
        return readColor(themed, android.R.attr.textColorSecondary, color);
    }

    private static int readColor(Context themed, int attr, int defaultColor) {
        // A one-entry array, so the colour sits at index 0.
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        try {
            // A colour state list yields its default colour; an unset attribute yields
            // defaultColor.
            return a.getColor(0, defaultColor);
        } finally {
            // The TypedArray is recycled even when getColor throws.
            a.recycle();
        }
    }

    /**
     * Aliases of getThemeResId; each returns 0 for an unresolved attribute in the same way.
     */
    public static int getAttrResId(Context context, int attr) { return getThemeResId(context, attr); }
    public static int resolveAttribute(Context context, int attr) { return getThemeResId(context, attr); }
    public static int getAttributeResourceId(Context context, int attr) { return getThemeResId(context, attr); }
    public static int getThemeId(Context context, int attr) { return getThemeResId(context, attr); }
    public static int resolveAttr(Context context, int attr) { return getThemeResId(context, attr); }
    public static int resolveThemeId(Context context, int attr) { return getThemeResId(context, attr); }
    public static int getAttributeResId(Context context, int attr) { return getThemeResId(context, attr); }
    public static int resolveThemeAttribute(Context context, int attr) { return getThemeResId(context, attr); }
    public static int getThemeRes(Context context, int attr) { return getThemeResId(context, attr); }
    public static int getAttributeResource(Context context, int attr) { return getThemeResId(context, attr); }
    public static int resolveAttributeId(Context context, int attr) { return getThemeResId(context, attr); }
    public static int resolveThemeAttr(Context context, int attr) { return getThemeResId(context, attr); }
    public static int getThemeAttributeResId(Context context, int attr) { return getThemeResId(context, attr); }
    public static int resolveStyle(Context context, int attr) { return getThemeResId(context, attr); }
    public static int resolveThemeRes(Context context, int attr) { return getThemeResId(context, attr); }
    public static int getThemeAttribute(Context context, int attr) { return getThemeResId(context, attr); }

    /**
     * Aliases of getThemedContext: whatever the name, such as getColors or getSwatch, each returns
     * a new themed Context, not a colour.
     */
    public static Context obtainTheme(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context obtainThemeAttributes(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context resolveTheme(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context getThemeContext(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context wrapTheme(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context getTheme(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context createThemedContext(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context createTheme(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context themeFor(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context getSwatch(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context wrapContext(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context loadTheme(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context obtainAttributes(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context getColors(Context context, int themeResId) { return getThemedContext(context, themeResId); }
    public static Context getToolbarColors(Context context, int themeResId) { return getThemedContext(context, themeResId); }

    /**
     * Aliases of the one-argument getTextColor, giving textColorPrimary or black.
     */
    public static int getControlColor(Context themed) { return getTextColor(themed); }
    public static int getPrimaryColor(Context themed) { return getTextColor(themed); }
    public static int getForegroundColor(Context themed) { return getTextColor(themed); }
    public static int getPrimaryTextColor(Context themed) { return getTextColor(themed); }

    /**
     * Aliases of getTintColor, giving textColorSecondary or the passed colour.
     */
    public static int adjustColor(Context themed, int color) { return getTintColor(themed, color); }
    public static int getIconColor(Context themed, int color) { return getTintColor(themed, color); }
    public static int getSecondaryTextColor(Context themed, int color) { return getTintColor(themed, color); }
    public static int getTintedColor(Context themed, int color) { return getTintColor(themed, color); }
    public static int getSecondaryColor(Context themed, int color) { return getTintColor(themed, color); }
    /**
     * This two-argument getTextColor gives the secondary colour, unlike the one-argument overload,
     * which gives the primary one.
     */
    public static int getTextColor(Context themed, int color) { return getTintColor(themed, color); }
    public static int getThemedColor(Context themed, int color) { return getTintColor(themed, color); }
    public static int getAccentColor(Context themed, int color) { return getTintColor(themed, color); }
}
