/*
 * Binds a list of DeviceImage entries to album grid rows and sizes every thumbnail from the screen
 * width once, in the constructor. Selectable entries load their own path into the thumbnail. Other
 * entries are treated as albums: their name is used to query MediaStore for a video count and the
 * newest video path. queryVideoCount leaves that path in the shared latestVideoPath field, and
 * getView loads it straight after. Each row's toggle writes its checked state back to the entry at
 * the position stored in the toggle's tag.
 */
package droid.multiVideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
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

import app.config.AppConfig;

import droid.multiImage.DeviceImage;
import droid.timelock.timevault.R;

import java.util.List;

@SuppressLint("NewApi")
public class AlbumAdapter extends BaseAdapter {
    List<DeviceImage> albums;
    LayoutInflater inflater;
    Context context;
    int screenWidth, defaultCount;
    ToggleButton selectToggle;
    ImageView thumbnail;
    String latestVideoPath;
    int toggleVisibility = View.GONE;
    ImageView maskView;
    RelativeLayout.LayoutParams imageParams;

    public AlbumAdapter(Context context, List<DeviceImage> albums) {
        this.albums = albums;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.screenWidth = AppConfig.screenWidth;
        this.defaultCount = AppConfig.screenHeight;
        // Each thumbnail side is a base size times screenWidth/720, using integer division. At 720
        // wide the last branch gives 150x150, at 480 wide the middle branch gives 130*480/720 = 86
        // square, and at 320 wide the first branch gives 53 wide by 55 high.
        if (screenWidth < 330) {
            imageParams = new RelativeLayout.LayoutParams((120 * screenWidth) / 720, (125 * screenWidth) / 720);
        } else if (screenWidth < 490) {
            imageParams = new RelativeLayout.LayoutParams((130 * screenWidth) / 720, (130 * screenWidth) / 720);
        } else {
            imageParams = new RelativeLayout.LayoutParams((150 * screenWidth) / 720, (150 * screenWidth) / 720);
        }
        imageParams.setMargins(2, 2, 2, 2);
    }

    // Counts the videos of an album and remembers the newest one's path for the thumbnail.
    private int queryVideoCount(String albumName) {
        int count = 0;
        try {
            // Sorting by DATE_TAKEN descending puts the newest video first, so moveToFirst reads
            // the latest path. With zero rows, latestVideoPath is null.
            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] {albumName}, MediaStore.Video.Media.DATE_TAKEN + " DESC");
            count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                latestVideoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                count = cursor.getCount();
            } else {
                latestVideoPath = null;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            // If the query or the cursor throws, the method returns defaultCount instead of a
            // counted value.
            count = defaultCount;
        }
        return count;
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.raw_item_album, null);
        }
        TextView tvAlbum = (TextView) convertView.findViewById(R.id.textView1);
        TextView tvImageCount = (TextView) convertView.findViewById(R.id.textView2);
        // No holder is kept, so views are looked up on every bind; the selectToggle, thumbnail and
        // maskView fields refer to the row bound last. The mask shows only on enabled selectable
        // rows, and the count only on album rows.
        selectToggle = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
        selectToggle.setVisibility(toggleVisibility);
        // A new listener on every bind holds no state of its own. It reads the position from the
        // toggle's tag when the state changes, so replacing it does no harm.
        selectToggle.setOnCheckedChangeListener(new ToggleListener());

        String albumName = albums.get(position).fileName;
        // Names longer than nine characters are cut to nine plus two dots, so "Screenshots"
        // becomes "Screensho..".
        if (albumName.length() > 9) {
            albumName = albumName.substring(0, 9) + "..";
        }
        tvAlbum.setText(albumName);

        thumbnail = (ImageView) convertView.findViewById(R.id.imageButton1);
        maskView = (ImageView) convertView.findViewById(R.id.iv_mask);
        maskView.setVisibility(View.GONE);
        thumbnail.setLayoutParams(imageParams);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (albums.get(position).selectable) {
            // Selectable entries show their own file rather than an album count, so the count text
            // is blanked in case a recycled row still holds one.
            tvImageCount.setText("");
            if (albums.get(position).enabled)
                maskView.setVisibility(View.VISIBLE);
            DrawableRequestBuilder req = Glide.with(context).load(albums.get(position).path);
            req.placeholder(R.drawable.error_video);
            req.error(R.drawable.error_video);
            req.into(thumbnail);
        } else {
            tvAlbum.setVisibility(View.VISIBLE);
            // The count query has to run before the load below, because it sets the
            // latestVideoPath that the load reads.
            tvImageCount.setText(queryVideoCount(albums.get(position).fileName) + " Video(s)");
            DrawableRequestBuilder req = Glide.with(context).load(latestVideoPath);
            req.placeholder(R.drawable.error_video);
            req.error(R.drawable.error_video);
            req.into(thumbnail);
        }

        // The tag is set before setChecked so that on a recycled row, any checked-change callback
        // resolves to this position and not to the row's previous one.
        selectToggle.setTag(position);
        selectToggle.setChecked(albums.get(position).selected);

        return convertView;
    }

    class ToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag holds the Integer position stored by getView. The state is saved on the
            // entry so it is restored when the row is bound again.
            int position = (Integer) buttonView.getTag();
            albums.get(position).setSelected(isChecked);
        }

    }

}
