/*
 * Holds back suspend completion until a polling task sees CEC option 2 turn false or gives up, but
 * only when the device suspends in STR mode with TIF mode enabled and the TIF CEC switch on; in
 * any other case suspend completes at once. The one CheckStateTask field is shared by both paths:
 * suspendBegin resets and posts it, and resumeBegin cancels it before reporting resume completion,
 * which happens immediately in every case.
 */
package com.selnelor.rmservice.hisuspend.custom;

import android.content.Context;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.hisuspend.Feature;
import com.selnelor.rmservice.utils.CheckStateTask;
import com.selnelor.rmservice.utils.TaskUtil;
import com.selnelor.rmservice.utils.Utils;

import java.util.Locale;

/**
 * tif cec feature.
 *
 */

public class FeatureTifCec extends Feature {
    private static final String TAG = "HiRMS_Feature_TIF_CEC";
    /**
     * Both onSuccess and onTimeout report suspend completion, so a CEC option that never clears
     * only delays suspend and cannot block it.
     */
    private CheckStateTask mCheckServiceTask = new CheckStateTask(7000, Utils.CHECK_STATE_INTERVAL) {
        @Override
        protected boolean isCorrectState() {
            return !HitvManager.getInstance().getHdmiCEC().getTifCecOption(2);
        }

        @Override
        protected void onSuccess() {
            LogHelper.debug(TAG, "tif cec suspend success! onSuccess");
            FeatureTifCec.this.suspendCompeleted();
        }

        @Override
        protected void onTimeout() {
            LogHelper.debug(TAG, "tif cec suspend success! onTimeout");
            FeatureTifCec.this.suspendCompeleted();
        }
    };

    /**
     * construction.
     *
     * @param mcontext           context
     * @param suspendcallback suspend done callback
     * @param resumecallback  resume done callback
     */
    public FeatureTifCec(Context mcontext, TaskCompeletedCallback suspendcallback,
            TaskCompeletedCallback resumecallback) {
        super(mcontext, suspendcallback, resumecallback);
    }

    /**
     * suspend Begin.
     */
    public void suspendBegin() {
        LogHelper.info(TAG, "SuspendBegin!");

        boolean isStrMode = Utils.isStrMode();
        boolean isTifModeEnable = Utils.isTifModeEnable();
        boolean isTifCecSwitchOn = Utils.isTifCecSwitchOn(mContext);
        LogHelper.debug(TAG, String.format(Locale.ROOT, "isStrMode:%b isTifModeEnable:%b isTifCecSwitchOn:%b",
            isStrMode, isTifModeEnable, isTifCecSwitchOn));

        // STR Mode & TIF mode enable & TIF cec switch on is valid
        if ((isStrMode && isTifModeEnable) && isTifCecSwitchOn) {
            // The same task object is posted on every qualifying suspend, so it is reset first.
            mCheckServiceTask.reset();
            TaskUtil.post(mCheckServiceTask);
        } else {
            suspendCompeleted();
        }
    }

    /**
     * resume Begin.
     */
    public void resumeBegin() {
        // Cancelled before resume completes so that a poll left over from suspendBegin cannot
        // report suspend completion afterwards.
        mCheckServiceTask.cancel();
        LogHelper.info(TAG, "ResumeBegin!");
        resumeCompeleted();
    }
}
