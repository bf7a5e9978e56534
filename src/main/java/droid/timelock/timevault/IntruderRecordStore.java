/*
 * SQLite helper over one intruders table at schema version 1. Each method opens the database, does
 * a single insert, delete or query, and closes it again, so no connection is kept between calls.
 * Rows are added and read as whole records but deleted by photo path.
 */
package droid.timelock.timevault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Intruder photos taken by the lock screen: file path, time taken and the locked app's name.
 */
public class IntruderRecordStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "intruders.db";
    private static final String TABLE = "intruders";

    public static class Record {
        public String path;
        public String time;
        public String appName;
    }

    public IntruderRecordStore(Context context) {
        // Raising the version from 1 runs onUpgrade, which throws away every stored record.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, time TEXT, appName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops all rows and recreates the table empty instead of migrating the data.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** appName may be null. */
    public void addRecord(String path, String datetime, String appName) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("time", datetime);
        values.put("appName", appName);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE, null, values);
        db.close();
    }

    public void deleteIntruder(String path) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row with that path, duplicates included. An unknown path removes nothing.
        db.delete(TABLE, "path = ?", new String[]{path});
        db.close();
    }

    /** All records, newest first. */
    public ArrayList<Record> getAll() {
        ArrayList<Record> records = new ArrayList<Record>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, new String[]{"path", "time", "appName"},
                null, null, null, null, "_id DESC");
        while (cursor.moveToNext()) {
            Record record = new Record();
            // Indexes 0 to 2 follow the column array passed to the query.
            record.path = cursor.getString(0);
            record.time = cursor.getString(1);
            record.appName = cursor.getString(2);
            records.add(record);
        }
        cursor.close();
        db.close();
        return records;
    }
}
