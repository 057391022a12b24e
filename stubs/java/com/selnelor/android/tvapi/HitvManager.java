/*
 * Stand-in for the TV middleware's HitvManager, which the device image provides. It drives no
 * hardware: it keeps the state that the calls set, in public fields that tries and tests can read
 * and set.
 */
package com.selnelor.android.tvapi;

import com.selnelor.android.tvapi.vo.Wakeup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HitvManager {
    private static volatile HitvManager sInstance = new HitvManager();

    public final HdmiCEC hdmiCEC = new HdmiCEC();
    public final SystemSetting systemSetting = new SystemSetting();
    public final Picture picture = new Picture();
    public final SourceManager sourceManager = new SourceManager();

    public static HitvManager getInstance() {
        return sInstance;
    }

    /** Starts again from a fresh middleware state. */
    public static void reset() {
        sInstance = new HitvManager();
    }

    public HdmiCEC getHdmiCEC() {
        return hdmiCEC;
    }

    public SystemSetting getSystemSetting() {
        return systemSetting;
    }

    public Picture getPicture() {
        return picture;
    }

    public SourceManager getSourceManager() {
        return sourceManager;
    }

    public static class HdmiCEC {
        /** CEC options by number; an option never set reads false. */
        public final Map<Integer, Boolean> options = new ConcurrentHashMap<>();

        public boolean getTifCecOption(int option) {
            return Boolean.TRUE.equals(options.get(option));
        }
    }

    public static class SystemSetting {
        public static final String POWER_ON = "on";
        public static final String POWER_SUSPEND = "suspend";
        public static final String POWER_SHUTDOWN = "shutdown";

        public volatile String powerState = POWER_ON;
        public volatile int resumeType = -1;
        public volatile boolean powerOnPanel = true;
        public volatile boolean wakeupTimeOutBG = false;
        public volatile int powerSaveMode = 0;
        public final Wakeup wakeup = new Wakeup();

        public void shutdown() {
            powerState = POWER_SHUTDOWN;
        }

        public void suspend() {
            powerState = POWER_SUSPEND;
        }

        public void resume(int powerType) {
            resumeType = powerType;
            powerState = POWER_ON;
        }

        public void enablePowerOnPanel(boolean enable) {
            powerOnPanel = enable;
        }

        public void SetWakeupTimeOutBG(boolean background) {
            wakeupTimeOutBG = background;
        }

        public void setPowerSaveMode(int mode) {
            powerSaveMode = mode;
        }

        public Wakeup getWakeup() {
            return wakeup;
        }
    }

    public static class Picture {
        public volatile boolean backlight = true;

        public void enableBacklight(boolean enable) {
            backlight = enable;
        }
    }
}
