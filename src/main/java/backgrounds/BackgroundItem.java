package backgrounds;

import android.graphics.Bitmap;

/**
 * One lock background: an asset, a downloaded file or a catalogue URL not yet downloaded.
 */
public class BackgroundItem {

    public String path;
    public boolean isDownloaded;
    public Bitmap bitmap;

    public BackgroundItem(String path, Bitmap bitmap, boolean isDownloaded) {
        this.path = path;
        this.bitmap = bitmap;
        this.isDownloaded = isDownloaded;
    }
}
