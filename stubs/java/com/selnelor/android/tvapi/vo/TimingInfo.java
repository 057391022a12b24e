/*
 * Stand-in for the TV middleware's TimingInfo, which the device image provides: the signal
 * timing of the current source, 0 x 0 when there is none.
 */
package com.selnelor.android.tvapi.vo;

public class TimingInfo {
    public volatile int width = 0;
    public volatile int height = 0;

    public int getiWidth() {
        return width;
    }

    public int getiHeight() {
        return height;
    }
}
