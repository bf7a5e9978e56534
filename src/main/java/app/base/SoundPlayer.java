/*
 * Wraps one lazily created SoundPool of up to four streams. initialize builds the pool for the
 * running platform level and loads every resource id the application returns, keyed by its
 * position plus one. play looks up that key and plays the sample at the music stream's maximum
 * volume. play does nothing until initialize has run.
 */
package app.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

/**
 * Provides the necessary interface to play sounds from the given resources
 * identifiers.
 * 
 */
public final class SoundPlayer {

	private static SoundPlayer instance;

	public static SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	SoundPool soundPool;

	private boolean loaded = false;
	
	SparseIntArray soundIds;

	private SoundPlayer() {
	}

	@SuppressWarnings("deprecation")
	private SoundPool createSoundPool() {
		// Below Lollipop the deprecated constructor is used; from Lollipop on the builder supplies
		// notification audio attributes instead of a stream type.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return createLegacySoundPool();
		} else {
			return buildSoundPool();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SoundPool buildSoundPool() {
		final AudioAttributes.Builder attributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
			.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
		return new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes.build()).build();
	}

	@SuppressWarnings("deprecation")
	private SoundPool createLegacySoundPool() {
		return new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
	}

	void initialize(final BaseApplication app) {
		soundPool = createSoundPool();
		soundIds = new SparseIntArray();
		final int[] ids = app.getSoundIds();
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				// For ids {a, b}, key 1 maps to the sample loaded from a and key 2 to b, so
				// callers pass 1-based positions, not resource ids.
				soundIds.put(i + 1, soundPool.load(app, ids[i], 1));
			}
		} else {
			/* drain down */
		}
		loaded = true;
	}
	
	public void play(final BaseApplication app, final int id) {
		if (loaded) {
			final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			final float volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// An id with no loaded entry reads as sample 0, the SparseIntArray default.
			soundPool.play(soundIds.get(id), volume, volume, 1, 0, 1.0f);
		}
	}
}
