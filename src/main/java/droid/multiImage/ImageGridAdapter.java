package droid.multiImage;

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
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import callback.SelectionListener;

import app.config.AppConfig;

import droid.timelock.timevault.R;

import java.util.ArrayList;
import java.util.List;

/**
 * It provides the view for the gridview of selected photos and their thumbnails
 *
 *
 */
@SuppressLint("NewApi")
public class ImageGridAdapter extends BaseAdapter {

    Context context;
    /**
     * Unlike AlbumAdapter, there is no fallback for unset sizes, so a width or height of 0 gives
     * 0x0 thumbnails.
     */
    int width = AppConfig.screenWidth;
    int height = AppConfig.screenHeight;
    int toggleVisibility = View.GONE;
    LayoutInflater inflater;
    LinearLayout.LayoutParams thumbParams;
    SelectionListener selectionListener;
    List<DeviceImage> items;
    /**
     * selectedCount is kept in step with the items by the click listener and the bulk methods.
     * itemCount is refreshed only when getCount is called.
     */
    int selectedCount, itemCount;
    boolean allSelected;

    /**
     * Initialisation of {@link ImageGridAdapter}
     *
     * @param items device image entities to show
     * @param listener The selection listener
     */
    public ImageGridAdapter(Context context, List<DeviceImage> items, boolean isOnlyImages, SelectionListener listener) {
        this.items = items;
        selectionListener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        // On large screens the size is 180 px per 480 px of height, so a height of 800 gives
        // 300x300.
        if (TimeNewImageAlbumActivity.largeScreen||TimeNewImageAlbumActivity.xLargeScreen) {
            thumbParams = new LinearLayout.LayoutParams(height * 180 / 480, height * 180 / 480);
        } else {
            // Narrow screens get 160/480 of the width (320 gives 106 px), mid screens 150/480 (480
            // gives 150 px), and wider ones 160/480 again (720 gives 240 px).
            if (width < 330)
                thumbParams = new LinearLayout.LayoutParams(width * 160 / 480, width * 160 / 480);
            else if (width < 490)
                thumbParams = new LinearLayout.LayoutParams(width * 150 / 480, width * 150 / 480);
            else
                thumbParams = new LinearLayout.LayoutParams(width * 160 / 480, width * 160 / 480);
        }
    }

    /**
     * @return number of rows in Array list
     */
    @Override
    public int getCount() {
        // Cached here because the select-all logic compares selectedCount against it.
        itemCount = items.size();
        return itemCount;
    }

    /**
     * @return DeviceImage item at given Position
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * @return position as ID of Item
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * It set the adapters view of particular index
     * all data loaded lazily
     *
     * @param position from which to set the data
     * @param view A old view to reuse, if possible.
     * @param parent The parent that this view will eventually be attached to
     * @return the particular view to the gridView
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        // Lookups and listeners are set up once per inflated view, and recycled views reuse the
        // holder stored in the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.raw_item_image, null);
            holder = new ViewHolder();
            holder.checkBox = (ToggleButton) view.findViewById(R.id.toggleButton1);
            holder.checkBox.setOnClickListener(new ItemClickListener());
            holder.thumbnail = (ImageView) view.findViewById(R.id.imageButton1);
            holder.mask = (ImageView) view.findViewById(R.id.iv_mask);
            // The mask is hidden only when the view is inflated, and nothing here shows it again.
            holder.mask.setVisibility(View.GONE);
            holder.thumbnail.setLayoutParams(thumbParams);
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Applied on every bind, so a setToggleVisibility call takes effect on views drawn
        // afterwards.
        holder.checkBox.setVisibility(toggleVisibility);

        DrawableRequestBuilder gv = Glide.with(context).load(items.get(position).path);
        gv.centerCrop();
        gv.placeholder(R.drawable.error_image);
        gv.error(R.drawable.error_image);
        gv.diskCacheStrategy(DiskCacheStrategy.NONE);
        gv.into(holder.thumbnail);
        // setChecked below does not change selectedCount, because counting happens in onClick
        // rather than in a checked-change listener.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(items.get(position).selected);
        return view;
    }

    /**
     * This will be invoked when an item in the listView is clicked
     */
    class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The position comes from the tag set in the most recent getView call for this view.
            int position = (Integer) v.getTag();
            boolean checked = !items.get(position).selected;
            items.get(position).setSelected(checked);
            // Counts by single steps from the item's previous state, so it stays correct only
            // while every change goes through this listener or the bulk methods.
            selectedCount = checked ? ++selectedCount : --selectedCount;
            selectionListener.onSelectionChanged(selectedCount);
            // Uses itemCount from the last getCount call. Selecting every item one by one makes
            // the next toggleSelectAll deselect all.
            allSelected = selectedCount == itemCount;
        }
    }

    /**
     * Sets the visibility of the toggle buttons
     *
     * @param visibility visibility of the toggle buttons
     */
    public void setToggleVisibility(int visibility) {
        toggleVisibility = visibility;
    }

    /**
     * A class to decrease the code for repeat function by hold widget views
     */
    private class ViewHolder {
        ImageView thumbnail, mask;
        ToggleButton checkBox;
    }

    /**
     * 
     * @return Selected image path Array List from DeviceImages
     */
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        for (DeviceImage item : items) {
            if (item.getSelected()) {
                paths.add(item.path);
            }
        }
        return paths;
    }

    /**
     * Deselects every item and reports zero selected items
     */
    public void clearSelection() {
        for (DeviceImage item : items) {
            item.selected = false;
        }
        allSelected = false;
        selectedCount = 0;
        selectionListener.onSelectionChanged(0);
        // Redraws the rows so the checkboxes match the cleared flags.
        notifyDataSetChanged();
    }

    /**
     * Selects all items, or deselects all of them if all were selected
     */
    public void toggleSelectAll() {
        // Flips the stored flag rather than checking the items, so the result depends on the last
        // recorded state.
        allSelected = !allSelected;
        for (DeviceImage item : items) {
            item.selected = allSelected;
        }
        // Taken from the cached itemCount, for example 25 when getCount last returned 25.
        selectedCount = allSelected ? itemCount : 0;
        selectionListener.onSelectionChanged(selectedCount);
        notifyDataSetChanged();
    }
}
