package droid.multiImage;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.config.AppConfig;

import droid.timelock.timevault.R;

import velrezo.applock.AppLockUtils;

import java.util.List;

/**
 * 
 * It provides the view for the albumView
 *
 *
 */
@SuppressLint("NewApi")
public class AlbumAdapter extends BaseAdapter {

    Context context;
    /**
     * Copied from AppConfig when the adapter is created, so later changes to AppConfig do not
     * resize the thumbnails.
     */
    int screenWidth = AppConfig.screenWidth;
    int screenHeight = AppConfig.screenHeight;
    LayoutInflater inflater;
    RelativeLayout.LayoutParams thumbParams;
    int toggleVisibility=View.GONE;
    List<DeviceImage> albums;
    String coverPath;
    /**
     * Holds the toggle of the row bound most recently and is overwritten on every getView call.
     */
    ToggleButton toggle;
    ImageView coverView;

    /**
     * Initialisation of {@link AlbumAdapter}
     *
     * @param albums which are needed to shown
     */
    public AlbumAdapter(Context context, List<DeviceImage> albums,boolean isOnlyImages) {
        this.albums = albums;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context=context;
        // Falls back to a 720x1280 screen when AppConfig has no size yet, so the thumbnail
        // arithmetic below never yields a 0-pixel square.
        if (screenWidth < 1) {
            screenWidth = 720;
        }
        if (screenHeight < 1)
            screenHeight = 1280;
        // On large screens the size follows the height: 150 px per 1280 px, so a 1280 px tall
        // screen gives 150x150.
        if (TimeNewImageAlbumActivity.largeScreen||TimeNewImageAlbumActivity.xLargeScreen) {
            thumbParams = new RelativeLayout.LayoutParams(screenHeight * 150 / 1280, screenHeight * 150 / 1280);
        } else {
            // Integer arithmetic scaled to a 720 px width: width 320 gives 13 px, width 480 gives
            // 20 px, and width 720 gives 120 px.
            if (screenWidth < 330)
                thumbParams = new RelativeLayout.LayoutParams(screenWidth * 30 / 720, screenWidth * 30 / 720);
            else if (screenWidth < 490)
                thumbParams = new RelativeLayout.LayoutParams(screenWidth * 30 / 720, screenWidth * 30 / 720);
            else
                thumbParams = new RelativeLayout.LayoutParams(screenWidth * 120 / 720, screenWidth * 120 / 720);
        }
        // A single LayoutParams instance is shared by every cover view, so the size and these
        // margins are the same in every row.
        thumbParams.setMargins(2, 2, 2, 2);
    }


    /**
     * Query all the Images from MediaStore which are in {@param albumName}
     * count that images and getting one cover photo for particular album
     *
     * @param albumName the group, whose image count needed
     * @return count of images in group, or screenHeight if the query fails
     */
    private int countImages(String albumName) {

        // Stays at screenHeight only when an exception skips both assignments below.
        int count = screenHeight;
        try {
            ContentResolver cr = context.getContentResolver();
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = null;
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            String[] selectionArgs = {albumName};
            String sortorder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

            // With a null projection every column is returned, and sorting by DATE_TAKEN
            // descending makes the first row the newest image.
            Cursor cur = cr.query(images, projection, selection, selectionArgs, sortorder);

            // A null cursor throws here, and the catch below handles it.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                int column_index = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                // Side effect: getView reads coverPath right after this call, so it must run
                // before the cover image is loaded.
                coverPath = cur.getString(column_index);
                count = cur.getCount();
                cur.close();
            } else {
                cur.close();
                count = 0;
                coverPath = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * @return number of rows in Array list
     */
    @Override
    public int getCount() {
        return albums.size();
    }

    /**
     * @return DeviceImage item at given Position
     */
    @Override
    public Object getItem(int position) {
        return albums.get(position);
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
     * @param convertView A old view to reuse, if possible.
     * @param parent The parent that this view will eventually be attached to
     * @return the particular view to the gridView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            // Inflating with a null parent ignores the root layout params of raw_item_album, and a
            // recycled view is reused as it is.
            v = inflater.inflate(R.layout.raw_item_album, null);
        }

        TextView albumNameText = (TextView) v.findViewById(R.id.textView1);
        albumNameText.setTypeface(AppLockUtils.typeface);

        TextView numImages = (TextView) v.findViewById(R.id.textView2);
        numImages.setTypeface(AppLockUtils.typeface);

        toggle = (ToggleButton) v.findViewById(R.id.toggleButton1);
        toggle.setVisibility(toggleVisibility);
        // A new listener is attached on every bind and replaces the one from the recycled view.
        toggle.setOnCheckedChangeListener(new CheckChangeListener());


        // Names longer than 12 characters are cut to 12 plus "..", so "Downloads_Archive" shows as
        // "Downloads_Ar..".
        String albumName=albums.get(position).fileName;
        if(albumName.length()>12)
            albumName=albumName.substring(0,12)+"..";
        albumNameText.setText(albumName);
        albumNameText.setTypeface(AppLockUtils.typeface);
        coverView = (ImageView) v.findViewById(R.id.imageButton1);
        coverView.setLayoutParams(thumbParams);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if(!albums.get(position).selectable){
            albumNameText.setVisibility(View.VISIBLE);
            // Runs a MediaStore query each time a non-selectable row is bound, and it also sets
            // coverPath for the next line (null for an album without images).
            numImages.setText(countImages(albums.get(position).fileName)+" Image(s)");
            DrawableRequestBuilder gv= Glide.with(context).load(coverPath);
            gv.centerCrop();
            gv.placeholder(R.drawable.error_image);
            gv.diskCacheStrategy(DiskCacheStrategy.NONE);
            gv.error(R.drawable.error_image);
            gv.into(coverView);
        }else {
            numImages.setText("");
            // Enabled and disabled selectable rows differ only in the calls made on the request
            // before it is bound to coverView.
            if(albums.get(position).enabled){
                DrawableRequestBuilder gv= Glide.with(context).load(albums.get(position).path);
                gv.centerCrop();
                gv.error(R.drawable.error_image);
                gv.crossFade();
                gv.into(coverView);
            } else {
                DrawableRequestBuilder gv= Glide.with(context).load(albums.get(position).path);
                gv.centerCrop();
                gv.placeholder(R.drawable.error_image);
                gv.error(R.drawable.error_image);
                gv.into(coverView);
            }
        }

        // The tag must be set before setChecked: on a recycled view, setChecked fires the
        // listener, which reads this tag. The listener then writes the same value back to the
        // current item.
        toggle.setTag(position);
        toggle.setChecked(albums.get(position).selected);

        return v;
    }

    /**
     *
     * It is used to set the particular {@link DeviceImage} is selected or not
     *
     */
    class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * This will be invoked when an icon is clicked
         *
         * @param buttonView togglebutton view
         * @param isChecked boolean flag for the clicked State
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // The tag always holds the Integer position set in getView.
            int position = (Integer) buttonView.getTag();
            albums.get(position).setSelected(isChecked);
        }
    }
}
