/*
 * Every call here returns without doing anything: the load aliases forward to an empty loadAd, and
 * the restart aliases to an empty refresh.
 */
package net.mivorio.dev260045.app408352;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call. It shows no ad: the container stays empty.
 * The other names are aliases the screens use for the same two calls.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) { loadAd(activity, container); }
    public static void loadBanner(Activity activity, LinearLayout container) { loadAd(activity, container); }
    public static void show(Activity activity, LinearLayout container) { loadAd(activity, container); }
    public static void attach(Activity activity, LinearLayout container) { loadAd(activity, container); }
    public static void showContentAd(Activity activity, LinearLayout container) { loadAd(activity, container); }
    public static void showBanner(Activity activity, LinearLayout container) { loadAd(activity, container); }
    public static void loadAds(Activity activity, LinearLayout container) { loadAd(activity, container); }
    public static void loadInto(Activity activity, LinearLayout container) { loadAd(activity, container); }

    public static void resume() { refresh(); }
    public static void onActivityRestart() { refresh(); }
    public static void reset() { refresh(); }
    public static void onRestart() { refresh(); }
    public static void restart() { refresh(); }
    public static void refreshAds() { refresh(); }
}
