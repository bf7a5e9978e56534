/*
 * Keeps the lock list in a SQLite table keyed by package name, with one integer state per row.
 * Every public call opens the database through the shared helper, does one insert, delete or
 * query, and closes the helper in a finally block, so no connection stays open between calls.
 * Reads return a new ArrayList of package names. The two write methods differ only in the conflict
 * rule they pass to insertWithOnConflict.
 */
package velrezo.applock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Store of the app-lock list: one row per package with state 1 (locked) or 0 (unlocked).
 */
public class LockedPackagesLoader {

    private static final String DB_NAME = "applock.db";
    private static final String TABLE = "packages";
    private static final String COL_PACKAGE = "package";
    private static final String COL_STATE = "state";

    private final DbHelper helper;

    public LockedPackagesLoader(Context context) {
        helper = new DbHelper(context.getApplicationContext());
    }

    /** Packages with state 1. */
    public ArrayList<String> loadLockedPackages() {
        return query(COL_STATE + " = ?", new String[]{"1"});
    }

    /** Every stored package, locked or not. */
    public ArrayList<String> loadRegisteredPackages() {
        return query(null, null);
    }

    /** Inserts the package only if it is not stored yet. */
    public void registerPackage(String packageName, int state) {
        // With CONFLICT_IGNORE the existing row wins. Registering a package that is already stored
        // as 1 with state 0 leaves it at 1.
        write(packageName, state, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Inserts or updates the package's state. */
    public void setLocked(String packageName, int state) {
        // CONFLICT_REPLACE deletes the clashing row and inserts the new one. Calling this with 0
        // on a locked package leaves one row, with state 0.
        write(packageName, state, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removePackage(String packageName) {
        try {
            helper.getWritableDatabase().delete(TABLE, COL_PACKAGE + " = ?",
                    new String[]{packageName});
        } finally {
            // The helper is closed even if the delete throws, and the next call reopens the
            // database.
            helper.close();
        }
    }

    private void write(String packageName, int state, int conflict) {
        ContentValues values = new ContentValues();
        values.put(COL_PACKAGE, packageName);
        values.put(COL_STATE, state);
        try {
            helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, conflict);
        } finally {
            helper.close();
        }
    }

    private ArrayList<String> query(String selection, String[] args) {
        ArrayList<String> packages = new ArrayList<String>();
        try {
            // Only the package column is fetched, so getString(0) reads the name. A null selection
            // with null args returns every row.
            Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{COL_PACKAGE},
                    selection, args, null, null, null);
            while (cursor.moveToNext()) {
                packages.add(cursor.getString(0));
            }
            cursor.close();
        } finally {
            helper.close();
        }
        return packages;
    }

    static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key on package is what lets insertWithOnConflict detect a duplicate
            // package.
            db.execSQL("CREATE TABLE " + TABLE + " (" + COL_PACKAGE + " TEXT PRIMARY KEY, "
                    + COL_STATE + " INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, so every stored lock state is lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
