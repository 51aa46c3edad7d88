/*
 * Base class for the app's screens that ties lifecycle steps to overridable hooks. onCreate calls
 * the subclass's setContentView(), sets up or hides the action bar, and posts onDelayedAdLoad two
 * seconds later on the main looper. onDestroy removes that post, so it never runs after the screen
 * is gone. onPostCreate calls onToolbarSwatchReady with -1 values and logs the screen. Up
 * navigation resolves the parent through findParentClassName and restarts that screen.
 */
package net.mivorio.dev260045.app408352;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screen frame of every station: content view, action bar, Up to a reachable parent screen,
 * the toolbar swatch after creation and a delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";
    private static final long AD_LOAD_DELAY_MS = 2000;

    /** Tells whether one of the parent screens an activity names can be started. */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String key) {
            // A parent is reachable when at least one of the activity's listed parent names is a
            // loadable class with a declared activity.
            return findParentClassName(activity) != null;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** The first of the activity's parent class names that exists and is an activity of this app. */
    private static String findParentClassName(MivorioActivity activity) {
        // Names are tried in array order; a class that cannot be loaded is skipped before the
        // package manager is asked.
        for (String name : activity.getParentClassNamesArray()) {
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            Intent intent = new Intent().setClassName(activity, name);
            // resolveActivity returns null when no activity of that class name is declared for
            // this package, so a loadable class that is not a registered activity is skipped too.
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                return name;
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // With this default of no parents, findParentClassName returns null and Up finds nothing
        // to start.
        return new String[0];
    }

    /** Called once the screen is built; -1 means no swatch or text colour is known. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when the subclass reports a reachable parent, and
                // isParentReachable() defaults to false.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // The post is bound to the main looper, so onDelayedAdLoad runs on the UI thread after
        // AD_LOAD_DELAY_MS.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        // No analytics service exists: the screen is only logged.
        Log.d(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Removing the pending post keeps onDelayedAdLoad from running on a destroyed activity if
        // the screen closes within two seconds.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Passes only the menu to the superclass callback and always returns true.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = findParentClassName(this);
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing parent instance in the task and
                // drops the screens above it; finish() then closes this one.
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        // Other items, and Up when no parent resolves, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
