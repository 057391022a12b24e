/*
 * Hands suspend and resume to other components by broadcast and reports completion when they
 * reply. suspendBegin registers a permission-guarded receiver for both finish actions, then
 * broadcasts the suspend start action. resumeBegin only broadcasts the resume start action, so the
 * receiver registered during suspend must still be registered to catch the resume reply.
 * suspendBegin therefore has to run before resumeBegin.
 */
package com.selnelor.rmservice.hisuspend.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.hisuspend.Feature;

public class FeatureCustom extends Feature {
    private static final String TAG = "HiRMS_Feature_Custom";

    //custom start suspend
    private static final String ACTION_SUSPEND_START = "com.selnelor.str.suspend.start";
    private static final String ACTION_RESUME_START = "com.selnelor.str.resume.start";
    //custom suspend finished
    private static final String ACTION_SUSPEND_COMPELETED = "com.selnelor.str.suspend.finish";
    private static final String ACTION_RESUME_COMPELETED = "com.selnelor.str.resume.finish";

    private static final String PERMISSION_FEATURE_CUSTOM = "com.selnelor.rmservice.permission.FEATURE_CUSTOM";

    public FeatureCustom(Context context,
                         TaskCompeletedCallback suspendcallback,
                         TaskCompeletedCallback resumecallback) {
        super(context, suspendcallback, resumecallback);
    }

    /**
     * The receiver is registered only in suspendBegin and unregistered after the resume reply, so
     * the next suspendBegin can register it again.
     */
    private BroadcastReceiver mCustomRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogHelper.debug(TAG, "onReceive: " + intent);
            if (action.equals(ACTION_SUSPEND_COMPELETED)) {
                suspendCompeleted();
            } else if (action.equals(ACTION_RESUME_COMPELETED)) {
                resumeCompeleted();
                mContext.unregisterReceiver(mCustomRecevier);
            } else {
                LogHelper.debug(TAG, "Receive Broadcast: " + action);
            }
        }
    };

    @Override
    public void  suspendBegin()  {
        LogHelper.info(TAG, "SuspendBegin!");
        // A new filter is built on each suspend, covering both replies so a single registration
        // serves the whole suspend and resume cycle.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SUSPEND_COMPELETED);
        intentFilter.addAction(ACTION_RESUME_COMPELETED);
        // permission is needed.
        mContext.registerReceiver(mCustomRecevier, intentFilter, PERMISSION_FEATURE_CUSTOM, null);
        notifyCustomSuspendBegin();
    }

    private void notifyCustomSuspendBegin() {
        Intent suspendintent = new Intent(ACTION_SUSPEND_START);
        // Carries the power key code under "specialKey" with the suspend start broadcast.
        suspendintent.putExtra("specialKey", KeyEvent.KEYCODE_POWER);
        // permission is needed.
        mContext.sendBroadcast(suspendintent, PERMISSION_FEATURE_CUSTOM);
    }

    /**
     * Relies on the receiver registered in suspendBegin; resume completes only when the resume
     * finish broadcast arrives.
     */
    @Override
    public void  resumeBegin()  {
        LogHelper.info(TAG, "ResumeBegin!");
        notifyCustomResumeBegin();
    }

    private void notifyCustomResumeBegin() {
        Intent resumeIntent = new Intent(ACTION_RESUME_START);
        // permission is needed.
        mContext.sendBroadcast(resumeIntent, PERMISSION_FEATURE_CUSTOM);
    }

}
