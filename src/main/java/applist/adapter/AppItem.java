package applist.adapter;

import android.graphics.drawable.Drawable;

/**
 * One row of the app-lock list. A header row has no package and cannot be locked.
 */
public class AppItem {

    public String packageName;
    public String label;
    public Drawable icon;
    public boolean locked;

    public AppItem(String packageName, String label, Drawable icon, boolean locked) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.locked = locked;
    }

    public boolean isLockable() {
        return packageName != null;
    }
}
