/*
 * Feeds a list view one row per ApplicationInfo in the given list, filling the row's image with
 * the app's icon and its text with the app's label, both loaded through the supplied
 * PackageManager.
 */
package adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import droid.timelock.timevault.R;

/**
 * Rows of installed apps (icon and label); getItem gives the ApplicationInfo.
 */
public class AppListAdapter extends BaseAdapter {
    List<ApplicationInfo> apps;
    PackageManager packageManager;
    LayoutInflater inflater;

    /**
     * The list is kept by reference, so later changes to it show only after the list view is told
     * the data changed.
     */
    public AppListAdapter(Context context, List<ApplicationInfo> apps, PackageManager packageManager) {
        this.apps = apps;
        this.packageManager = packageManager;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a row this adapter inflated before, so only its icon and label
        // are replaced.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_app_list, parent, false);
        ApplicationInfo app = apps.get(position);
        ((ImageView) convertView.findViewById(R.id.imageButton1)).setImageDrawable(app.loadIcon(packageManager));
        ((TextView) convertView.findViewById(R.id.textView1)).setText(app.loadLabel(packageManager));
        return convertView;
    }
}
