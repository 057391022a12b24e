/*
 * Turns power commands broadcast by the voice recognition module into PowerManager shutdown, sleep
 * and wake requests, and adjusts the voice engine around suspend and resume. The constructor
 * registers a permission-guarded receiver and an observer on the assistant state setting, and both
 * run on the main thread. Suspend stops the engine in STR and quits the assistant UI in low power.
 * In light sleep it arms a 60-second timer whose task, on its own thread, drops the device to low
 * power once music has stopped.
 */
package com.selnelor.rmservice.hisuspend.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioSystem;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.Manifest;
import com.selnelor.rmservice.hisuspend.Feature;
import com.selnelor.rmservice.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Suspend/Resume Voice Recognition.
 */
public class FeatureVoiceRecognition extends Feature {
    private static final String TAG = "HiRMS_Feature_VoiceRecognition";

    /**
     * Integer system setting; only the value 1 enables the engine and timer work in suspendBegin
     * and resumeBegin, and a missing setting reads as 0, meaning off.
     */
    private static final String SETTING_VOICE_RECOGNITION = "setting_voice_recognition";
    private static final String ACTION_VOICE_RECOGNITION = "com.selnelor.voice.recoginition";
    private static final int VOICE_RECOGNITION_STATE_ON = 1;
    /**
     * Seconds, used as both the first delay and the period: the first music check runs 60000 ms
     * after scheduling and then every 60000 ms while music keeps playing.
     */
    private static final int COUNT_TIME = 60;
    /**
     * Values for the "command" extra of ACTION_VOICE_RECOGNITION_ENGINE broadcasts: STR suspend
     * sends stop, STR resume sends start and quitVoiceAssistant sends quit.
     */
    private static final String VOICE_RECOGNITION_ENGINE_STOP = "stop";
    private static final String VOICE_RECOGNITION_ENGINE_START = "start";
    private static final String VOICE_RECOGNITION_ENGINE_QUIT = "quit";

    private static final String ACTION_VOICE_RECOGNITION_ENGINE =
            "com.selnelor.voice.recoginition.engine";

    /**
     * String setting read for USER_SYSTEM: "running" makes quitVoiceAssistant broadcast quit, and
     * "quit" makes the observer release the ringtone.
     */
    private static final String SETTING_VOICE_ASSISTANT_STATE = "setting_voice_assistant_state";
    private static final String SETTING_VOICE_ASSISTANT_STATE_RUNNING = "running";
    private static final String SETTING_VOICE_ASSISTANT_STATE_QUIT = "quit";

    // flag for sleep
    private static final int GO_TO_SLEEP_FLAG_STANDBY_LOWPOWER = 0x40000000;
    private static final int GO_TO_SLEEP_FLAG_STANDBY_LIGHTSLEEP = 0x20000000;
    /**
     * Each flag sets one distinct high bit (31, 30, 29), so it can be OR-ed with PowerManager's
     * own flags, as the SUSPEND case does.
     */
    private static final int GO_TO_SLEEP_FLAG_STANDBY_STR = 0x80000000;

    /**
     * Holds the last armed timer; it is null when none is armed, since cancelVoiceWakeupTimer
     * clears it and scheduleVoiceWakeupTimer replaces it.
     */
    private Timer mVoiceWakeupTimer = null;
    /**
     * Built lazily by handleVoiceWakeup and reused for later wakeups until the observer stops and
     * drops it.
     */
    private Ringtone mRingTone = null;

    private ContentObserver mAssistantStateObserver =
            new ContentObserver(new Handler(Looper.getMainLooper())) {
        // Runs on the main looper, the thread that also delivers the receiver's broadcasts and
        // therefore runs handleVoiceWakeup.
        public void onChange(boolean selfChange) {
            String currentAssistantState =
                    Settings.System.getStringForUser(
                            mContext.getContentResolver(), SETTING_VOICE_ASSISTANT_STATE, UserHandle.USER_SYSTEM);
            if (SETTING_VOICE_ASSISTANT_STATE_QUIT.equals(currentAssistantState)) {
                LogHelper.info(TAG, "release ringtone resource when assistant quit");
                if (mRingTone != null) {
                    mRingTone.stop();
                }
                // Cleared so that the next voice wakeup builds a fresh Ringtone from the current
                // notification sound.
                mRingTone = null;
            }
            super.onChange(selfChange);
        }
    };

    /**
     * command from voice recognition module.
     */
    private enum VoiceRecPowerCommand {
        /**
         * Matched against the "command" extra by exact, case-sensitive name: "SUSPEND" selects
         * SUSPEND, while "suspend" throws IllegalArgumentException and is only logged.
         */
        POWER_ON,
        POWER_OFF,
        SUSPEND,
        SPEAKER,
        SLEEP,
        WAKEUP,
        OTHERS,
        BUTT
    }

    private final BroadcastReceiver mVoiceRecReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (ACTION_VOICE_RECOGNITION.equals(intent.getAction())) {
                String command = intent.getStringExtra("command");
                LogHelper.debug(TAG,
                        "receive ACTION_VOICE_RECOGNITION cmd: " + command);
                handleVoiceInstruction(command);
            }
        }
    };

    /**
     * constructor.
     *
     * @param context       context
     * @param suspendcallback suspend done callback
     * @param resumecallback  resume done callback
     */
    public FeatureVoiceRecognition(Context context,
            TaskCompeletedCallback suspendcallback,
            TaskCompeletedCallback resumecallback) {
        super(context, suspendcallback, resumecallback);
        IntentFilter intentFilter =
                new IntentFilter(ACTION_VOICE_RECOGNITION);
        // Only senders holding RECEIVER_COMMON can reach this receiver.
        mContext.registerReceiver(mVoiceRecReceiver, intentFilter,
                Manifest.permission.RECEIVER_COMMON, null);
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(SETTING_VOICE_ASSISTANT_STATE),
                true,
                mAssistantStateObserver);
    }

    /**
     * Handle suspend task.
     */
    public void suspendBegin() {
        LogHelper.info(TAG, "SuspendBegin!");

        // voice command wakeup
        if (Settings.System.getInt(mContext.getContentResolver(),
                SETTING_VOICE_RECOGNITION, 0) == VOICE_RECOGNITION_STATE_ON) {
            if (Utils.isStrMode()) {
                Intent voiceIntent = new Intent(ACTION_VOICE_RECOGNITION_ENGINE);
                voiceIntent.putExtra("command", VOICE_RECOGNITION_ENGINE_STOP);
                mContext.sendBroadcastAsUser(voiceIntent, UserHandle.CURRENT);
            } else if (Utils.isLightSleepMode()) {
                // Light sleep does not stop the engine; instead it arms the timer that may later
                // move the device to low power.
                scheduleVoiceWakeupTimer();
            } else if (Utils.isLowPowerMode()) {
                LogHelper.info(TAG, "normal -> lowpower quit voice assistant UI");
                quitVoiceAssistant();
            } else {
                LogHelper.error(TAG, "invalid standby mode !");
            }
        }

        suspendCompeleted();
    }

    /**
     * Handle resume task.
     */
    public void resumeBegin() {
        LogHelper.info(TAG, "ResumeBegin!");

        // Only STR sends start, matching the stop that only STR suspend sends.
        if (Settings.System.getInt(mContext.getContentResolver(),
                SETTING_VOICE_RECOGNITION, 0) == VOICE_RECOGNITION_STATE_ON) {
            if (Utils.isStrMode()) {
                Intent voiceIntent = new Intent(ACTION_VOICE_RECOGNITION_ENGINE);
                voiceIntent.putExtra("command", VOICE_RECOGNITION_ENGINE_START);
                mContext.sendBroadcastAsUser(voiceIntent, UserHandle.CURRENT);
            }
        }

        // Cancelled even if recognition was turned off while in light sleep.
        if (Utils.isLightSleepMode()) {
            cancelVoiceWakeupTimer();
        }

        resumeCompeleted();
    }

    private void scheduleVoiceWakeupTimer() {
        // Cancelling first leaves at most one armed timer, so rescheduling restarts the 60-second
        // countdown.
        cancelVoiceWakeupTimer();

        try {
            LogHelper.info(TAG, "lightsleep -> lowpower in 60 seconds if Music inactive");
            mVoiceWakeupTimer = new Timer();
            final Timer timer = mVoiceWakeupTimer;
            mVoiceWakeupTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Music counts as active if the music stream played locally or remotely within
                    // the last 500 ms.
                    boolean isMusicActive = AudioSystem.isStreamActive(
                            AudioSystem.STREAM_MUSIC,
                            500/*ms*/)
                            || AudioSystem.isStreamActiveRemotely(
                            AudioSystem.STREAM_MUSIC,
                            500/*ms*/);
                    // While music plays nothing happens and the task runs again one period later;
                    // for example, music stopping 90 s after scheduling leads to low power at the
                    // 120 s run.
                    if (!isMusicActive) {
                        LogHelper.info(TAG, "lightsleep -> lowpower now");
                        // The mode property is set to lowpower before low power is entered;
                        // handleVoiceWakeup sets it back to lightsleep.
                        SystemProperties.set("persist.sys.suspend.mode", "lowpower");

                        LogHelper.info(TAG, "lightsleep -> lowpower quit voice assistant UI");
                        quitVoiceAssistant();

                        LogHelper.info(TAG, "lightsleep -> lowpower begin to kill apps");
                        // Constructed with null callbacks, since only killApk is used and no
                        // suspend or resume runs through it.
                        FeatureClearapp clearapp =
                                new FeatureClearapp(mContext, null, null);
                        clearapp.killApk();

                        Utils.enterLowPowerMode(mContext);
                        // Ends this task's own timer; mVoiceWakeupTimer belongs to the main
                        // thread, which may have scheduled a new one meanwhile.
                        timer.cancel();
                    }
                }
            }, COUNT_TIME * 1000, COUNT_TIME * 1000);
        } catch (IllegalArgumentException e) {
            // Timer.schedule throws IllegalArgumentException for a negative delay or non-positive
            // period, and IllegalStateException once the timer is cancelled; either is only
            // logged.
            LogHelper.error(TAG, e.toString());
        } catch (IllegalStateException e) {
            LogHelper.error(TAG, e.toString());
        }
    }

    private void cancelVoiceWakeupTimer() {
        if (mVoiceWakeupTimer != null) {
            mVoiceWakeupTimer.cancel();
            mVoiceWakeupTimer = null;
        }
    }

    private void handleVoiceInstruction(String command) {
        try {
            // A missing command reads as "null", which is as invalid as an unknown one.
            VoiceRecPowerCommand cmd = VoiceRecPowerCommand.valueOf(String.valueOf(command));

            PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            // Uptime is the clock PowerManager expects for goToSleep and wakeUp event times.
            long curTime = SystemClock.uptimeMillis();

            // The same command acts differently by screen state: sleep and shutdown commands act
            // only while interactive, POWER_ON and OTHERS only while not, and WAKEUP in both.
            if (pm.isInteractive()) {
                switch (cmd) {
                    case POWER_OFF:
                        pm.shutdown(false, "userrequested", false);
                        break;
                    case SUSPEND:
                        // STR standby without doze
                        pm.goToSleep(curTime,
                                PowerManager.GO_TO_SLEEP_REASON_APPLICATION,
                                PowerManager.GO_TO_SLEEP_FLAG_NO_DOZE | GO_TO_SLEEP_FLAG_STANDBY_STR);
                        break;
                    case SPEAKER:
                        // SPEAKER maps to light-sleep standby and SLEEP to low-power standby;
                        // neither adds NO_DOZE, which SUSPEND does.
                        pm.goToSleep(curTime,
                                PowerManager.GO_TO_SLEEP_REASON_APPLICATION,
                                GO_TO_SLEEP_FLAG_STANDBY_LIGHTSLEEP);
                        break;
                    case SLEEP:
                        pm.goToSleep(curTime,
                                PowerManager.GO_TO_SLEEP_REASON_APPLICATION,
                                GO_TO_SLEEP_FLAG_STANDBY_LOWPOWER);
                        break;
                    case WAKEUP:
                        handleVoiceWakeup();
                        break;
                    case POWER_ON:
                    case OTHERS:
                    default:
                        break;
                }
            } else {
                switch (cmd) {
                    case WAKEUP:
                        handleVoiceWakeup();
                        break;
                    case POWER_ON:
                        pm.wakeUp(curTime);
                        break;
                    case OTHERS:
                        // Any other voice activity in light sleep rearms the timer and restarts
                        // its 60-second countdown; for example, activity at 50 s postpones low
                        // power to 110 s unless music is still playing then.
                        if (Utils.isLightSleepMode()) {
                            scheduleVoiceWakeupTimer();
                        }
                        break;
                    case SUSPEND:
                    case SPEAKER:
                    case SLEEP:
                    case POWER_OFF:
                    default:
                        break;
                }
            }
        } catch (IllegalArgumentException e) {
            LogHelper.error(TAG, "receive ACTION_VOICE_RECOGNITION cmd invalid");
        }
    }

    /**
     * With the screen off, light sleep restarts the timer, and low power is left for light sleep
     * with the screen kept off and a new timer, so the device drops back after an idle minute. The
     * notification sound plays either way.
     */
    private void handleVoiceWakeup() {
        PowerManager pm =
                (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        if (!pm.isInteractive()) {
            if (Utils.isLightSleepMode()) {
                scheduleVoiceWakeupTimer();
            }
            if (Utils.isLowPowerMode()) {
                LogHelper.info(TAG,
                        "lowpower -> lightsleep when voice wakeup arrived, keep screen off");
                // The property is switched before low power is exited, and the rearmed timer sets
                // it back to lowpower when it fires with music idle.
                SystemProperties.set("persist.sys.suspend.mode", "lightsleep");
                HitvManager.getInstance().getSystemSetting().SetWakeupTimeOutBG(true);
                Utils.exitLowPowerMode(mContext);
                scheduleVoiceWakeupTimer();
            }
        }

        if (mRingTone == null) {
            Uri voiceWakeupRingUri = RingtoneManager.getActualDefaultRingtoneUri(
                    mContext,
                    RingtoneManager.TYPE_NOTIFICATION);
            mRingTone = RingtoneManager.getRingtone(mContext, voiceWakeupRingUri);
        }

        mRingTone.play();
        LogHelper.info(TAG, "play voice wakeup notification sound");
    }

    private void quitVoiceAssistant() {
        LogHelper.info(TAG, "begin to quit voice assistant UI");

        String currentAssistantState =
                Settings.System.getStringForUser(
                        mContext.getContentResolver(), SETTING_VOICE_ASSISTANT_STATE, UserHandle.USER_SYSTEM);
        // Only a running assistant is told to quit; an unset or quit state sends nothing.
        if (SETTING_VOICE_ASSISTANT_STATE_RUNNING.equals(currentAssistantState)) {
            Intent voiceIntent = new Intent(ACTION_VOICE_RECOGNITION_ENGINE);
            voiceIntent.putExtra("command", VOICE_RECOGNITION_ENGINE_QUIT);
            mContext.sendBroadcastAsUser(voiceIntent, UserHandle.CURRENT);
        }
    }
}
