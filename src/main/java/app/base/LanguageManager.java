package app.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Utility class to manage languages.
 */
public final class LanguageManager {
	private static LanguageManager instance;

	public static LanguageManager getInstance() {
		if (instance == null) {
			instance = new LanguageManager();
		}
		return instance;
	}

	public Locale startupLocale;

	/**
	 * The index is persisted under "languageIndex" in the "MeobuLanguage" preferences. It is 0
	 * when nothing was saved.
	 */
	public int languageIndex = 0;

	private boolean initialized = false;

	private LanguageManager() {
	}

	/**
	 * This method loads resources with the given locale.
	 * 
	 * @param app
	 *            the application whose resources are updated
	 * @param locale
	 *            the locale to apply
	 */
	private void applyLocale(final BaseApplication app, final Locale locale) {
		// Both the default Locale and the resources configuration are set, so formatting and
		// resource lookup use the same language.
		Locale.setDefault(locale);
		final Configuration config = app.getApplicationContext().getResources().getConfiguration();
		config.locale = locale;
		app.getApplicationContext().getResources().updateConfiguration(config, app.getApplicationContext().getResources().getDisplayMetrics());
	}

	void initialize(final BaseApplication app) {
		final SharedPreferences pref = app.getSharedPreferences("MeobuLanguage", Context.MODE_PRIVATE);
		languageIndex = pref.getInt("languageIndex", 0);
		// Records the locale the app started with. setLanguage falls back to it when getLocale
		// returns null.
		startupLocale = app.getApplicationContext().getResources().getConfiguration().locale;
		initialized = true;
	};

	/**
	 * Changes the application's current language.
	 * <p>
	 * The index is saved and its locale is applied if it differs from the
	 * active {@code Locale}.
	 * 
	 * @param index
	 *            the index representing a value priorly mapped in the table
	 */
	public void setLanguage(final BaseApplication app, final int index) {
		// Calls before initialize are ignored, and the index is not saved.
		if (!initialized) {
			return;
		}
		languageIndex = index;
		final SharedPreferences pref = app.getSharedPreferences("MeobuLanguage", Context.MODE_PRIVATE);
		// The index is saved even when the locale turns out to be unchanged.
		pref.edit().putInt("languageIndex", languageIndex).commit();
		Locale newLocale = app.getLocale(index);
		final Locale currentLocale = app.getApplicationContext().getResources().getConfiguration().locale;
		// A null locale means going back to the startup locale. Nothing is applied when the
		// resources already use the target locale.
		if (newLocale == null) {
			if (currentLocale.equals(startupLocale)) {
				/* no change */
				return;
			} else {
				newLocale = startupLocale;
			}
		} else if (currentLocale.equals(newLocale)) {
			/* no change */
			return;
		} else {
			/* drain */
		}
		applyLocale(app, newLocale);
	}

	public void reapplyLanguage(BaseApplication app) {
		if (initialized) {
			setLanguage(app, languageIndex);
		} else {
			/* drain */
		}

	}
}
