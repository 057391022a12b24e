/*
 * Stand-in for the TV middleware's SourceManager, which the device image provides: it keeps the
 * source ids and the timing in public fields that tries and tests set.
 */
package com.selnelor.android.tvapi;

import com.selnelor.android.tvapi.vo.TimingInfo;

public class SourceManager {
    public volatile int curSourceId = 0;
    public volatile int selectSourceId = 0;
    public final TimingInfo timingInfo = new TimingInfo();

    public int getCurSourceId(int window) {
        return curSourceId;
    }

    public int getSelectSourceId() {
        return selectSourceId;
    }

    public TimingInfo getTimingInfo() {
        return timingInfo;
    }
}
