/*
 * Drives the suspend and resume path with screen-off and screen-on broadcasts, for each value of
 * persist.sys.suspend.mode set before startService. Outcomes are read from the
 * "HiRMS_Feature_<tag>" logs, the service.suspend.state property (pending, run, end), the latest
 * wake lock, and the HitvManager and TvSourceManager objects. It also covers restarting over a
 * leftover suspend state, and the wake-up message 1000 sent through the published binder. The last
 * case is the shutdown broadcast waiting for CEC standby.
 */
package com.selnelor.rmservice;

import android.app.ActivityManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.selnelor.android.tv.AudioInterfacePlatform;
import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.android.tvapi.HitvManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StandbyTest extends ServiceTestBase {
    /**
     * This order fixes the order of names in suspendedFeatures, which the asserts compare as exact
     * strings.
     */
    private static final String[] FEATURE_TAGS = {"Launcher", "Clearapp", "VoiceRecognition",
        "Connectivity", "TV", "BootVideo", "BootAnimation", "TIF_CEC", "Custom"};

    private static PowerManager.WakeLock wakeLock() {
        // The lock most recently created, so the asserts assume the service's suspend lock is the
        // last one made.
        return ShadowPowerManager.getLatestWakeLock();
    }

    /** The features, by tag suffix, that began to suspend. */
    private static String suspendedFeatures() {
        StringBuilder features = new StringBuilder();
        for (String tag : FEATURE_TAGS) {
            if (suspended("HiRMS_Feature_" + tag)) {
                features.append(tag).append(' ');
            }
        }
        // trim drops the trailing space; with no feature suspended the result is "".
        return features.toString().trim();
    }

    @Test
    public void strSuspendHoldsWakeLockUntilEveryFeatureCompleted() {
        SystemProperties.set("persist.sys.suspend.mode", "str");
        startService();

        // In str mode, every tag but Custom is expected to begin suspending.
        screen(false);
        assertEquals("Launcher Clearapp VoiceRecognition Connectivity TV BootVideo BootAnimation"
                + " TIF_CEC", suspendedFeatures());
        assertFalse(HitvManager.getInstance().picture.backlight);
        assertEquals("1", SystemProperties.get("persist.sys.bootup"));
        assertTrue(TvSourceManager.getInstance().suspended);
        // Wi-Fi's persisted state is unknown, so connectivity completes on its 2 s timer
        assertEquals("pending", suspendState());
        assertTrue(wakeLock().isHeld());

        // Advancing 2 s fires the connectivity timer; the last feature then completes, the state
        // moves to run and the lock is released.
        idleFor(2000);
        assertEquals("run", suspendState());
        assertFalse(wakeLock().isHeld());

        screen(true);
        assertEquals("end", suspendState());
        assertEquals(HitvManager.SystemSetting.POWER_ON,
                HitvManager.getInstance().systemSetting.powerState);
    }

    @Test
    public void lightSleepKeepsWakeLockUntilScreenOn() {
        SystemProperties.set("persist.sys.suspend.mode", "lightsleep");
        startService();

        screen(false);
        // Light sleep suspends a subset, and the lock stays held through run until the screen
        // comes back.
        assertEquals("Launcher Clearapp VoiceRecognition TV", suspendedFeatures());
        assertEquals("run", suspendState());
        assertTrue(wakeLock().isHeld());

        screen(true);
        assertEquals("end", suspendState());
        assertFalse(wakeLock().isHeld());
    }

    @Test
    public void lightSleepPrePositionUsesItsOwnList() {
        SystemProperties.set("persist.sys.suspend.mode", "lightsleep");
        // With pre-positioned resume, light sleep is expected to suspend only VoiceRecognition and
        // TV.
        SystemProperties.set("persist.sys.resume_pre_position", "true");
        startService();

        screen(false);
        assertEquals("VoiceRecognition TV", suspendedFeatures());
        assertEquals("run", suspendState());
        screen(true);
    }

    @Test
    public void otherModeCompletesAtOnce() {
        SystemProperties.set("persist.sys.suspend.mode", "normal");
        startService();

        screen(false);
        // Any other mode suspends nothing, leaves the state property unset and keeps the backlight
        // on.
        assertEquals("", suspendedFeatures());
        assertEquals("", suspendState());
        assertTrue(HitvManager.getInstance().picture.backlight);
    }

    @Test
    public void lightSleepWithCtsRunningSkipsSuspend() {
        SystemProperties.set("persist.sys.suspend.mode", "lightsleep");
        // A process with the CTS verifier's name but no package list, which is expected to make
        // light sleep skip suspending.
        ActivityManager.RunningAppProcessInfo cts =
                new ActivityManager.RunningAppProcessInfo("com.android.cts.verifier", 42, null);
        shadowOf(app.getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(cts));
        startService();

        screen(false);
        assertEquals("", suspendedFeatures());
        assertEquals("", suspendState());
        // The lock is still taken and is released on screen on.
        assertTrue(wakeLock().isHeld());

        screen(true);
        assertFalse(wakeLock().isHeld());
    }

    @Test
    public void mutedMusicIsUnmutedAndVolumeRestoredOnResume() {
        SystemProperties.set("persist.sys.suspend.mode", "lowpower");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Music is muted before start; screen-off is expected to unmute it, and screen-on to log
        // restoreSystemVolume.
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
        startService();

        screen(false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        screen(true);
        assertTrue(logged("HiRMS_Suspend", "restoreSystemVolume"));
    }

    @Test
    public void restartRecoversLeftState() {
        SystemProperties.set("persist.sys.suspend.mode", "lowpower");
        // "run" left in the property, as after a restart mid-suspend, is expected to start
        // resuming at once and finish at "end".
        SystemProperties.set("service.suspend.state", "run");
        startService();
        assertTrue(logged("HiRMS_Feature_TV", "ResumeBegin!"));
        assertEquals("end", suspendState());
        // Not nulled: the second startService replaces controller, and stopService destroys that
        // one.
        controller.destroy();

        SystemProperties.set("persist.sys.suspend.mode", "str");
        SystemProperties.set("service.suspend.state", "pending");
        // A "pending" state with the screen off and str mode is expected to carry on into run on
        // restart.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        startService();
        assertEquals("run", suspendState());
    }

    @Test
    public void wakeUpNoticeLeavesLowPowerEarly() throws Exception {
        SystemProperties.set("persist.sys.suspend.mode", "lowpower");
        // Output device 5 before low power: suspend is expected to switch it to 2 and set power
        // save mode 1, and message 1000 to bring back 5, mode 0 and power on.
        AudioInterfacePlatform.sMediaOutDevice = 5;
        startService();
        screen(false);
        HitvManager.SystemSetting setting = HitvManager.getInstance().systemSetting;
        assertEquals(1, setting.powerSaveMode);
        assertEquals(2, AudioInterfacePlatform.sMediaOutDevice);

        // Wraps the published binder in a Messenger and sends what=1000, the wake-up notice, with
        // no target handler.
        new Messenger(ServiceManager.getService("hirmservice")).send(Message.obtain(null, 1000));
        idle();
        assertEquals(0, setting.powerSaveMode);
        assertEquals(HitvManager.SystemSetting.POWER_ON, setting.powerState);
        assertEquals(5, AudioInterfacePlatform.sMediaOutDevice);
    }

    @Test
    public void wakeUpNoticeOutsideLowPowerDoesNothing() throws Exception {
        SystemProperties.set("persist.sys.suspend.mode", "str");
        startService();
        // Power save mode set by hand; outside low power the notice must leave it at 1.
        HitvManager.getInstance().systemSetting.powerSaveMode = 1;

        new Messenger(ServiceManager.getService("hirmservice")).send(Message.obtain(null, 1000));
        idle();
        assertEquals(1, HitvManager.getInstance().systemSetting.powerSaveMode);
    }

    @Test
    public void shutdownWaitsForCecStandbyThenShutsMiddlewareDown() {
        SystemProperties.set("ro.config.hisi.tif_mode", "cec");
        // CEC option 2 on: shutdown is expected to wait at least 7 s, measured on SystemClock,
        // which Robolectric simulates.
        HitvManager.getInstance().hdmiCEC.options.put(2, true);
        startService();

        long before = SystemClock.elapsedRealtime();
        send(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue("waited the 7 s", SystemClock.elapsedRealtime() - before >= 7000);
        assertEquals("shutdown", SystemProperties.get("persist.sys.suspend.mode"));
        assertEquals(HitvManager.SystemSetting.POWER_SHUTDOWN,
                HitvManager.getInstance().systemSetting.powerState);

        // With option 2 off, the second shutdown is expected to return in under 1 s.
        HitvManager.getInstance().hdmiCEC.options.put(2, false);
        before = SystemClock.elapsedRealtime();
        send(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(SystemClock.elapsedRealtime() - before < 1000);
    }
}
