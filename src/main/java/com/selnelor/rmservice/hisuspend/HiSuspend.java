/*
 * Runs the device's suspend and resume work when the screen turns off and on. initHiSuspend must
 * run first: it builds the features, loads the per-mode name lists, creates the wake lock and
 * registers the screen receiver. On screen off in STR, light-sleep or low-power mode, it holds the
 * wake lock, sets a counter to the size of that mode's list and starts each feature named in it.
 * Each feature's completion callback counts down, and the last one runs the finishing step. Resume
 * mirrors this. The property service.suspend.state moves through pending, run (suspend done) and
 * end (resume done).
 */
package com.selnelor.rmservice.hisuspend;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.R;
import com.selnelor.rmservice.hisuspend.custom.BlackScreen;
import com.selnelor.rmservice.hisuspend.custom.FeatureBootAnimation;
import com.selnelor.rmservice.hisuspend.custom.FeatureBootVideo;
import com.selnelor.rmservice.hisuspend.custom.FeatureClearapp;
import com.selnelor.rmservice.hisuspend.custom.FeatureConnectivity;
import com.selnelor.rmservice.hisuspend.custom.FeatureCustom;
import com.selnelor.rmservice.hisuspend.custom.FeatureLauncher;
import com.selnelor.rmservice.hisuspend.custom.FeatureTV;
import com.selnelor.rmservice.hisuspend.custom.FeatureTifCec;
import com.selnelor.rmservice.hisuspend.custom.FeatureVoiceRecognition;
import com.selnelor.rmservice.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HiSuspend {
    private static final String TAG = "HiRMS_Suspend";
    private static final int PRIORITY_MAX = 999;

    private List<Feature> mFeatureList = new ArrayList<Feature>();
    /**
     * Features still to report suspend. releaseLock also reads it and releases nothing while it is
     * above zero.
     */
    private int mSuspendingCount = 0;
    private int mResumingCount = 0;
    private Context mContext = null;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Resource arrays of feature canonical names, one per mode. The pre-position list replaces the
     * light-sleep list when persist.sys.resume_pre_position is true. The CTS array holds process
     * names, not feature names.
     */
    private String[] mStrList = null ;
    private String[] mLightSleepList = null;
    private String[] mLowPowerList = null;
    private String[] mPrePositionList = null;
    private String[] mSupportCtsList = null;

    private AudioManager mAudioManager;
    /**
     * Set by unMute when it lifted a stream or master mute; resumeCompleted reads it.
     */
    private boolean mNeedRestoreVolume;

    public HiSuspend(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Fires finishing when the count reaches zero or below. With a list of three names, the third
     * report brings 1 to 0. The direct "No feature." call takes 0 to -1 and still finishes.
     */
    private Feature.TaskCompeletedCallback SuspendCompeletedCallback = new Feature.TaskCompeletedCallback() {

        @Override
        public void compelete(String lock) {
            LogHelper.debug(TAG, "feature suspend compelete: " + lock);

            mSuspendingCount--;
            if (mSuspendingCount <= 0) {
                LogHelper.info(TAG, "all features suspend compelete");
                suspendCompleted();
            }

        }
    };

    /**
     * Same countdown for resume, reaching resumeCompleted once mResumingCount drops to zero or
     * below.
     */
    private Feature.TaskCompeletedCallback ResumeCompeletedCallback = new Feature.TaskCompeletedCallback() {

        @Override
        public void compelete(String lock) {
            LogHelper.debug(TAG, "feature resume compelete: " + lock);

            mResumingCount--;
            if (mResumingCount <= 0) {
                LogHelper.info(TAG, "all features resume compelete");
                resumeCompleted();
            }
        }
    };

    /**
     * Leaves low-power mode at the start of wake-up, but only when FeatureTV is in the current
     * mode's list.
     */
    public void startedWakingUp(){
        LogHelper.info(TAG, "startedWakingUp!");
        if (Utils.isLowPowerMode() && verifyFeature(FeatureTV.class.getCanonicalName())) {
            Utils.exitLowPowerMode(mContext);
        }
    }

    private void suspendCompleted(){
        SystemProperties.set("service.suspend.state", "run");

        // Drops caches only when Utils reports free memory as low.
        if(Utils.isLowMemFree()){
           LogHelper.warning(TAG, "MemFree is too low now! will drop cache...");
           Utils.setDropCache();
        }
        unMute();

        // In STR mode the wake lock from screen-off is held until every feature has finished
        // suspending. In the other modes screen-on releases it, or this does when the screen
        // came back on before every feature had finished.
        if(Utils.isStrMode()
                || ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).isInteractive()){
            releaseLock();
        }
        LogHelper.info(TAG, "suspend finish!");
    }

    /**
     * Marks resume done with "end". It restores the volume when the music stream is not muted and
     * either unMute lifted a mute or the boot operation type is bootvideo. The single | evaluates
     * both sides.
     */
    private void resumeCompleted(){
        LogHelper.info(TAG, "resume finish!");
        SystemProperties.set("service.suspend.state", "end");
        if (!mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC) &&
                (mNeedRestoreVolume | "bootvideo".equals(SystemProperties.get("persist.service.strbootop.type")))) {
            restoreSystemVolume();
        }
        // The black screen is hidden only here, after every resuming feature has reported.
        BlackScreen.getInstance(mContext).hide();
    }

    private final BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LogHelper.debug(TAG, "mPowerReceiver onReceive. SuspendMode: " + Utils.getCurSuspendMode());
            String action = intent.getAction();
            switch (action) {
            case android.content.Intent.ACTION_SCREEN_OFF:
                // The lock is taken before any feature starts, so the device stays awake until
                // suspendCompleted releases it.
                if(isEnterSuspend()) {
                    acquireWakeLock();
                    processSuspend();
                }
                break;
            case android.content.Intent.ACTION_SCREEN_ON:
                if(isEnterSuspend()) {
                    processResume();
                }
                // This runs in every mode, but it does nothing while suspending features are still
                // outstanding. suspendCompleted then releases the lock once they finish.
                releaseLock();
                break;
            default: {
                LogHelper.info(TAG, "Unexpected broadcast intent: " + intent);
                return;
                }
            }
        }
    };

    private void processSuspend() {
        LogHelper.info(TAG, "onReceive: ACTION_SCREEN_OFF suspend begin...");
        // The state is marked pending before any feature starts; suspendCompleted later sets it to
        // run.
        SystemProperties.set("service.suspend.state", "pending");

        HitvManager.getInstance().getPicture().enableBacklight(false);

        SystemProperties.set("persist.sys.bootup", "1");

        // The count is the length of the mode's list, not the number of features matched. Each
        // listed name must therefore belong to a feature that reports once, or finishing never
        // runs.
        mSuspendingCount = getFeatureSize();
        LogHelper.info(TAG, "mSuspendingCount: " + mSuspendingCount);
        // With an empty list, or no suspend mode, completion is signalled at once and the loop
        // below is skipped.
        if (mSuspendingCount <= 0) {
            SuspendCompeletedCallback.compelete("No feature.");
        }
        if (mSuspendingCount > 0) {
            for (Feature f : mFeatureList) {
                if (verifyFeature(f.mLockTag)) {
                    f.suspendBegin();
                }
            }
        }
    }

    private void processResume() {
        LogHelper.info(TAG, "onReceive: ACTION_SCREEN_ON resume begin...");
        SystemProperties.set("service.suspend.state", "pending");

        // As in suspend, the expected count is the list length.
        mResumingCount = getFeatureSize();
        LogHelper.info(TAG, "mResumingCount: " + mResumingCount);
        if (mResumingCount <= 0) {
            ResumeCompeletedCallback.compelete("No feature.");
        }
        if (mResumingCount > 0) {
            for (Feature f : mFeatureList) {
                if (verifyFeature(f.mLockTag)) {
                    f.resumeBegin();
                }
            }
        }
        // Mutes are lifted again after the resuming features start; the result sets
        // mNeedRestoreVolume for resumeCompleted.
        unMute();
    }

    /**
     * Features start in the order added here; each shares the two countdown callbacks.
     */
    private void initFeatureList(){

        mFeatureList.add(new FeatureLauncher(mContext, SuspendCompeletedCallback,
                    ResumeCompeletedCallback));
        mFeatureList.add(new FeatureClearapp(mContext, SuspendCompeletedCallback,
                    ResumeCompeletedCallback));
        mFeatureList.add(new FeatureVoiceRecognition(mContext, SuspendCompeletedCallback,
                    ResumeCompeletedCallback));
        mFeatureList.add(new FeatureConnectivity(mContext, SuspendCompeletedCallback,
                    ResumeCompeletedCallback));
        mFeatureList.add(new FeatureTV(mContext, SuspendCompeletedCallback,
                    ResumeCompeletedCallback));
        mFeatureList.add(new FeatureBootVideo(mContext, SuspendCompeletedCallback,
                    ResumeCompeletedCallback));
        mFeatureList.add(new FeatureBootAnimation(mContext, SuspendCompeletedCallback,
                    ResumeCompeletedCallback));
        mFeatureList.add(new FeatureTifCec(mContext, SuspendCompeletedCallback,
                    ResumeCompeletedCallback));
        mFeatureList.add(new FeatureCustom(mContext, SuspendCompeletedCallback,
                    ResumeCompeletedCallback));
    }

    public void initHiSuspend() {

        initFeatureList();

        mStrList = mContext.getResources().getStringArray(R.array.str_feature_list);
        mLightSleepList = mContext.getResources().getStringArray(R.array.lightsleep_feature_list);
        mLowPowerList = mContext.getResources().getStringArray(R.array.lowpower_feature_list);
        mPrePositionList = mContext.getResources().getStringArray(R.array.pre_position_feature_list);
        mSupportCtsList = mContext.getResources().getStringArray(R.array.cts_test_process);
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(4096, getClass().getCanonicalName());
        // Not reference-counted: one release drops it however often it was taken (the CTS case
        // takes it on screen off and again on screen on).
        mWakeLock.setReferenceCounted(false);

        IntentFilter powerIntentFilter = new IntentFilter();
        powerIntentFilter.addAction(android.content.Intent.ACTION_SCREEN_ON);
        powerIntentFilter.addAction(android.content.Intent.ACTION_SCREEN_OFF);
        // The highest priority is requested for the screen on/off broadcasts.
        powerIntentFilter.setPriority(PRIORITY_MAX);
        mContext.registerReceiver(mPowerReceiver, powerIntentFilter);

        // Restores a state left from before this instance existed. An empty property changes
        // nothing. In low-power mode, if the screen is on and the last state was not "end", a
        // resume runs. Otherwise the state is set to end when interactive and run when not.
        String suspendState = SystemProperties.get("service.suspend.state");
        if (!TextUtils.isEmpty(suspendState)) {
            PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            if (Utils.isLowPowerMode() && !"end".equals(suspendState) && powerManager.isInteractive()) {
                processResume();
            } else {
                SystemProperties.set("service.suspend.state", powerManager.isInteractive() ? "end" : "run");
            }
        }
    }

    public void acquireWakeLock(){
        // Locking on the wake lock serialises acquire against releaseLock.
        synchronized (mWakeLock) {
            LogHelper.debug(TAG, "acquireWakeLock");
            mWakeLock.acquire();
        }
    }

    private void releaseLock(){
        // While mSuspendingCount is above zero the lock stays held, so a screen-on during suspend
        // cannot cut the suspending features short.
        if (mSuspendingCount <= 0) {
            synchronized (mWakeLock) {
                if (mWakeLock.isHeld()) {
                    LogHelper.debug(TAG, "releaseWakeLock, the last sourceID is " +
                                  HitvManager.getInstance().getSourceManager().getCurSourceId(0));
                    mWakeLock.release();
                    LogHelper.debug(TAG, "releaseWakeLock complete");
                }
            }
        }
    }

    public void releaseSuspend() {
        // Unregistering first stops new screen events before the lock is released.
        mContext.unregisterReceiver(mPowerReceiver);
        releaseLock();
        LogHelper.debug(TAG, "releaseSuspend complete");
    }

    private boolean isEnterSuspend() {
        // In light sleep with a listed CTS process running, suspend and resume are skipped and the
        // wake lock is held instead. Screen-on's releaseLock drops it.
        if (Utils.isLightSleepMode() && isRunningCTS()) {
            acquireWakeLock();
            return false;
        }
        // Any other mode is not a suspend mode, so screen events only reach releaseLock.
        return Utils.isStrMode() || Utils.isLightSleepMode() || Utils.isLowPowerMode();
    }

    private boolean isRunningCTS() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
        // No process list means no CTS process is counted as running.
        if (apps == null) return false;
        for (ActivityManager.RunningAppProcessInfo proc : apps) {
            for (int i = 0; i < mSupportCtsList.length; i ++) {
                if (proc.processName.equals(mSupportCtsList[i])) return true;
            }
        }
        return false;
    }

    /**
     * Picks the list by mode, checked in the order STR, then light sleep, then low power, and
     * requires an exact name match. Outside these modes nothing is started.
     */
    private boolean verifyFeature(String featurename) {
        String[] strlist = null;
        if (Utils.isStrMode()) {
            strlist = mStrList;
        } else if (Utils.isLightSleepMode()) {
            if (SystemProperties.getBoolean("persist.sys.resume_pre_position", false)) {
                strlist = mPrePositionList;
            } else {
                strlist = mLightSleepList;
            }
        } else if (Utils.isLowPowerMode()) {
            strlist = mLowPowerList;
        } else {
            return false;
        }

        if (strlist != null) {
            for (String str : strlist) {
                if (str.equals(featurename)) {
                    LogHelper.debug(TAG, "Enter feature: " + str);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The list selection must stay the same as in verifyFeature, or the countdown expects a
     * different set of features than the ones started.
     */
    private int getFeatureSize() {
        String[] strlist = null;
        if (Utils.isStrMode()) {
            strlist = mStrList;
        } else if (Utils.isLightSleepMode()) {
            if (SystemProperties.getBoolean("persist.sys.resume_pre_position", false)) {
                LogHelper.debug(TAG, "will Resume to the pre position.");
                strlist = mPrePositionList;
            } else {
                strlist = mLightSleepList;
            }
        } else if (Utils.isLowPowerMode()) {
            strlist = mLowPowerList;
        } else {
            return 0;
        }
        return strlist != null ? strlist.length : 0;
    }

    /**
     * Lifts stream and master mute separately and records whether either was set. Example: master
     * muted, stream not gives mNeedRestoreVolume true, and only setMasterMute is called.
     */
    private void unMute() {
        boolean streamMute = mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC);
        boolean masterMute = mAudioManager.isMasterMute();
        boolean isMute = streamMute || masterMute;
        mNeedRestoreVolume = isMute;
        LogHelper.debug(TAG, "start check stream mute.isMute=" + isMute);
        if (streamMute) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        }
        if (masterMute) {
            mAudioManager.setMasterMute(false, 0);
        }
    }

    /**
     * Sets the music volume one index higher and then lowers it one step. Volume 10 goes to 11 and
     * back down, so the stream gets a volume change but ends near its old level.
     */
    private void restoreSystemVolume() {
        int streamMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        LogHelper.debug(TAG, "restoreSystemVolume " + streamMusicVolume);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                streamMusicVolume + 1, 0);
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                0);
    }
}
