/*
 * Forces normal UI mode while the top activity name contains a fixed package name and releases it
 * otherwise. UiModeManager is called only when the wanted state changes.
 */
package com.selnelor.rmservice.system;

import android.app.UiModeManager;
import android.content.Context;

import com.selnelor.rmservice.LogHelper;

public class UimodeListener extends BaseListener {
    private static final String AMAZON_PACKAGE_NAME = "com.amazon.avod.thirdpartyclient";
    private static final String TAG = "HiRMS_UimodeListener";

    private UiModeManager mUIModeManager = null;
    private boolean mIsNormal = false;

    public UimodeListener(Context context) {
        super(context);
        mUIModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
    }

    public void notifyMessage(int what , String msg) {
        setAmazonUimode(msg);
    }

    private void setAmazonUimode(String topActivity) {
        if (mUIModeManager == null || topActivity == null || topActivity.isEmpty())
            return;

        boolean needNormal = topActivity.contains(AMAZON_PACKAGE_NAME);
        // XOR detects a change; e.g. if the mode is already normal and the name still matches, the
        // result is false, so the call is not repeated.
        if (mIsNormal ^ needNormal) {
            mIsNormal = needNormal;
            LogHelper.debug(TAG, "setAmazonUimode " + needNormal);
            mUIModeManager.setUIModeNormalByforce(mIsNormal);
        }
    }
}
