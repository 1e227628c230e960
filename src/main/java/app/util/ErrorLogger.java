package app.util;

import android.util.Log;

/** The app's one logger: exceptions and debug lines go to the Android log under one tag. */
public final class ErrorLogger {
    private static final String TAG = "PalestineJobs";

    private ErrorLogger() {
    }

    public static void logException(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
