/*
 * Stand-in for the TV middleware's Wakeup, which the device image provides: what woke the set,
 * kept in public fields that tries and tests set.
 */
package com.selnelor.android.tvapi.vo;

public class Wakeup {
    public volatile int source = -1;
    public volatile int mode = 0;

    public int getWakeupSource() {
        return source;
    }

    public int getWakeupMode() {
        return mode;
    }
}
