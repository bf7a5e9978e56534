package app.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Hashtable;

/**
 * This store wrapper provides capabilities to open and close a
 * {@link SettingsDatabase} and read its settings.
 * <p>
 * A store is an object representation for settings items being persisted in a
 * local database provided by {@code SQLite}.
 */
public class SettingsStore implements MediaSession {

	/**
	 * A setting entry of the table returned by the
	 * {@link #readAll()} operation.
	 */
	public static class Setting {
		public String key = null;
		public String value = null;
	}

	SQLiteOpenHelper dbHelper;

	public SettingsStore(final Context ctx) {
		dbHelper = new SettingsDatabase(ctx);
	}

	/**
	 * Nothing is opened here. readAll opens the database when it is called.
	 */
	@Override
	public void start() {
		/* no op */
	}

	/**
	 * Reads all elements from the database into a table of settings
	 * objects.
	 * 
	 * @return A table indexed by the setting key containing a list of
	 *         {@link Setting} object.
	 */
	public Hashtable<String, Setting> readAll() {
		// Columns are read by position: 1 is the key and 2 the value. An empty table gives an
		// empty map. Rows with the same name keep the last one read.
		final Hashtable<String, Setting> table = new Hashtable<String, Setting>();
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final String query = SQLiteQueryBuilder.buildQueryString(false, "settings", SettingsDatabase.columns, null, null, null, null, null);
		final Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			final Setting row = new Setting();
			row.key = cursor.getString(1);
			row.value = cursor.getString(2);
			table.put(row.key, row);
			cursor.moveToNext();
		}
		// The cursor and database are closed after each read, so every call to readAll reopens it.
		cursor.close();
		db.close();
		return table;
	}

	@Override
	public void close() {
		// Closes the helper, which readAll reopens if it is called again.
		dbHelper.close();
	}
}
