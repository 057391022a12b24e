/*
 * When the configured boot operation is the boot video, suspend blanks the screen and resets the
 * saved volume and mute properties to -1; in every case it stores the boot operation type and sets
 * sys.str.enable to true. On resume with boot video, it stops the str animation, restarts the boot
 * video service and checks every 500 ms until that service has stopped. From the second check on,
 * it stops the str animation if it is still running. Once the video has stopped, the volume and
 * mute values left in the properties are applied to the music stream, resume completes and
 * sys.str.enable goes back to false. mAudioManager is set only in suspendBegin, so polling expects
 * suspend to have run first.
 */
package com.selnelor.rmservice.hisuspend.custom;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.os.SystemService;

import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.SysManager;
import com.selnelor.rmservice.hisuspend.Feature;

/**
* Plays the boot video when resuming from str, if configured,
* and restores the saved volume and mute state once it has stopped.
*/
public class FeatureBootVideo extends Feature {
    private static final String TAG = "HiRMS_Feature_BootVideo";

    private static final int MSG_CHECK_BOOTVIDEO = 31015;
    /**
     * Number of checks in the current resume; resumeBegin resets it to 0.
     */
    private int waitCnt = 0;

    private AudioManager mAudioManager;
    /**
     * Last volume parsed from service.bootvideo.volume.
     */
    private int adjustVolume;

    public FeatureBootVideo(Context context, TaskCompeletedCallback suspendcallback,
            TaskCompeletedCallback resumecallback) {
        super(context, suspendcallback, resumecallback);
    }

    public void suspendBegin() {
        LogHelper.info(TAG, "SuspendBegin!");
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        String bootOpType = SystemProperties.get("persist.service.strbootop.type");
        if ("bootvideo".equals(bootOpType)) {
            // Prepare support boot video.
            BlackScreen.getInstance(mContext).show();
            // -1 means there is no value to restore. Whatever value these properties hold when the
            // video stops is what the handler applies.
            SystemProperties.set("service.bootvideo.mute", "-1");
            SystemProperties.set("service.bootvideo.volume", "-1");
        } else {
            LogHelper.info(TAG, "No boot video!");
        }
        // Stored for every boot operation type, not only for the boot video.
        SysManager.getInstance().propertySet("prop.service.bootop.type", bootOpType);
        SystemProperties.set("sys.str.enable", "true");
        suspendCompeleted();
    }

    public void resumeBegin() {
        LogHelper.info(TAG, "ResumeBegin!");
        if ("bootvideo".equals(
                        SystemProperties.get("persist.service.strbootop.type"))) {
            LogHelper.info(TAG, "start bootvideo!");
            SystemProperties.set("ctl.stop", "stranim");
            SystemProperties.set("ctl.restart", "bootvideo");
            waitCnt = 0;
            // The first check runs 500 ms after the restart. waitCnt is reset so the str-animation
            // threshold counts from this resume.
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_BOOTVIDEO, 500);
        } else {
            resumeCompeleted();
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_BOOTVIDEO) {
                waitCnt++;
                // Example: the first check at 500 ms has waitCnt 1 and skips this step; the second
                // check at 1000 ms has waitCnt 2 and stops stranim if init reports it running.
                if (waitCnt > 1) {
                    String value = SystemProperties.get("init.svc.stranim", "stopped");
                    if (value.equals("running")) {
                        // stop boot animation after 2 * 500ms
                        LogHelper.debug(TAG, "exit bootanim");
                        SystemProperties.set("ctl.stop", "stranim");
                    }
                }

                // Checks continue every 500 ms with no upper limit until init reports bootvideo
                // stopped.
                if (SystemService.isStopped("bootvideo")) {
                    // A value of -1 means there is no volume to restore.
                    String volStr = SystemProperties.get("service.bootvideo.volume", "-1");
                    if (!volStr.equals("-1")) {
                        // A non-numeric value makes parseInt throw NumberFormatException here,
                        // before resume is completed.
                        adjustVolume = Integer.parseInt(volStr);
                        // Flags 0 set the volume without showing volume UI or playing a sound.
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, adjustVolume, 0);
                    }
                    String muteStr = SystemProperties.get("service.bootvideo.mute", "-1");
                    // Only "1" mutes; any other value leaves the current mute state as it is, and
                    // nothing unmutes the stream.
                    if ("1".equals(muteStr)) {
                        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    }
                    resumeCompeleted();
                    SystemProperties.set("sys.str.enable", "false");
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_BOOTVIDEO, 500);
                }
            }
        }
    };
}
