/*
 * Fetches a URL on a new thread and streams the body into a temp file inside the backgrounds
 * folder. The temp file is then renamed to the URL's last path segment, so a partial download
 * never appears under the final name. The boolean outcome is posted through runOnUiThread to the
 * callback, which gets one of its two methods for each download call.
 */
package remote.background.download;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import velrezo.applock.TimeBackGroundsActivity;

/**
 * Downloads a catalogue background into TimeBackGroundsActivity.backgroundPath, off the UI thread,
 * and reports the outcome on the UI thread.
 */
public class BackgroundDownloader {

    public interface DownloadCallback {
        void onBackgroundCopied();

        void onCopyFailed();
    }

    private final Activity activity;
    private final DownloadCallback callback;

    public BackgroundDownloader(Activity activity, DownloadCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Each call starts its own thread; nothing here cancels it.
     */
    public void download(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean copied = copy(url);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (copied) {
                            callback.onBackgroundCopied();
                        } else {
                            callback.onCopyFailed();
                        }
                    }
                });
            }
        }).start();
    }

    private boolean copy(String url) {
        File dir = new File(TimeBackGroundsActivity.backgroundPath);
        // The target name is the URL's last segment; a URL ending in /bg/sky.jpg gives sky.jpg.
        File target = new File(dir, new File(url).getName());
        File temp = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect and 20 s for each read; a timeout throws and the method returns
            // false.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Any final status other than 200 fails before a file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // The temp file sits in the target folder, so the later rename stays within one file
            // system.
            temp = File.createTempFile("download", ".tmp", dir);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams close even when the copy throws, with the output closed first.
                out.close();
                in.close();
            }
            // The rename's result becomes the download's result; renameTo reports failure by
            // returning false, not by throwing.
            return temp.renameTo(target);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the temp name no longer exists, so this deletes only what
            // a failed copy or rename left behind.
            if (temp != null && temp.exists()) {
                temp.delete();
            }
        }
    }
}
