/*
 * Binds FileItem rows for the vault browser: the name in the shared typeface, a fixed icon for
 * folders and notes or a Glide thumbnail of the file, and a ToggleButton tied to the item's
 * selected flag. Selection is stored on the FileItem objects themselves, so the selection methods
 * read and write the list the caller passed in. Whether toggles show depends on the static
 * selectionMode, which every adapter shares, and on this adapter's pickerMode. None of the methods
 * here notifies the list, so callers must refresh it after changes.
 */
package gallery.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import app.config.AppConfig;
import droid.timelock.timevault.FileItem;
import droid.timelock.timevault.R;
import velrezo.applock.AppLockUtils;

/**
 * Rows of the vault's file list or grid: an icon by type (a thumbnail for images and videos), the
 * name, and a selection toggle shown only in selection mode and never in picker mode.
 */
public class FileAdapter extends BaseAdapter {

    /** Row layout for the adapters created next; each adapter copies it when it is built. */
    public static int layoutResId;
    /** True while the rows show their selection toggles. */
    public static boolean selectionMode;

    Activity activity;
    ArrayList<FileItem> items;
    /**
     * Set per adapter; when true, toggles stay hidden whatever selectionMode says.
     */
    boolean pickerMode;
    int layout;
    LayoutInflater inflater;

    public FileAdapter(Activity activity, ArrayList<FileItem> items, boolean pickerMode) {
        this.activity = activity;
        // The list is kept by reference, so selected flags written here are visible to whoever
        // holds it.
        this.items = items;
        this.pickerMode = pickerMode;
        this.layout = layoutResId;
        inflater = LayoutInflater.from(activity);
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

    /**
     * Only VISIBLE turns selection mode on, while GONE and INVISIBLE both turn it off. The field
     * is static, so the change reaches every FileAdapter, and rows show it only when they are next
     * bound.
     */
    public void setSelectionVisibility(int visibility) {
        selectionMode = visibility == View.VISIBLE;
    }

    /**
     * Clears the flags only; toggles already on screen keep their state until the rows are
     * rebound.
     */
    public void clearSelection() {
        for (FileItem item : items) {
            item.selected = false;
        }
    }

    /**
     * An index outside the list throws; the row isn't redrawn.
     */
    public void selectPosition(int position) {
        items.get(position).selected = true;
    }

    /**
     * Paths come back in list order, and the list is empty when nothing is selected.
     */
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        for (FileItem item : items) {
            if (item.selected)
                paths.add(item.path);
        }
        return paths;
    }

    public ArrayList<FileItem> getSelectedItems() {
        ArrayList<FileItem> selected = new ArrayList<FileItem>();
        for (FileItem item : items) {
            if (item.selected)
                selected.add(item);
        }
        return selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates with the layout copied at construction, not the current layoutResId.
        if (convertView == null)
            convertView = inflater.inflate(layout, parent, false);
        FileItem item = items.get(position);

        TextView name = (TextView) convertView.findViewById(R.id.textView1);
        name.setText(item.name);
        name.setTypeface(AppLockUtils.typeface);

        ImageView icon = (ImageView) convertView.findViewById(R.id.imageButton1);
        // Clearing Glide first stops an earlier thumbnail request on a recycled row from later
        // overwriting the fixed icon.
        if (item.type == AppConfig.TYPE_FOLDER) {
            Glide.clear(icon);
            icon.setImageResource(R.drawable.ic_folder);
        } else if (item.type == AppConfig.TYPE_NOTE) {
            Glide.clear(icon);
            icon.setImageResource(R.drawable.ic_note);
        } else {
            // Videos use error_video and every other non-folder, non-note type uses error_image,
            // both while loading and on failure.
            int errorImage = item.type == AppConfig.TYPE_VIDEO ? R.drawable.error_video : R.drawable.error_image;
            DrawableRequestBuilder request = Glide.with(activity).load(new File(item.path));
            request.centerCrop();
            request.placeholder(errorImage);
            request.error(errorImage);
            request.into(icon);
        }

        ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
        // Kept unfocusable so that the ListView row still receives item clicks.
        toggle.setFocusable(false);
        toggle.setVisibility(selectionMode && !pickerMode ? View.VISIBLE : View.GONE);
        // The listener is removed first so that showing a recycled row's state changes no item.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(item.selected);
        // A fresh listener per bind ties the toggle to this row's item, not to the item the
        // recycled row showed before.
        toggle.setOnCheckedChangeListener(new SelectListener(item));
        return convertView;
    }

    class SelectListener implements CompoundButton.OnCheckedChangeListener {
        private final FileItem item;

        SelectListener(FileItem item) {
            this.item = item;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the flag changes; the adapter isn't notified.
            item.selected = isChecked;
        }
    }
}
