package app.vault.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The stored folders of the vault.
 */
public class FolderStore {

    private final VaultDatabase helper;
    private SQLiteDatabase db;

    public FolderStore(Context context) {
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
    public int clearFolders() {
        return db.delete(VaultDatabase.TABLE_FOLDERS, "1", null);
    }
}
