/*
 * Holds a mutable list of ManagedFile entries; getItems hands out the list itself, so callers add
 * and remove through it.
 */
package app.vault.data;

import droid.timelock.timevault.TimeLockApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A cached list of managed files.
 */
public class MediaList {

    private final List<TimeLockApplication.ManagedFile> items = new ArrayList<>();

    public List<TimeLockApplication.ManagedFile> getItems() {
        return items;
    }
}
