/*
 * Two static helpers that share no state and can be called in any order. One turns a theme
 * attribute into the resource id it points to. The other resizes floating windows on large and
 * extra-large screens.
 */
package droid.applock.lockpattern;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;

public class UI {

    /** The resource id the theme attribute points to, or 0. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes the theme follow references, so an attribute that points at another
        // attribute still ends at a resource id. A failed lookup falls through to 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** Gives a floating (dialog) window a fixed share of a large screen's width. */
    public static void adjustDialogSizeForLargeScreens(Window window) {
        // Non-floating, full-screen windows keep the layout they already have.
        if (!window.isFloating()) {
            return;
        }
        // The mask keeps only the size bits of screenLayout and drops the other flags packed into
        // it.
        int screenSize = window.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE
                && screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return;
        }
        DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
        // A square screen counts as landscape. For example, 1200x1920 gives a width of 960 (0.8),
        // while 1920x1200 gives 1152 (0.6). The height always wraps its content.
        boolean portrait = metrics.widthPixels < metrics.heightPixels;
        window.setLayout((int) (metrics.widthPixels * (portrait ? 0.8f : 0.6f)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
