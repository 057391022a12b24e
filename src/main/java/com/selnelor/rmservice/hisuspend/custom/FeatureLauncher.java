package com.selnelor.rmservice.hisuspend.custom;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;

import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.vo.Wakeup;
import com.selnelor.dtv.DTV;
import com.selnelor.dtv.book.BookTask;
import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.hisuspend.Feature;
import com.selnelor.rmservice.utils.Utils;

import java.util.List;

/**
 * Suspend/Resume LAUNCHER.
 */
public class FeatureLauncher extends Feature {
    private static final String TAG = "HiRMS_Feature_Launcher";

    private static final String SETTING_POWERON_REPEAT = "setting_poweron_repeat";

    /**
     * Give DTV Plugin package name.
     */
    private static final String DTV_PLUGIN_NAME = "dtv-live://plugin.libhi_dtvplg";

    // intents to start TV playback.
    private static final String INTENT_PLAY_DTV = "com.selnelor.action.PLAY_DTV";
    private static final String INTENT_PLAY_ATV = "com.selnelor.action.PLAY_ATV";

    private boolean mIsFullWindow = false;

    /**
     * constructor.
     *
     * @param context       context
     * @param suspendcallback suspend done callback
     * @param resumecallback  resume done callback
     */
    public FeatureLauncher(Context context,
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

        mIsFullWindow = TvSourceManager.getInstance().isFullWindow();

        List<BookTask> bookTaskList = DTV.getInstance(DTV_PLUGIN_NAME).getBookManager().getAllTasks();
        boolean IsBookTaskListValid = ((bookTaskList != null && bookTaskList.size() > 0)
            || Settings.System.getInt(mContext.getContentResolver(), SETTING_POWERON_REPEAT, 0) > 0);

        /*
         * By default,the property persist.sys.str.resumetvplay is false.
         * If it is on, suspend happens in TV fullWindow and no book task
         * or power-on repeat is set, LAUNCHER is not started.
         */
        if (SystemProperties.getBoolean("persist.sys.str.resumetvplay", false)
                && (mIsFullWindow && !IsBookTaskListValid)) {
            LogHelper.info(TAG, "suspend in TV fullWindow and resumeQuickPlay is on, do not start Launcher!");
        } else {
            startLauncher(mContext);
        }
        suspendCompeleted();
    }

    /**
     * Handle resume task.
     */
    @Override
    public void resumeBegin() {
        LogHelper.info(TAG, "ResumeBegin!");

        /*
         * By default,the property persist.sys.str.resumetvplay is false.
         * When resume if TV is full window, then need to resume TV.
         */
        if (SystemProperties.getBoolean("persist.sys.str.resumetvplay", false) && mIsFullWindow && Utils.isStrMode()) {
            handleResume(mContext);
        }
        resumeCompeleted();
    }

    /**
     * Start Launcher Activity.
     *
     * @param context context
     */
    private void startLauncher(Context context) {
        LogHelper.debug(TAG, "startLauncher: back to launcher...");

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startMain.addCategory(Intent.CATEGORY_HOME);
        context.startActivityAsUser(startMain, UserHandle.CURRENT);
    }

    /**
     * handle Resume.
     *
     * @param context context
     */
    private void handleResume(Context context) {
        Wakeup wakeup = HitvManager.getInstance().getSystemSetting().getWakeup();
        int sourcenum = wakeup.getWakeupSource();
        int mode = 0;

        // no valid wakeup source, use getSelectSourceId().
        if (sourcenum < 0) {
            sourcenum = HitvManager.getInstance().getSourceManager().getSelectSourceId();
        }
        mode = wakeup.getWakeupMode();

        switch (mode) {
            case 11:
                Intent intentScart = new Intent();
                intentScart.setAction(INTENT_PLAY_ATV);
                intentScart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentScart.putExtra("SourceName", sourcenum);
                intentScart.putExtra("fromScart", 1);
                context.startActivityAsUser(intentScart, UserHandle.CURRENT);
                break;
            case 2:
            case 12:
                LogHelper.info(TAG, "Do nothing when wake up timeout!");
                break;
            default:
                Intent intentDefault = new Intent();
                intentDefault.setAction(INTENT_PLAY_ATV);
                intentDefault.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentDefault.putExtra("SourceName", sourcenum);
                context.startActivityAsUser(intentDefault, UserHandle.CURRENT);
                break;
        }
    }
}
