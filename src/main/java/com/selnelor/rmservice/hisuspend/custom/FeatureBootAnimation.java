/*
 * In str mode, prepares the screen and the boot animation service when the device suspends, then
 * on resume lets the animation run for a fixed time before signalling it to exit. Suspend
 * completes at once. When the boot-animation option is set, resume completion waits for the
 * handler's delayed message, so the calling sequence waits for the animation. The
 * service.bootanim.exit property is the shared switch: suspend resets it to 0, and the handler
 * sets it to 1.
 */
package com.selnelor.rmservice.hisuspend.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.hisuspend.Feature;
import com.selnelor.rmservice.utils.Utils;

/**
* Restarts the boot animation when suspending in str mode
* and lets it exit a fixed time after resuming.
*/
public class FeatureBootAnimation extends Feature {
    private static final String TAG = "HiRMS_Feature_BootAnimation";
    /**
     * Delay in ms from resumeBegin to the exit message: with 4000, the animation is told to exit
     * and resume completes 4 s after resume starts.
     */
    private static final int BOOTANIMA_SHOW_TIME = 4000;

    private static final int PRIORITY_MAX = 999;
    private static final int MSG_BOOTANIMA_EXIT = 1;

    /**
     * A Handler built with no arguments uses the Looper of the constructing thread, so exit
     * messages run on that thread.
     */
    private Handler mHandler = new BootAnimationHandler();

    public FeatureBootAnimation(Context context, TaskCompeletedCallback suspendcallback,
            TaskCompeletedCallback resumecallback) {
        super(context, suspendcallback, resumecallback);
    }

    public void suspendBegin() {
        LogHelper.info(TAG, "SuspendBegin!");

        shouldShowBootAnim();
        suspendCompeleted();
    }

    public void resumeBegin() {
        LogHelper.info(TAG, "ResumeBegin!");
        // Uses the same property check as suspend, so an exit is scheduled only when the boot
        // animation was restarted; any other type completes resume immediately.
        if ("bootanim".equals(
                        SystemProperties.get("persist.service.strbootop.type"))) {
            Message msg = mHandler.obtainMessage(MSG_BOOTANIMA_EXIT);
            // An asynchronous message is not held back by synchronization barriers in the looper's
            // queue.
            msg.setAsynchronous(true);
            mHandler.sendMessageDelayed(msg, BOOTANIMA_SHOW_TIME);
        } else {
            resumeCompeleted();
        }
    }

    private void shouldShowBootAnim() {
        if (Utils.isStrMode()) {
            HitvManager.getInstance().getPicture().enableBacklight(false);
            HitvManager.getInstance().getSystemSetting().enablePowerOnPanel(false);
            // Drops an exit message still pending from an earlier resume, so it cannot set the
            // flag to 1 or complete resume during this cycle.
            mHandler.removeMessages(MSG_BOOTANIMA_EXIT);
            // Cleared before the animation restarts; only the handler sets it back to 1.
            SystemProperties.set("service.bootanim.exit", "0");
            if ("bootanim".equals(
                        SystemProperties.get("persist.service.strbootop.type"))) {
                LogHelper.debug(TAG, "start bootanimation");
                SystemProperties.set("ctl.restart", "bootanim");
                BlackScreen.getInstance(mContext).show();
            }
        }
    }

    private class BootAnimationHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_BOOTANIMA_EXIT) {
                    LogHelper.debug(TAG, "MSG_BOOTANIMA_EXIT");
                    // The exit flag is raised before resume is reported complete.
                    SystemProperties.set("service.bootanim.exit", "1");
                    resumeCompeleted();
                }
            }
    }
}
