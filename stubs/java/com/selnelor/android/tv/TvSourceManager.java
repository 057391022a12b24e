/*
 * Stand-in for the TV framework's TvSourceManager, which the device image provides: it keeps
 * whether TV plays in full window and whether it was suspended.
 */
package com.selnelor.android.tv;

public class TvSourceManager {
    private static volatile TvSourceManager sInstance = new TvSourceManager();

    public volatile boolean fullWindow = false;
    public volatile boolean suspended = false;

    public static TvSourceManager getInstance() {
        return sInstance;
    }

    /** Starts again from a fresh state. */
    public static void reset() {
        sInstance = new TvSourceManager();
    }

    public void suspend() {
        suspended = true;
    }

    public boolean isFullWindow() {
        return fullWindow;
    }
}
