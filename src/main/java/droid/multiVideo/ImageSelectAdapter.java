/*
 * Binds DeviceImage entries to thumbnail cells and tracks a multi-selection over them. The
 * selection itself lives in each entry's selected flag. selectedCount, totalCount and allSelected
 * summarize it, and every change to selectedCount is reported to the SelectionListener. totalCount
 * is refreshed only when getCount runs, so select-all and the click handler use the size from the
 * last getCount call. Visibility set through setToggleVisibility takes effect on cells as they are
 * next bound.
 */
package droid.multiVideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import app.config.AppConfig;

import droid.multiImage.DeviceImage;
import droid.timelock.timevault.R;

import callback.SelectionListener;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ImageSelectAdapter extends BaseAdapter {
    List<DeviceImage> images;
    LayoutInflater inflater;
    SelectionListener callback;
    Context context;
    int selectedCount, totalCount, screenWidth;
    boolean allSelected;
    int toggleVisibility = View.GONE;
    LinearLayout.LayoutParams imageParams;

    /**
     * Holds the views found once per inflated cell and is kept in the cell's tag, so recycled
     * cells skip the lookups.
     */
    private class ViewHolder {
        ToggleButton checkBox;
        ImageView thumbnail;
    }

    public ImageSelectAdapter(Context context, List<DeviceImage> images, SelectionListener callback) {
        this.images = images;
        this.callback = callback;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.screenWidth = AppConfig.screenWidth;
        // The cell side is a base size times screenWidth/480, using integer division. The first
        // two branches share the 140 base: a 480 wide screen gets 140 square cells and a 1080 wide
        // screen gets 150*1080/480 = 337.
        if (screenWidth < 330) {
            imageParams = new LinearLayout.LayoutParams((140 * screenWidth) / 480, (140 * screenWidth) / 480);
        } else if (screenWidth < 490) {
            imageParams = new LinearLayout.LayoutParams((140 * screenWidth) / 480, (140 * screenWidth) / 480);
        } else {
            imageParams = new LinearLayout.LayoutParams((150 * screenWidth) / 480, (150 * screenWidth) / 480);
        }
        imageParams.setMargins(2, 2, 2, 2);
    }

    public void clearSelection() {
        for (DeviceImage item: images) {
            item.selected = false;
        }
        // Leaving allSelected false means the next toggleSelectAll selects everything.
        allSelected = false;
        selectedCount = 0;
        callback.onSelectionChanged(selectedCount);
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedPaths() {
        // Paths come back in list order, and an empty list means nothing is selected.
        ArrayList<String> paths = new ArrayList<String>();
        for (DeviceImage item: images) {
            if (item.getSelected())
                paths.add(item.path);
        }
        return paths;
    }

    public void toggleSelectAll() {
        // The flip starts from allSelected, which clicks also update. If every item was picked one
        // by one, this call deselects them all.
        allSelected = !allSelected;
        for (DeviceImage item: images) {
            item.selected = allSelected;
        }
        // Uses totalCount from the last getCount call, for example 12 after a grid of 12 entries
        // was laid out.
        selectedCount = allSelected ? totalCount : 0;
        callback.onSelectionChanged(selectedCount);
        notifyDataSetChanged();
    }

    public void setToggleVisibility(int toggleVisibility) {
        this.toggleVisibility = toggleVisibility;
    }

    @Override
    public int getCount() {
        // Caching the size here supplies totalCount to toggleSelectAll and to the click handler.
        totalCount = images.size(); 
        return totalCount;
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.raw_item_image, null);
            holder = new ViewHolder();
            holder.checkBox = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
            // A click listener is used rather than a checked-change one, so the setChecked call
            // during binding never changes the counts; only taps do.
            holder.checkBox.setOnClickListener(new ItemClickListener());
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageButton1);
            holder.thumbnail.setLayoutParams(imageParams);
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.checkBox.setVisibility(toggleVisibility);

        // Only selectable items load a thumbnail; others clear the one a recycled row shows.
        if (images.get(position).selectable) {
            DrawableRequestBuilder req = Glide.with(context).load(images.get(position).path);
            req.placeholder(R.drawable.error_video);
            req.error(R.drawable.error_video);
            req.into(holder.thumbnail);
        } else {
            // Clearing the request stops an earlier load for a recycled cell from landing in this
            // non-selectable one.
            Glide.clear(holder.thumbnail);
            holder.thumbnail.setImageResource(R.drawable.error_video);
        }

        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(images.get(position).selected);

        return convertView;
    }

    class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int pos = (Integer) view.getTag();
            // The new state comes from the entry, not the toggle. With 3 of 5 selected, tapping an
            // unselected item raises the count to 4.
            boolean checked = !images.get(pos).selected;
            images.get(pos).setSelected(checked);
            selectedCount = checked ? selectedCount + 1 : selectedCount - 1;
            callback.onSelectionChanged(selectedCount);
            // Recomputed after each tap: at 5 of 5 it turns true, so a following toggleSelectAll
            // clears everything.
            allSelected = selectedCount == totalCount;
        }
    }
}
