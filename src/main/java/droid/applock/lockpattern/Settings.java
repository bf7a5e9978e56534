/*
 * Reads and writes lock-pattern settings in the private SharedPreferences file
 * lock_pattern_settings. Display covers captcha size, retry limit, minimum dots and stealth mode,
 * and its int getters pass stored values through the matching validate method, so an out-of-range
 * value yields the default. Security holds the encrypter class name, the stored pattern and the
 * auto-save flag, returning stored strings as char arrays and null when unset.
 */
package droid.applock.lockpattern;

import android.content.Context;
import android.content.SharedPreferences;

/** Lock-pattern settings, kept in a SharedPreferences file of their own. */
public class Settings {

    private static final String PREFS_NAME = "lock_pattern_settings";

    /**
     * Looks the file up on each call, so every getter and setter works on the current stored
     * state.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static class Display {

        private static final String KEY_CAPTCHA_WIRED_DOTS = "captcha_wired_dots";
        private static final String KEY_MAX_RETRIES = "max_retries";
        private static final String KEY_MIN_WIRED_DOTS = "min_wired_dots";
        private static final String KEY_STEALTH_MODE = "stealth_mode";

        /**
         * Defaults used when a key is missing or its value fails validation.
         */
        private static final int DEFAULT_CAPTCHA_WIRED_DOTS = 4;
        private static final int DEFAULT_MAX_RETRIES = 5;
        private static final int DEFAULT_MIN_WIRED_DOTS = 4;

        public static int getCaptchaWiredDots(Context context) {
            // A stored 12 is outside 1 to 9, so 4 is returned.
            return validateCaptchaWiredDots(context,
                    prefs(context).getInt(KEY_CAPTCHA_WIRED_DOTS, DEFAULT_CAPTCHA_WIRED_DOTS));
        }

        public static int getMaxRetries(Context context) {
            return validateMaxRetries(context,
                    prefs(context).getInt(KEY_MAX_RETRIES, DEFAULT_MAX_RETRIES));
        }

        public static int getMinWiredDots(Context context) {
            return validateMinWiredDots(context,
                    prefs(context).getInt(KEY_MIN_WIRED_DOTS, DEFAULT_MIN_WIRED_DOTS));
        }

        public static boolean isStealthMode(Context context) {
            return prefs(context).getBoolean(KEY_STEALTH_MODE, false);
        }

        public static void setStealthMode(Context context, boolean stealthMode) {
            // apply writes to disk in the background, while later reads see the new value at once.
            prefs(context).edit().putBoolean(KEY_STEALTH_MODE, stealthMode).apply();
        }

        public static int validateCaptchaWiredDots(Context context, int dots) {
            // Dot counts must fit the nine grid cells; 0 or 10 fall back to 4.
            return dots < 1 || dots > 9 ? DEFAULT_CAPTCHA_WIRED_DOTS : dots;
        }

        public static int validateMaxRetries(Context context, int retries) {
            // Only a lower bound applies: 0 or less gives 5, and any positive count passes.
            return retries < 1 ? DEFAULT_MAX_RETRIES : retries;
        }

        public static int validateMinWiredDots(Context context, int dots) {
            // As for captcha dots, a count outside 1 to 9 falls back to 4.
            return dots < 1 || dots > 9 ? DEFAULT_MIN_WIRED_DOTS : dots;
        }
    }

    public static class Security {

        private static final String KEY_ENCRYPTER_CLASS = "encrypter_class";
        private static final String KEY_PATTERN = "pattern";
        private static final String KEY_AUTO_SAVE_PATTERN = "auto_save_pattern";

        /** The class name of the Encrypter to use, or null for none. */
        public static char[] getEncrypterClass(Context context) {
            String name = prefs(context).getString(KEY_ENCRYPTER_CLASS, null);
            // Null when no class name is stored; otherwise the name's characters.
            return name == null ? null : name.toCharArray();
        }

        public static char[] getPattern(Context context) {
            String pattern = prefs(context).getString(KEY_PATTERN, null);
            // Null means no pattern is stored.
            return pattern == null ? null : pattern.toCharArray();
        }

        public static boolean isAutoSavePattern(Context context) {
            return prefs(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
        }

        public static void setAutoSavePattern(Context context, boolean autoSave) {
            prefs(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).apply();
        }

        /** Stores the pattern; null removes it. */
        public static void setPattern(Context context, char[] pattern) {
            // Removing the key makes getPattern return null again.
            if (pattern == null) {
                prefs(context).edit().remove(KEY_PATTERN).apply();
            } else {
                // The characters are stored as one string.
                prefs(context).edit().putString(KEY_PATTERN, new String(pattern)).apply();
            }
        }
    }
}
