/*
 * Shows one two-line row per folder with its name above its path; names decides the row count, and
 * getItem returns the path, not the name.
 */
package chooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Two-line rows (name, path) for the restore-folder chooser; names and paths are parallel lists.
 */
public class DirectoryAdapter extends BaseAdapter {
    ArrayList<String> names;
    ArrayList<String> paths;
    LayoutInflater inflater;

    public DirectoryAdapter(ArrayList<String> names, ArrayList<String> paths, Context context) {
        this.names = names;
        this.paths = paths;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // paths must hold at least as many entries as names, or getItem and getView throw for the
        // extra rows.
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled platform two-line row when one is passed in.
        if (convertView == null)
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(names.get(position));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(paths.get(position));
        return convertView;
    }
}
