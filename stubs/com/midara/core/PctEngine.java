/*
 * Stand-in for the unpublished PCT core (com.midara.core): not the real engine. It runs no tasks and
 * only answers what this module reads of it.
 */
package com.midara.core;

import android.os.SystemClock;

public final class PctEngine {
    private static final PctEngine INSTANCE = new PctEngine();

    private final long mInitStartTime = SystemClock.elapsedRealtime();

    private PctEngine() {
    }

    public static PctEngine getInstance() {
        return INSTANCE;
    }

    public String getPctVersion() {
        return "stub";
    }

    public long getPctInitStartTime() {
        return mInitStartTime;
    }
}
