package app.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Encapsulates the open and close database operations.
 * <p>
 * Databases in {@code SQLite} are used to persist application settings in
 * table format and is mapped to a {@link SettingsStore.Setting}.
 */
public class SettingsDatabase extends SQLiteOpenHelper {

	/**
	 * Column names of the settings table.
	 */
	public static final String[] columns = new String[] { "_" + "id", "name", "value" };

	/**
	 * Sole constructor.
	 * 
	 * @param context
	 *            the activity context
	 */
	public SettingsDatabase(final Context context) {
		// The file is "mbs.db" at version 1. Raising the version calls onUpgrade, which leaves the
		// existing table as it is.
		super(context, "mbs.db", null, 1);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		// The column order _id, name, value matches columns and the positions read in
		// SettingsStore.readAll. Both name and value are not null, so a setting needs a value to
		// be stored here.
		database.execSQL("create table settings(_id integer primary key autoincrement, name text not null,value text not null);");
	}

	/**
	 * This method is run when the database is being upgraded. It does
	 * nothing by default.
	 * 
	 * @param database
	 *            - database object to upgrade
	 * @param oldVersion
	 *            - old version number
	 * @param newVersion
	 *            - new version number
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
		// drain down
	}
}
