package app.vault.data;

/**
 * A stored media item: the vault copy, its source and its thumbnail.
 */
public class MediaItem {

    private final String path2;
    private final String sourcePath;
    private final String thumbnail;

    public MediaItem(String path2, String sourcePath, String thumbnail) {
        this.path2 = path2;
        this.sourcePath = sourcePath;
        this.thumbnail = thumbnail;
    }

    public String getPath2() {
        return path2;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
