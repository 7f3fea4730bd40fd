/*
 * Stand-in for the unpublished PCT core (com.midara.core): its logger, writing through android.util.Log.
 */
package com.midara.core.log;

import android.util.Log;

public final class PctLogger {
    private static final String TAG = "Pct";

    private PctLogger() {
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }
}
