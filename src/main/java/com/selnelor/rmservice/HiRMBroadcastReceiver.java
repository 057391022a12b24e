/*
 * Handles system broadcasts routed to it by HiRMService. On shutdown it records the suspend mode,
 * may wait on a CEC state check, then tells the middleware system setting to shut down. On low
 * storage it sends at most one message per process to the handler given through
 * setBroadcastHandler. On package install or removal it refreshes RamUtils' linked app list. Any
 * other action is only logged.
 */
package com.selnelor.rmservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.rmservice.ram.RamUtils;
import com.selnelor.rmservice.utils.CheckStateTask;
import com.selnelor.rmservice.utils.Utils;

public class HiRMBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "HiSTR_RMBroadcastReceiver";
    private Handler mHandler = null;
    /**
     * Static, so it lasts for the whole process and is shared by every receiver instance; once
     * true, later low-storage broadcasts are only logged.
     */
    private static boolean LOW_DEVICE_STORAGE_NOTIFIED = false;

    public void setBroadcastHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SHUTDOWN.equals(action)) {
            LogHelper.debug(TAG, "system will shutdown!");
            SystemProperties.set("persist.sys.suspend.mode", "shutdown");

            if (Utils.isTifModeEnable()) {
                if (Utils.isTifCecSwitchOn(context) && Utils.isCecStandbySwitch(context)) {
                    // Reached only when TIF mode, the TIF CEC switch and the CEC standby switch
                    // are all on. run() is called directly here, before the middleware shutdown
                    // call below. isCorrectState reports success once getTifCecOption(2) returns
                    // false.
                    new CheckStateTask(7000, Utils.CHECK_STATE_INTERVAL) {

                        @Override
                        protected boolean isCorrectState() {
                            return !HitvManager.getInstance().getHdmiCEC().getTifCecOption(2);
                        }
                    }.run();
                }
            }

            LogHelper.debug(TAG, "shutdown MW System Setting!");
            HitvManager.getInstance().getSystemSetting().shutdown();
        } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
            LogHelper.debug(TAG, "system has low storage space!");
            if (LOW_DEVICE_STORAGE_NOTIFIED) {
                return;
            }
            LOW_DEVICE_STORAGE_NOTIFIED = true;
            if (mHandler != null) {
                Message m = Message.obtain();
                m.what = Utils.MSG_DEVICE_STORAGE_LOW;
                mHandler.sendMessage(m);
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            LogHelper.debug(TAG, "package installed or removed");
            // Update the linked apps list.
            RamUtils.updateLinkedAppList();
        } else {
            LogHelper.debug(TAG, "Unprocessed broadcast:" + action);
        }
    }
}
