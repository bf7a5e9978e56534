/*
 * Reads and clears the voices table through its own database helper; open must come before
 * queryPage or clearMemos, because db is null until it runs.
 */
package app.vault.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The stored voice memos of the vault.
 */
public class VoiceMemoStore {

    private final VaultDatabase helper;
    private SQLiteDatabase db;

    public VoiceMemoStore(Context context) {
        helper = new VaultDatabase(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * Pages memos in _id order with limit and offset passed as bind arguments; offset 0 and limit
     * 50 gives the first fifty, fewer near the end.
     */
    public ArrayList<VoiceMemo> queryPage(int offset, int limit) {
        ArrayList<VoiceMemo> memos = new ArrayList<>();
        Cursor cursor = db.rawQuery("select path, name from voices order by _id limit ? offset ?",
                new String[]{Integer.toString(limit), Integer.toString(offset)});
        try {
            while (cursor.moveToNext()) {
                memos.add(new VoiceMemo(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        return memos;
    }

    /**
     * @return the number of rows deleted
     */
    public int clearMemos() {
        // The "1" clause deletes all rows and returns how many went.
        return db.delete(VaultDatabase.TABLE_VOICES, "1", null);
    }
}
