/*
 * Adds delayed overlay handling to AsyncTask: onPreExecute schedules fullLayoutView to appear
 * after 500 ms on the main thread, and finishing or cancelling removes that pending show and hides
 * the view. Subclasses overriding these callbacks must call super to keep this behaviour.
 */
package droid.applock.lockpattern;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

/**
 * An AsyncTask that shows {@code fullLayoutView} (a click-eating overlay) when it runs longer
 * than a short delay, and hides it when it ends.
 */
public abstract class LoadingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final long DELAY_MS = 500;

    private final Handler handler;
    private final View fullLayoutView;
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            fullLayoutView.setVisibility(View.VISIBLE);
        }
    };

    public LoadingTask(Context context, View fullLayoutView) {
        // The handler posts to the main looper, so the view is shown only on the UI thread.
        this.handler = new Handler(context.getMainLooper());
        this.fullLayoutView = fullLayoutView;
    }

    @Override
    protected void onPreExecute() {
        handler.postDelayed(showRunnable, DELAY_MS);
    }

    @Override
    protected void onPostExecute(Result result) {
        hide();
    }

    @Override
    protected void onCancelled() {
        hide();
    }

    /**
     * Removing the callback first keeps a still-pending show from firing after the task ends; a
     * task finishing at 300 ms never shows the overlay.
     */
    private void hide() {
        handler.removeCallbacks(showRunnable);
        fullLayoutView.setVisibility(View.GONE);
    }
}
