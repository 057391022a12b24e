/*
 * Robolectric shadow standing in for the vendor framework's PowerManager. It accepts wake-lock
 * level 0x1000 (HiSuspend's), which AOSP rejects, as a partial wake lock, and keeps the sleep,
 * wake-up and shutdown requests that the device's power manager would carry out.
 */
package com.selnelor.rmservice.host;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ShadowVendorPowerManager extends ShadowPowerManager {
    private static final int VENDOR_WAKE_LOCK_LEVEL = 0x1000;
    private static final int WAKE_LOCK_LEVEL_MASK = 0x0000ffff;

    /** Flags of the last goToSleep, or null when none came. */
    public static volatile Integer sleepFlags = null;
    public static volatile boolean wokenUp = false;
    /** Reason of the last shutdown, or null when none came. */
    public static volatile String shutdownReason = null;

    @Implementation
    @Override
    protected PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
        if ((levelAndFlags & WAKE_LOCK_LEVEL_MASK) == VENDOR_WAKE_LOCK_LEVEL) {
            levelAndFlags = (levelAndFlags & ~WAKE_LOCK_LEVEL_MASK) | PowerManager.PARTIAL_WAKE_LOCK;
        }
        return super.newWakeLock(levelAndFlags, tag);
    }

    @Implementation
    protected void goToSleep(long time, int reason, int flags) {
        sleepFlags = flags;
        setIsInteractive(false);
    }

    @Implementation
    protected void wakeUp(long time) {
        wokenUp = true;
        setIsInteractive(true);
    }

    @Implementation
    protected void shutdown(boolean confirm, String reason, boolean wait) {
        shutdownReason = reason;
    }

    /** Forgets what was kept; Robolectric does not reset a shadow named in its config. */
    public static void reset() {
        ShadowPowerManager.reset();
        sleepFlags = null;
        wokenUp = false;
        shutdownReason = null;
    }
}
