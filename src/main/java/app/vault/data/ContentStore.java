/*
 * Reads and clears the contents table of the vault database through its own helper; open must run
 * before queryPage or clearContents, since db stays null until then, and close releases the
 * helper's connection.
 */
package app.vault.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The stored media items of the vault.
 */
public class ContentStore {

    private final VaultDatabase helper;
    private SQLiteDatabase db;

    public ContentStore(Context context) {
        helper = new VaultDatabase(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * Returns rows in _id order as MediaItems; offset 20 and limit 10 yields at most the 21st to
     * 30th rows, and an empty list past the end.
     */
    public ArrayList<MediaItem> queryPage(int offset, int limit) {
        ArrayList<MediaItem> items = new ArrayList<>();
        Cursor cursor = db.rawQuery("select path2, source_path, thumbnail from contents order by _id limit ? offset ?",
                new String[]{Integer.toString(limit), Integer.toString(offset)});
        try {
            while (cursor.moveToNext()) {
                items.add(new MediaItem(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            cursor.close();
        }
        return items;
    }

    /**
     * @return the number of rows deleted
     */
    public int clearContents() {
        // A where clause of "1" matches every row while still letting delete report the count.
        return db.delete(VaultDatabase.TABLE_CONTENTS, "1", null);
    }
}
