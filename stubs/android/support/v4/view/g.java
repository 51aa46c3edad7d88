package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the obfuscated name android.support.v4.view.g (MenuItemCompat). It hands on to
 * MenuItemCompat of support library 28.0.0.
 */
public final class g {
    private g() {
    }

    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
