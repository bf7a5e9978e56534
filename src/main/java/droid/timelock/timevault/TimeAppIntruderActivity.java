/*
 * Shows intruder records in a ListView backed by an in-memory list that onCreate loads once from
 * IntruderRecordStore. Tapping a row starts TimeExpandIntruderActivity with the record's path,
 * time, app name and list position. removeIntruder takes that same position, drops the row from
 * the list and refreshes both the list and the empty-state text. When the screen stops, a delayed
 * check may close it together with the app-lock settings and main screens.
 */
package droid.timelock.timevault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeApplockSettingActivity;

/**
 * Lists the intruder photos, newest first. A row opens TimeExpandIntruderActivity, which removes
 * the row through removeIntruder when it deletes the photo.
 */
public class TimeAppIntruderActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Static handle to the most recently created list screen; set in onCreate and not cleared when
     * the screen is destroyed.
     */
    public static TimeAppIntruderActivity instance;

    /**
     * Positions in this list are the ListView positions, so onItemClick and removeIntruder rely on
     * the two staying in step.
     */
    ArrayList<IntruderRecordStore.Record> records;
    IntruderAdapter adapter;
    TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_intruder);
        instance = this;
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        // The new-intruder mark is cleared once the list has been seen.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isNew", false).commit();
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Rows appear in the order getAll returns; nothing is sorted here.
        records = new IntruderRecordStore(getApplicationContext()).getAll();
        emptyText = (TextView) findViewById(R.id.textView2);
        adapter = new IntruderAdapter();
        ListView listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Runs after the adapter is set, so the empty text matches the loaded list when the screen
        // first shows.
        updateEmptyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IntruderRecordStore.Record record = records.get(position);
        Intent intent = new Intent(this, TimeExpandIntruderActivity.class);
        intent.putExtra("path", record.path);
        intent.putExtra("time", record.time);
        intent.putExtra("appName", record.appName);
        // The row index lets the detail screen name this exact row for removal; it stays valid
        // only while the list is unchanged.
        intent.putExtra("pos", position);
        startActivity(intent);
    }

    /**
     * Removes by index, not by record, so position must come from the current list; an index past
     * the end throws IndexOutOfBoundsException.
     */
    public void removeIntruder(int position) {
        records.remove(position);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * The empty text shows only when no records remain, for example after the last removeIntruder
     * call.
     */
    private void updateEmptyView() {
        emptyText.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }

    class IntruderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a row's first use inflates it; recycled rows are rebound in full below, so no
            // view keeps an earlier record's image or text.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.raw_item_intruder, parent, false);
            }
            IntruderRecordStore.Record record = records.get(position);
            // A path that can't be loaded shows error_image instead of the photo.
            Glide.with(TimeAppIntruderActivity.this)
                    .load(record.path)
                    .error(R.drawable.error_image)
                    .into((ImageView) convertView.findViewById(R.id.imageButton1));
            ((TextView) convertView.findViewById(R.id.textView1)).setText(record.time);
            ((TextView) convertView.findViewById(R.id.textView2)).setText(record.appName);
            return convertView;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The app-lock settings and main screens are passed as the screens under this one; a null
        // entry is skipped.
        AppLockUtils.scheduleCloseCheck(this, TimeApplockSettingActivity.instance, TimeMainActivity.instance);
    }
}
