package app.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import app.helper.ActivityHelper;
import app.helper.HelperListener;

import java.io.File;

public class BaseActivity extends Activity {
	/**
	 * Forwards the helper's ready event to {@link BaseActivity#onHelperReady()}.
	 */
	class HelperCallback extends HelperListener {
		@Override
		public void onReady() {
			onHelperReady();
		}
	}

	/** Request code of an image capture. */
	static final int REQUEST_CAPTURE_IMAGE = 2508874;

	/** Request code of a video capture. */
	static final int REQUEST_CAPTURE_VIDEO = 2508878;

	private static final String KEY_MEDIA_PATH = "meobuCameraMediaCachePath";

	/**
	 * Before Honeycomb, execute() already ran tasks in parallel. From Honeycomb on it runs them
	 * one at a time, so the thread pool executor is named explicitly.
	 */
	protected static void executeTask(final AsyncTask<Void, ?, ?> task) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			executeTaskSerial(task);
		} else {
			executeTaskParallel(task);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected static void executeTaskParallel(final AsyncTask<Void, ?, ?> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	protected static void executeTaskSerial(final AsyncTask<Void, ?, ?> task) {
		task.execute(new Void[] {});
	}

	private ActivityHelper helper;

	protected String mediaCachePath;

	/**
	 * Returns a media session associated with the current activity.
	 * 
	 * @return an implementation of {@link MediaSession}
	 */
	protected MediaSession getMediaSession() {
		// startSession and releaseSession call this only when hasMediaSession returns true, so
		// subclasses override both together.
		return null;
	}

	protected boolean hasMediaSession() {
		return false;
	}

	protected void onHelperReady() {
		// activity method override
	}

	/**
	 * This method is called with a reference to the file after an image
	 * capture returns a file.
	 * 
	 * @param file
	 *            The image file.
	 */
	protected void onImageFile(final File file) {
		// activity method override
	}

	/**
	 * This method is called with a reference to the file after capturing
	 * videos returns a file.
	 * 
	 * @param file
	 *            The video file.
	 */
	protected void onVideoFile(final File file) {
		// activity method override
	}

	/**
	 * This method is called after capturing videos returns a Uri.
	 * 
	 * @param uri
	 *            The video URI.
	 */
	protected void onVideoUri(final Uri uri) {
		// activity method override
	}

	/**
	 * Plays a sound effect through the application.
	 * 
	 * @param id
	 *            The sound id.
	 */
	protected void playSoundEffect(final int id) {
		((BaseApplication) getApplication()).playSound(id);
	}

	/**
	 * Closes the associated media session.
	 */
	protected void releaseSession() {
		if (hasMediaSession()) {
			try {
				// Any failure while closing is swallowed, so onPause always finishes.
				getMediaSession().close();
			} catch (final Exception e) {
				/* drain */
			}
		}
	}

	/**
	 * When true, the helper is created in onCreate and then resumed and paused with the activity.
	 * The value has to stay the same for the activity's whole life, because resume and pause use
	 * the helper created in onCreate.
	 */
	protected boolean usesHelper() {
		return false;
	}

	/**
	 * Override this method to capture results returned from other Activities
	 * such as the image capture Activity.
	 * <p>
	 * When you override this method, call the super implementation to handle
	 * the common workflows. The capture results are passed to one of the
	 * overridable event handlers:
	 * <ul>
	 * <li>{@link #onImageFile(File)}</li>
	 * <li>{@link #onVideoFile(File)}</li>
	 * <li>{@link #onVideoUri(Uri)}</li>
	 * </ul>
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful image or video captures reach the callbacks. Other request codes and
		// cancelled captures return silently.
		if ((requestCode == REQUEST_CAPTURE_IMAGE || requestCode == REQUEST_CAPTURE_VIDEO)
			&& resultCode == RESULT_OK) {
			// The saved cache path, which may be null, lets getResult rebuild the file after the
			// activity was recreated.
			final Object result = ActivityResults.getResult(requestCode, resultCode, data, this, mediaCachePath);
			if (result == null) {
				return;
			}
			// An image is reported only as a File. A Uri result for an image gets no callback.
			if (requestCode == REQUEST_CAPTURE_IMAGE) {
				if (result instanceof File) {
					onImageFile((File) result);
				} else {
					/* ignore */
				}
			} else if (requestCode == REQUEST_CAPTURE_VIDEO) {
				// A video can come back as a File, from a path or a pending file, or as a Uri from
				// the intent.
				if (result instanceof File) {
					onVideoFile((File) result);
				} else if (result instanceof Uri) {
					onVideoUri((Uri) result);
				}
			}
		} else {
			/* unrecognized result */
		}
	}

	private void initApp() {
		((BaseApplication) getApplication()).applyLanguage();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stored language is reapplied on every creation. The helper then starts under that
		// locale.
		initApp();
		startHelper();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The helper is paused before the session is released, the reverse of onResume.
		stopHelper();
		releaseSession();
	}

	/**
	 * Tries to recover the last media path cached before the
	 * application was stopped.
	 * 
	 * @param savedInstanceState
	 *            - bundle presumably containing a saved media path.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This is null when nothing was pending, because onSaveInstanceState writes the key only
		// for a non-null path.
		mediaCachePath = savedInstanceState.getString(KEY_MEDIA_PATH);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeHelper();
		// The session starts after the helper resumes, the reverse of onPause.
		startSession();
	}

	/**
	 * Tries to persist a pending temporary file location when the application
	 * is stopped, in order to restore the cache if necessary.
	 * <p>
	 * This method does not handle the actual recovery on the cached file.
	 * 
	 * @param outState
	 *            - a bundle for storing key/value pairs.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		final String path = mediaCachePath;
		// The key is left out when no capture path is pending.
		if (path != null) {
			outState.putString(KEY_MEDIA_PATH, path);
		}
	}

	private void resumeHelper() {
		if (usesHelper()) {
			helper.resume();
		}
	}

	private void startHelper() {
		if (usesHelper()) {
			helper = new ActivityHelper(this);
			helper.start(new HelperCallback());
		}
	}

	private void stopHelper() {
		if (usesHelper()) {
			helper.pause();
		}
	}
	
	/**
	 * Starts an associated media session.
	 */
	protected void startSession() {
		if (hasMediaSession()) {
			try {
				getMediaSession().start();
			} catch (final Exception e) {
				/* drain */
			}
		}
	}
}
