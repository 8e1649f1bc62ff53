/*
 * Singleton wrapper over android.util.Log: log writes debug lines under a fixed tag, while info
 * and error take the caller's tag.
 */
package util;

import android.util.Log;

/** The app's log. */
public enum AppLog {
    INSTANCE;

    private static final String TAG = "AudioCutter";

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
    }
}
