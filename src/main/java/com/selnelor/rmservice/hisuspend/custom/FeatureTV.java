/*
 * Suspends TV source playback and puts the device into the standby mode that Utils reports, then
 * leaves that mode again on resume. Both paths test STR, light sleep and low power in that order,
 * so the first match wins. Each path ends by signalling completion through the base Feature, even
 * when no mode matched.
 */
package com.selnelor.rmservice.hisuspend.custom;

import android.content.Context;

import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.hisuspend.Feature;
import com.selnelor.rmservice.utils.Utils;

/**
 * Suspend/Resume TV.
 */
public class FeatureTV extends Feature {
    private static final String TAG = "HiRMS_Feature_TV";

    /**
     * constructor.
     *
     * @param context       context
     * @param suspendcallback suspend done callback
     * @param resumecallback  resume done callback
     */
    public FeatureTV(Context context,
                     TaskCompeletedCallback suspendcallback,
                     TaskCompeletedCallback resumecallback) {
        super(context, suspendcallback, resumecallback);
    }

    /**
     * Handle suspend task.
     */
    @Override
    public void suspendBegin() {
        LogHelper.info(TAG, "SuspendBegin!");
        // The TV source is suspended before any standby mode is entered, in every mode including
        // the invalid one.
        TvSourceManager.getInstance().suspend();

        if (Utils.isStrMode()) {
            Utils.enterStrMode();
        } else if (Utils.isLightSleepMode()) {
            Utils.enterLightsleepMode();
        } else if (Utils.isLowPowerMode()) {
            Utils.enterLowPowerMode(mContext);
        } else {
            LogHelper.error(TAG, "invalid standby mode !");
        }

        suspendCompeleted();
    }

    /**
     * Handle resume task.
     */
    @Override
    public void resumeBegin() {
        LogHelper.info(TAG, "ResumeBegin!");

        // Resume has no TvSourceManager step; it only exits the standby mode that Utils reports.
        if (Utils.isStrMode()) {
            Utils.exitStrMode();
        } else if (Utils.isLightSleepMode()) {
            Utils.exitLightsleepMode(mContext);
        } else if (Utils.isLowPowerMode()) {
            LogHelper.debug(TAG, "low power mode has been exited when waking up");
        } else {
            LogHelper.error(TAG, "invalid standby mode !");
        }

        resumeCompeleted();
    }
}
