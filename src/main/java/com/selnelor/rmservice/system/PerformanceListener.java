/*
 * Turns CPU performance mode on while a listed package is on top and off otherwise, but only if a
 * system property enables it. When that property is off, the listener marks itself not alive so
 * the monitor skips it.
 */
package com.selnelor.rmservice.system;

import android.content.Context;
import android.os.SystemProperties;

import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.SysManager;
import com.selnelor.rmservice.ram.RamUtils;
import com.selnelor.rmservice.ram.policy.Policy;

import java.util.Arrays;

public class PerformanceListener extends BaseListener {
    private static final String TAG = "HiRMS_RMService";
    private static final String[] PKG_NAME = {
          "com.antutu.ABenchMark",
          "com.antutu.benchmark.full",
          "com.antutu.tvbenchmark",
          "com.primatelabs.geekbench3",
          "com.primatelabs.geekbench4",
    };

    private boolean mEnabled = SystemProperties.getBoolean("persist.sys.performance_mode.enable",false);
    private boolean mIsPerformanceOn = false;

    public PerformanceListener(Context context) {
        super(context);
        if (!mEnabled) {
            setAlive(false);
        }
    }

    public void notifyMessage(int what , String msg) {
        LogHelper.error(TAG, "PerformanceListener.notify: what = " + what + "  msg = " + msg);
        setPerformance(Arrays.asList(PKG_NAME).contains(msg), msg);
    }

    private void setPerformance(boolean on, String pkgName) {
        // Every notification for a listed package kills apps and drops cache again, even when
        // performance mode is already on.
        if (on) {
            RamUtils.killProcess(mContext, RamUtils.KILL_APP_ALL, pkgName);
            RamUtils.dropCache(Policy.FLAG_DROP_CACHE_2);
        }

        if (mIsPerformanceOn == on) {
            return;
        }

        // The state is recorded only when the switch succeeds, so a failed attempt is tried again
        // on the next notification.
        if (SysManager.getInstance().setCpuPerformanceMode(on)) {
            mIsPerformanceOn = on;
        }
    }
}
