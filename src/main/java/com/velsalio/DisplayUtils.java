/*
 * Both helpers give 0 rather than failing when the system figure is missing.
 */
package com.velsalio;

import android.content.res.Resources;
import android.view.View;
import android.view.WindowInsets;

/**
 * Display figures that SizeNotifierRelativeLayout reads: the status bar height and a view's
 * bottom system inset.
 */
public final class DisplayUtils {
    /**
     * Read once, when the class loads, from the system resources, so it does not follow later
     * changes.
     */
    public static int statusBarHeight = statusBarHeightOf(Resources.getSystem());

    private DisplayUtils() {
    }

    private static int statusBarHeightOf(Resources res) {
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The bottom inset (navigation bar) the window keeps for the system around the view. */
    public static int getViewInset(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        // getRootWindowInsets is null until the view is attached to a window, and that case gives
        // 0.
        return insets == null ? 0 : insets.getStableInsetBottom();
    }
}
