package app.base;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;

public class ActivityResults {
	
	private static File pendingFile;

	/**
	 * Returns an appropriate object to determine the path of a recorded media
	 * from.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @param activity
	 *            The activity which post the result.
	 * @param path
	 *            The path of the cache created to store the media after capture.
	 * @return An object that represents the capture of an image or a video.
	 */
	public static Object getResult(final int requestCode, final int resultCode, final Intent data, final BaseActivity activity, final String path) {
		// Cancelled results and unknown request codes give null, matching the check in
		// BaseActivity.
		if (resultCode != Activity.RESULT_OK
			|| (requestCode != BaseActivity.REQUEST_CAPTURE_IMAGE && requestCode != BaseActivity.REQUEST_CAPTURE_VIDEO)) {
			return null;
		}
		
		// The order of precedence is the pending file, then the saved cache path, then the
		// EXTRA_OUTPUT extra of the intent, then its data Uri.
		if (pendingFile != null) {
			/* return the pending file if one is set */
			return pendingFile;
		} else if (path != null) {
			/* we stored the path, so we create a File reference */
			return new File(path);
		} else {
			if (data.getExtras() != null) {
				/* if we have an extra output file name saved */
				final Object output = data.getExtras().get(MediaStore.EXTRA_OUTPUT);
				if (output != null) {
					return output;
				}
			}
			// This is null when the intent carries no data Uri.
			return data.getData();
		}
	}

}
