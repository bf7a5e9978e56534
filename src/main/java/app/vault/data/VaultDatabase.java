/*
 * Opens vault.db at schema version 1 and creates the contents, folders, notes and voices tables
 * when the file is first created; each store builds its own instance of this helper over the same
 * file.
 */
package app.vault.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the vault stores, one table per store.
 */
class VaultDatabase extends SQLiteOpenHelper {

    static final String TABLE_CONTENTS = "contents";
    static final String TABLE_FOLDERS = "folders";
    static final String TABLE_NOTES = "notes";
    static final String TABLE_VOICES = "voices";

    VaultDatabase(Context context) {
        super(context, "vault.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not exist yet; these column names must match the stores'
        // queries, such as path2, source_path and thumbnail.
        db.execSQL("create table contents(_id integer primary key autoincrement, path2 text, source_path text, thumbnail text)");
        db.execSQL("create table folders(_id integer primary key autoincrement, name text, path text)");
        db.execSQL("create table notes(_id integer primary key autoincrement, name text, path text)");
        db.execSQL("create table voices(_id integer primary key autoincrement, path text, name text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only one
    }
}
