/*
 * Looks up the app's label in two steps: getAppNameResId reads the label's resource id from the
 * ApplicationInfo, and getAppName turns an id into text, so a caller can pass the first result
 * straight into the second and get text either way.
 */
package net.mivorio.dev260045.app408352;

import android.content.Context;

/**
 * The app's name, used as the last-resort share text.
 * The other names are aliases the screens use for the same two calls.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of resId, or the package label when resId is not a resource. */
    public static String getAppName(Context context, int resId) {
        // Resource ids are positive, so 0 (a label given as a literal string) and negative values
        // skip getString, which throws Resources.NotFoundException for an id that is not a
        // resource.
        if (resId > 0) {
            return context.getString(resId);
        }
        // getApplicationLabel also covers a literal label; toString is needed because it returns a
        // CharSequence.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public static int getAccentColor(Context context) { return getAppNameResId(context); }
    public static int getThemeColor(Context context) { return getAppNameResId(context); }
    public static int getTitleId(Context context) { return getAppNameResId(context); }
    public static int getId(Context context) { return getAppNameResId(context); }
    public static int getAppId(Context context) { return getAppNameResId(context); }

    public static String getName(Context context, int resId) { return getAppName(context, resId); }
    public static String getTitle(Context context, int resId) { return getAppName(context, resId); }
    public static String getLabel(Context context, int resId) { return getAppName(context, resId); }
    public static String getAppTitle(Context context, int resId) { return getAppName(context, resId); }
    public static String getText(Context context, int resId) { return getAppName(context, resId); }
    public static String getShareName(Context context, int resId) { return getAppName(context, resId); }
    public static String appName(Context context, int resId) { return getAppName(context, resId); }
}
