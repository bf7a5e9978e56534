package app.vault.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The stored notes of the vault.
 */
public class NoteStore {

    private final VaultDatabase helper;
    private SQLiteDatabase db;

    public NoteStore(Context context) {
        helper = new VaultDatabase(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * @return the number of rows deleted
     */
    public int clearNotes() {
        return db.delete(VaultDatabase.TABLE_NOTES, "1", null);
    }
}
