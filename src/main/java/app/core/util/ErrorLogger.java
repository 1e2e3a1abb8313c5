/*
 * Logs throwables at error level under one tag, and both typed entry points end in log.
 */
package app.core.util;

import android.util.Log;

/**
 * Writes caught exceptions and errors to the log, so a failure that the screens swallow can
 * still be read.
 */
public class ErrorLogger {
    public static final String TAG = "ErrorLogger";

    public static void log(Throwable ex) {
        // The message is the throwable's text, and the stack trace goes with it.
        Log.e(TAG, String.valueOf(ex), ex);
    }

    public static void logException(Exception ex) {
        log(ex);
    }

    public static void logError(Error e) {
        log(e);
    }
}
