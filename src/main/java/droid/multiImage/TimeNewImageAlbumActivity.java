/*
 * Builds a grid of image albums from MediaStore and serves as the first step of a two-screen
 * picker. It passes the tapped album's name to the photo screen under request code 1 and sends
 * that screen's OK result straight back to its own caller. loadAlbums is static and takes the
 * table as a parameter, so the video album screen reuses it. onCreate also stores screen-size and
 * orientation flags in public static fields, and onStop hands the lock check to AppLockUtils.
 */
package droid.multiImage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeImportActivity;
import droid.timelock.timevault.TimeMainActivity;

import velrezo.applock.AppLockUtils;

import java.util.ArrayList;

/**
 * Lists the device's image albums (MediaStore buckets). A picked album opens
 * TimeNewImagePhotoActivity, and its chosen "paths" are returned to the caller.
 */
public class TimeNewImageAlbumActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Set to the newest instance in each onCreate and not cleared here, so it can still refer to a
     * finished activity.
     */
    public static Activity instance;
    /**
     * Recomputed from the current configuration in every onCreate. isTablet is true for both large
     * and xlarge layouts.
     */
    public static boolean isLandscape, isTablet, largeScreen, xLargeScreen;

    /**
     * Kept in the same order as the grid, so a click position indexes straight into it.
     */
    ArrayList<DeviceImage> albums;

    /**
     * One entry per bucket name of the given MediaStore table (images here, videos for
     * TimeNewVideoAlbumActivity), holding the path of the bucket's newest item.
     */
    public static ArrayList<DeviceImage> loadAlbums(ContentResolver resolver, Uri table) {
        ArrayList<DeviceImage> list = new ArrayList<>();
        // Holds the bucket names already seen, so each bucket yields only one entry.
        ArrayList<String> names = new ArrayList<>();
        Cursor cur = resolver.query(table,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.MediaColumns.DATE_TAKEN + " DESC");
        // A null cursor gives an empty list, which leaves the grid empty instead of throwing.
        if (cur == null)
            return list;
        // Rows arrive newest first because of the DATE_TAKEN DESC sort. The first row seen for a
        // bucket therefore supplies that album's path, and later rows of the same bucket are
        // skipped. For example, with rows Camera/b.jpg, Camera/a.jpg, Saved/c.jpg the result is
        // two albums, holding b.jpg and c.jpg.
        while (cur.moveToNext()) {
            String path = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA));
            String name = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
            // Rows with a null bucket name are dropped. The contains check is a linear scan over
            // the names seen so far.
            if (name != null && !names.contains(name)) {
                names.add(name);
                list.add(new DeviceImage(path, false, name, false));
            }
        }
        cur.close();
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Configuration config = getResources().getConfiguration();
        // Only the size bits are compared, so exactly one of largeScreen and xLargeScreen can be
        // true.
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        largeScreen = size == Configuration.SCREENLAYOUT_SIZE_LARGE;
        xLargeScreen = size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        isTablet = largeScreen || xLargeScreen;
        isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        setContentView(R.layout.activity_album);
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
        TextView title = (TextView) findViewById(R.id.textView1);
        title.setText("Image Gallery");
        title.setTypeface(AppLockUtils.typeface);
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        albums = loadAlbums(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        GridView gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(new AlbumAdapter(this, albums, true));
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, TimeNewImagePhotoActivity.class);
        intent.putExtra("albumName", albums.get(position).fileName);
        // Request code 1 has to match the check in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result leaves this screen open so another album can be picked.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Intent result = new Intent();
            // The list is forwarded as received. It is null if the photo screen set no "paths"
            // extra.
            result.putExtra("paths", data.getStringArrayListExtra("paths"));
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This runs on every stop, including when the photo screen covers this one.
        AppLockUtils.scheduleCloseCheck(this, TimeMainActivity.instance, TimeImportActivity.activeInstance);
    }
}
