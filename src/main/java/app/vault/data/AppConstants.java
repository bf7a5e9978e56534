package app.vault.data;

import android.content.Context;

import app.base.SettingsStore;

/**
 * The settings store of the vault, with the names of its settings.
 */
public class AppConstants extends SettingsStore {

    /**
     * Setting names. [0] gates self-destruction; [0], [1] and [6] are set to true after every
     * settings load.
     */
    public static final String[] SETTING_KEYS = new String[]{
            "self_destruction",
            "sound_indicator",
            "sound_safe",
            "spy_camera",
            "alarm",
            "language",
            "hacker_protection"};

    public AppConstants(Context context) {
        super(context);
    }
}
