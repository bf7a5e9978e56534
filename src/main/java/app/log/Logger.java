/*
 * Static helpers write to the Android log under the cache manager's tag. Each level goes through
 * println, which formats the arguments, appends a throwable's stack trace, and drops output while
 * disabled. Debug lines appear only after setVerbose(true).
 */
package app.log;

import android.util.Log;

import app.cache.CacheManager;

public final class Logger {

	private static volatile boolean enabled = true;
    private static volatile boolean verbose;

	public static void debug(final String msg, final Object... args) {
		if (verbose) {
			println(Log.DEBUG, null, msg, args);
		}
	}
	
	public static void error(final Throwable ex) {
		println(Log.ERROR, ex, null);
	}
	
	public static void info(final String msg, final Object... args) {
		println(Log.INFO, null, msg, args);
	}

	private static void println(final int priority, final Throwable ex, final String msg, final Object... args) {
		if (!enabled)
			return;
		String format = msg;
		// Formatting runs only with arguments, so a bare message containing percent signs is
		// logged unchanged.
		if (args.length > 0) {
			format = String.format(format, args);
		}
		if (ex != null) {
			// error passes no message, so the exception's own message heads the stack trace.
			if (format == null) {
				format = ex.getMessage();
			}
			format = String.format("%1$s\n%2$s", format, Log.getStackTraceString(ex));
		}
		Log.println(priority, CacheManager.TAG, format);
	}

	public static void warn(final String msg, final Object... args) {
		println(Log.WARN, null, msg, args);
	}

    public static void setVerbose(boolean v) {
        verbose = v;
    }

}
