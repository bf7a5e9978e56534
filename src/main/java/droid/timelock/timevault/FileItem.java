package droid.timelock.timevault;

/**
 * One entry of a vault folder: a sub-folder or a file (image, video or note, see AppConfig.TYPE_*).
 * Compared by identity.
 */
public class FileItem {

    public String path;
    public boolean isFile;
    public String name;
    public boolean isMedia;
    public int type;
    public boolean selected;

    public FileItem(String path, boolean isFile, String name, boolean isMedia, int type) {
        this.path = path;
        this.isFile = isFile;
        this.name = name;
        this.isMedia = isMedia;
        this.type = type;
    }
}
