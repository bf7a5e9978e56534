package app.base;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import app.base.SettingsStore.Setting;
import app.cache.CacheConfig;
import app.cache.CacheManager;
import app.cache.CacheOptions;
import app.cache.init.CacheInitializer;
import app.support.SupportApplication;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The base application initializes languages, sounds, caches and settings
 * for any sub-classes.
 * <p>
 * This base application provides helper methods that hide some of the menial
 * or repetitive tasks to support:
 * <ul>
 * <li>initializing the multi-language facility</li>
 * <li>initializing the cache</li>
 * <li>loading and editing the settings read from the database</li>
 * <li>initializing the sound pool to prepare audio tracks for playback</li>
 * </ul>
 * <p>
 * Additionally, the base application lists several overridable methods to
 * enable more features:
 * <ul>
 * <li>{@link #isCacheEnabled()}</li>
 * <li>{@link #usesMemoryCache()}</li>
 * <li>{@link #usesDiskCache()}</li>
 * <li>{@link #usesLanguage()}</li>
 * <li>{@link #isSettingsEnabled()}</li>
 * <li>{@link #usesSound()}</li>
 * <li>{@link #onSettingsLoaded(Hashtable)} to handle settings on initialization.</li>
 * </ul>
 * 
 * <p>
 * Languages are selected by an index. Use {@link #getLocale(int)} to map
 * indexes to the locale.
 * 
 * <p>
 * Sounds are loaded from the resource ids returned by {@link #getSoundIds()}.
 */
public class BaseApplication extends SupportApplication {
	/**
	 * Before Honeycomb, execute() already ran tasks in parallel. From Honeycomb on the thread pool
	 * executor has to be named to get the same behaviour.
	 */
	protected static void executeTask(final AsyncTask<Void, Void, Integer> task) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			executeTaskSerial(task);
		} else {
			executeTaskParallel(task);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected static void executeTaskParallel(final AsyncTask<Void, Void, Integer> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	protected static void executeTaskSerial(final AsyncTask<Void, Void, Integer> task) {
		task.execute(new Void[] {});
	}

	/**
	 * Returns the initializer passed to the cache configuration when the disk
	 * cache is used.
	 * 
	 * @return The cache initializer.
	 */
	protected CacheInitializer createCacheInitializer() {
		// The default null is still passed to setInitializer when usesDiskCache is true, so
		// subclasses that enable the disk cache override this.
		return null;
	}

	/**
	 * Provides a settings store to read settings content from the database.
	 * <p>
	 * For a settings implementation, use the {@link SettingsStore} or
	 * extend from it.
	 * 
	 * @return A settings store.
	 */
	protected SettingsStore createSettingsStore() {
		return null;
	}

	/**
	 * Returns the {@link Locale} for a language index, or {@code null} to use
	 * the locale the application started with.
	 * <p>
	 * Subclasses override this method to map their language indexes to
	 * locales.
	 * 
	 * @param index
	 *            the index that selects the locale
	 * @return the chosen locale
	 */
	public Locale getLocale(final int index) {
		return null;
	}

	private LanguageManager getLanguageManager() {
		return LanguageManager.getInstance();
	}

	/**
	 * When isSettingsEnabled returns true, this must return the live table. setSetting reads and
	 * writes it directly, and its containsKey call is outside any try.
	 */
	protected Hashtable<String, Setting> getSettingsTable() {
		return null;
	}

	private SoundPlayer getSoundPlayer() {
		return SoundPlayer.getInstance();
	}

	/**
	 * A missing key or a null table throws inside the try and gives false. parseBoolean is true
	 * only for "true" in any letter case, and it is false for a null value.
	 */
	public boolean getBooleanSetting(final String key) {
		if (isSettingsEnabled()) {
			try {
				return Boolean.parseBoolean(getSettingsTable().get(key).value);
			} catch (final Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Override this method to return a set of unique int resource ids to
	 * initialize the sound pool. At initialization, each resource is loaded
	 * under its position in the array plus one.
	 * 
	 * @return An array of unique int identifier resource ids.
	 */
	public int[] getSoundIds() {
		// An empty array loads nothing. SoundPlayer also accepts null.
		return new int[] {};
	}

	/**
	 * The cache is initialized whenever it is enabled, even with both disk and memory off, and
	 * then uses the builder defaults. The disk flag supplies the initializer and the memory flag
	 * sets the default options.
	 */
	private void initCache() {
		if (isCacheEnabled()) {
			final CacheConfig.Builder builder = new CacheConfig.Builder(getApplicationContext());
			if (usesDiskCache()) {
				builder.setInitializer(createCacheInitializer());
			}
			if (usesMemoryCache()) {
				final CacheOptions.Builder memory = new CacheOptions.Builder();
				memory.setMemoryCacheEnabled(true);
				builder.setDefaultOptions(memory.build());
			}
			CacheManager.getInstance().init(builder.build());
		} else {
			/* drain */
		}
	}

	private void initLanguage() {
		if (usesLanguage()) {
			getLanguageManager().initialize(this);
		} else {
			/* drain */
		}
	}

	/**
	 * Loads the settings informations.
	 */
	private void loadSettings() {
		if (isSettingsEnabled()) {
			// Loading runs on a worker thread, so onSettingsLoaded is called off the main thread
			// and may arrive after the first activity has started.
			executeTask(new SettingsLoader());
		} else {
			/* drain */
		}
	}

	private void initSoundPool() {
		if (usesSound()) {
			getSoundPlayer().initialize(this);
		} else {
			/* drain */
		}
	}

	/**
	 * Returns true if settings are enabled for this application. By default,
	 * settings are not enabled.
	 * <p>
	 * If this returns {@code false}, {@link #getBooleanSetting(String)}
	 * returns {@code false}.
	 * 
	 * @return {@code true} if this application uses settings
	 */
	protected boolean isSettingsEnabled() {
		return false;
	}

	/**
	 * Returns {@code true} if the cache facility is enabled for this application.
	 * <p>
	 * If this returns {@code true}, the cache is configured when the
	 * application starts. By default, the cache is not enabled.
	 * 
	 * @return {@code true} if this application uses the cache.
	 */
	public boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Play a sound effect resource.
	 * 
	 * @param soundId
	 *            The sound id.
	 */
	public void playSound(final int soundId) {
		if (usesSound()) {
			getSoundPlayer().play(this, soundId);
		} else {
			/* drain */
		}
	}

	@Override
	public void onCreate() {
		// Language comes first so that LanguageManager is initialized before any activity's
		// onCreate calls applyLanguage. Otherwise setLanguage ignores the call.
		super.onCreate();
		initLanguage();
		initSoundPool();
		initCache();
		loadSettings();
	}

	/**
	 * Called when the settings have been read from the local database.
	 * <p>
	 * Subclasses override this method to react to an event when the table is
	 * completed after all settings have been read from the database.
	 * 
	 * @param settings
	 *            The table of persisted application settings
	 */
	protected void onSettingsLoaded(final Hashtable<String, Setting> settings) {
		/* no op */
	}


	/**
	 * Sets a setting with the given key and the given value.
	 * <p>
	 * If the key exists in the settings table, its value is replaced;
	 * otherwise a new setting entry is added.
	 * 
	 * @param key
	 *            the setting key unique identifier
	 * @param value
	 *            the setting value
	 */
	public void setSetting(final String key, final Object value) {
		// This changes only the in-memory table and writes nothing to the database. For an
		// existing key, null clears the value and String, Boolean and Integer are stored as text,
		// e.g. 42 becomes "42". Other types leave the key unchanged. A null value for a new key
		// adds nothing.
		if (isSettingsEnabled()) {
			if (getSettingsTable().containsKey(key)) {
				if (value == null) {
					try {
						getSettingsTable().get(key).value = null;
					} catch (final Exception e) {
						/* drain */
					}
				} else if (value instanceof String) {
					getSettingsTable().get(key).value = (String) value;
				} else if (value instanceof Boolean) {
					getSettingsTable().get(key).value = Boolean.toString((Boolean) value);
				} else if (value instanceof Integer) {
					getSettingsTable().get(key).value = Integer.toString((Integer) value);
				} else {
					/* drain */
				}
			} else if (value != null) {
				try {
					final Setting row = new Setting();
					row.key = key;
					if (value instanceof String) {
						row.value = (String) value;
					} else if (value instanceof Boolean) {
						row.value = Boolean.toString((Boolean) value);
					} else if (value instanceof Integer) {
						row.value = Integer.toString((Integer) value);
					} else {
						/* drain */
					}
					// This is reached for any non-null value, so a new key with an unsupported
					// type is added with a null value.
					getSettingsTable().put(key, row);
				} catch (final Exception e) {
					/* drain */
				}
			} else {
				/* drain */
			}
		} else {
			/* drain */
		}
	}
	
	/**
	 * Returns {@code true} if the cache facility enables in memory caching for
	 * this application. By default, the in memory cache is not enabled.
	 * <p>
	 * This method is only consulted if {@link #isCacheEnabled()} returns
	 * {@code true}.
	 * 
	 * @return {@code true} if this application employs cache in memory.
	 */
	protected boolean usesMemoryCache() {
		return false;
	}

	/**
	 * Returns {@code true} if the cache facility enables in disk caching for
	 * this application. By default, the cache is not enabled.
	 * <p>
	 * If this returns {@code true}, the method
	 * {@link #createCacheInitializer()} is called. It is no op
	 * otherwise.
	 * 
	 * @return {@code true} if this application employs internal cache in disk.
	 */
	protected boolean usesDiskCache() {
		return false;
	}

	/**
	 * Returns {@code true} if the multi-language facility is enabled for this
	 * application. By default, the facility is not used.
	 * <p>
	 * If this returns {@code true}, {@link #getLocale(int)} is used to
	 * select the locale.
	 * 
	 * @return {@code true} if this application uses multi-language.
	 */
	protected boolean usesLanguage() {
		return false;
	}

	/**
	 * Returns true if sounds are enabled for this application. By default,
	 * sounds are not enabled.
	 * <p>
	 * If this returns {@code false}, the sound pool is not initialized and
	 * {@link #playSound(int)} does nothing.
	 * 
	 * @return {@code true} if this application uses sounds
	 */
	public boolean usesSound() {
		return false;
	}


	/**
	 * Employ this method to change the locale in a running application.
	 * <p>
	 * Without having to implement a language screen, this method retrieves the
	 * previously set language and switches to it.
	 */
	public void applyLanguage() {
		// This does nothing until LanguageManager.initialize has run, which onCreate does only
		// when usesLanguage is true.
		if (usesLanguage()) {
			getLanguageManager().reapplyLanguage(this);
		} else {
			/* drain */
		}
	}

	class SettingsLoader extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(final Void... nothing) {
			// Subclasses that enable settings must override createSettingsStore, because the
			// default returns null.
			final SettingsStore store = createSettingsStore();
			store.start();
			// The callback runs on this worker thread, before the store is closed.
			onSettingsLoaded(store.readAll());
			store.close();
			return 0;
		}
	}
}
