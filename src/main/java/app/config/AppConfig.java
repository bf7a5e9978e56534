package app.config;

/**
 * Application-wide settings and paths shared by the screens.
 */
public class AppConfig {

    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_NOTE = 3;

    public static boolean enabled = true;

    /** Ads are stand-ins, so they stay off. */
    public static boolean adsEnabled = false;

    public static String dataPath;
    public static String internalDataPath;
    public static String externalPath;

    /** The vault folder on show; null until the main screen sets it. */
    public static String currentPath;

    /** The folder restored files go to; null until chosen. */
    public static String restorePath;

    public static int screenWidth;
    public static int screenHeight;
}
