/*
 * Builds the app-lock rows on a worker thread, then swaps them into the adapter on the UI thread
 * and tells the optional listener that loading is over. The rows are a header with no package,
 * Wi-Fi and Bluetooth rows whose lock state comes from default SharedPreferences, then each
 * installed package that is launchable or registered, except this app, marked locked when its name
 * is in the locked-package list. getView shows the icon and lock image only for lockable rows.
 */
package applist.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import droid.timelock.timevault.R;
import velrezo.applock.AppLockUtils;
import velrezo.applock.LockedPackagesLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Rows of the app-lock list: a header, Wi-Fi, Bluetooth, then the apps sorted by label. The rows
 * are loaded off the UI thread.
 */
public class ItemAdapter extends BaseAdapter {

    /**
     * Called on the UI thread once rows are loaded, to stop the loading indicator and hide the
     * status.
     */
    public interface Listener {
        void setLoading(boolean flag);

        void hideStatus();
    }

    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * Read and replaced only on the UI thread; the worker builds a separate list and never touches
     * this one.
     */
    private final ArrayList<AppItem> items = new ArrayList<AppItem>();
    /**
     * May stay null; finished loading then shows only through notifyDataSetChanged.
     */
    private Listener listener;

    public ItemAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        // Started after the caller's onCreate, so packages it registers there are listed too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Loading runs on a plain thread because it queries the package manager and loads
                // every label and icon.
                new Thread(new LoadTask()).start();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled row is passed in.
            convertView = inflater.inflate(R.layout.raw_item_applist, parent, false);
        }
        AppItem item = items.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.imageButton1);
        ImageView lock = (ImageView) convertView.findViewById(R.id.applist_item_image);
        TextView label = (TextView) convertView.findViewById(R.id.textView1);
        label.setText(item.label);
        label.setTypeface(AppLockUtils.typeface);
        // The header has no package, so its icon and lock image are hidden; a recycled header row
        // gets them visible again through the lockable branch.
        if (item.isLockable()) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(item.icon);
            lock.setVisibility(View.VISIBLE);
            // The lock state picks the closed or open padlock image.
            lock.setImageResource(item.locked ? R.drawable.app_lock : R.drawable.app_unlock);
        } else {
            icon.setVisibility(View.GONE);
            lock.setVisibility(View.GONE);
        }
        return convertView;
    }

    private ArrayList<AppItem> loadRows() {
        PackageManager pm = activity.getPackageManager();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        LockedPackagesLoader loader = new LockedPackagesLoader(activity);
        ArrayList<String> locked = loader.loadLockedPackages();

        ArrayList<AppItem> rows = new ArrayList<AppItem>();
        // The null package marks this row as the header.
        rows.add(new AppItem(null, "Lock apps and connections", null, false));
        // Wi-Fi and Bluetooth use the fixed names com.wifi and com.bt so they count as lockable,
        // with state from the wifiLock and btLock preferences, default unlocked.
        rows.add(new AppItem("com.wifi", "Wi-Fi",
                activity.getDrawable(R.drawable.wifi), prefs.getBoolean("wifiLock", false)));
        rows.add(new AppItem("com.bt", "Bluetooth",
                activity.getDrawable(R.drawable.bluetooth), prefs.getBoolean("btLock", false)));

        // A LinkedHashSet drops packages found both by the launcher query and in the registered
        // list, keeping first-seen order until sorting.
        Set<String> packages = new LinkedHashSet<String>();
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        packages.addAll(loader.loadRegisteredPackages());
        // This app never lists itself.
        packages.remove(activity.getPackageName());

        ArrayList<AppItem> apps = new ArrayList<AppItem>();
        for (String packageName : packages) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                // The locked flag is a contains check on the loaded list of locked package names.
                apps.add(new AppItem(packageName, info.loadLabel(pm).toString(),
                        info.loadIcon(pm), locked.contains(packageName)));
            } catch (PackageManager.NameNotFoundException e) {
                // not installed (or the Wi-Fi/Bluetooth rows): not listed here
            }
        }
        // Sorted case-insensitively by label, so "alpha" comes before "Beta"; the fixed rows stay
        // on top because they are added first.
        Collections.sort(apps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem a, AppItem b) {
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        rows.addAll(apps);
        return rows;
    }

    class LoadTask implements Runnable {
        @Override
        public void run() {
            // Built entirely on the worker thread.
            final ArrayList<AppItem> rows = loadRows();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Replaced on the UI thread in one go, so the list view never sees a
                    // half-built list.
                    items.clear();
                    items.addAll(rows);
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.setLoading(false);
                        listener.hideStatus();
                    }
                }
            });
        }
    }
}
