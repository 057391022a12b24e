/*
 * Exercises the service's screen-off and screen-on handling under the two persist.sys.suspend.mode
 * values, lightsleep and str. Each test sets system properties, settings and fields of the fake TV
 * singletons before startService, then toggles the screen. It checks the visible effects: started
 * activities, force-stopped packages, radio states, panel and backlight flags, property writes,
 * broadcasts and the black screen. suspendState() is read as "pending" while a step waits for an
 * event or timer, "run" once suspend has finished, and "end" once resume has completed. The TV
 * singletons are shared with the service, so fields changed between screen cycles take effect on
 * the next cycle.
 */
package com.selnelor.rmservice;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;

import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.vo.Wakeup;
import com.selnelor.dtv.DTV;
import com.selnelor.dtv.book.BookTask;
import com.selnelor.rmservice.hisuspend.custom.BlackScreen;
import com.selnelor.rmservice.hisuspend.custom.FeatureCustom;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeatureTest extends ServiceTestBase {

    /**
     * Consumes the next started activity and fails unless it has CATEGORY_HOME; if nothing was
     * started, the null intent makes the test fail with an exception.
     */
    private void assertHomeStarted() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * idleFor(2000) runs between screen-off and screen-on, so the delayed suspend steps run before
     * resume begins.
     */
    private void strCycleUntilResume() {
        screen(false);
        idleFor(2000);
        screen(true);
    }

    @Test
    public void launcherStartsHomeUnlessTvResumesPlay() {
        // In lightsleep with TV play resume off, screen-off starts the home activity.
        SystemProperties.set("persist.sys.suspend.mode", "lightsleep");
        startService();
        screen(false);
        assertHomeStarted();
        screen(true);

        // With resume-TV-play on and the TV source in full window, screen-off starts no activity.
        SystemProperties.set("persist.sys.str.resumetvplay", "true");
        TvSourceManager.getInstance().fullWindow = true;
        screen(false);
        assertNull(shadowOf(app).getNextStartedActivity());
        screen(true);

        // A pending book task brings back the home start even with TV play resume on.
        DTV.getInstance("").getBookManager().tasks.add(new BookTask());
        screen(false);
        assertHomeStarted();
        screen(true);

        // With the book tasks cleared, setting_poweron_repeat 1 forces the home start as well.
        DTV.getInstance("").getBookManager().tasks.clear();
        Settings.System.putInt(app.getContentResolver(), "setting_poweron_repeat", 1);
        screen(false);
        assertHomeStarted();
        screen(true);
    }

    @Test
    public void launcherResumesTvPlayFromWakeupSource() {
        SystemProperties.set("persist.sys.suspend.mode", "str");
        SystemProperties.set("persist.sys.str.resumetvplay", "true");
        TvSourceManager.getInstance().fullWindow = true;
        // The test keeps a reference to the singleton's wakeup record, so field changes before
        // each cycle are what the next resume reads.
        Wakeup wakeup = HitvManager.getInstance().systemSetting.wakeup;
        startService();

        // Source 7 is passed on unchanged as the SourceName extra, with no fromScart extra.
        wakeup.source = 7;
        strCycleUntilResume();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("com.selnelor.action.PLAY_ATV", play.getAction());
        assertEquals(7, play.getIntExtra("SourceName", -1));
        assertFalse(play.hasExtra("fromScart"));

        // Source -1 with mode 11 makes the play intent use selectSourceId, here 3, and add
        // fromScart 1.
        wakeup.source = -1;
        wakeup.mode = 11;
        HitvManager.getInstance().sourceManager.selectSourceId = 3;
        strCycleUntilResume();
        play = shadowOf(app).getNextStartedActivity();
        assertEquals(3, play.getIntExtra("SourceName", -1));
        assertEquals(1, play.getIntExtra("fromScart", 0));

        // Mode 2 with source -1 starts no play activity at all.
        wakeup.mode = 2;
        strCycleUntilResume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void clearappStopsAllButKeptPackages() {
        SystemProperties.set("persist.sys.suspend.mode", "str");
        SystemProperties.set("persist.sys.str.resumetvplay", "true");
        TvSourceManager.getInstance().fullWindow = true;
        addHome("com.home");
        addHome("com.home.idle");
        addHome("com.android.tv.settings");
        setProcesses(process("com.app", 11, 0, 400),
                process("com.persist", 12, RunningAppProcessInfo.FLAG_PERSISTENT, 400),
                process("com.home", 13, RunningAppProcessInfo.FLAG_HAS_ACTIVITIES, 400),
                process("com.home.idle", 14, 0, 400),
                process("com.android.tv.settings", 15, RunningAppProcessInfo.FLAG_HAS_ACTIVITIES, 400),
                process("com.selnelor.tvui", 16, 0, 400));
        startService();

        // After screen-off, com.app, com.home.idle and com.android.tv.settings must be stopped.
        // The persistent process, com.home, which has activities, and com.selnelor.tvui must be
        // kept.
        screen(false);
        assertTrue(forceStopped("com.app"));
        assertFalse(forceStopped("com.persist"));
        assertFalse(forceStopped("com.home"));
        assertTrue(forceStopped("com.home.idle"));
        assertTrue(forceStopped("com.android.tv.settings"));
        assertFalse(forceStopped("com.selnelor.tvui"));
    }

    @Test
    public void connectivityTurnsRadiosOffAndBackOn() throws Exception {
        SystemProperties.set("persist.sys.suspend.mode", "str");
        // Both radios start on, so screen-off has something to turn off and resume has something
        // to turn back on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.WIFI_ON, 1);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        startService();

        screen(false);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(bluetooth.isEnabled());
        // The Wi-Fi broadcast alone, with no extras, leaves the suspend pending; it reaches run
        // only once Bluetooth reports STATE_OFF.
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals("pending", suspendState());
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("run", suspendState());

        screen(true);
        assertTrue(bluetooth.isEnabled());
        // Wi-Fi is turned back on off the test thread, so the test polls up to 100 × 50 ms, about
        // 5 s, before asserting.
        for (int i = 0; i < 100 && !wifi.isWifiEnabled(); i++) {
            Thread.sleep(50);
        }
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void connectivityWithWakeOnWirelessLeavesWifiOn() {
        SystemProperties.set("persist.sys.suspend.mode", "str");
        // In wow Wi-Fi mode, screen-off leaves Wi-Fi on, and the suspend reaches run without
        // waiting for any broadcast.
        SystemProperties.set("persist.sys.wifi.mode", "wow");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.WIFI_ON, 1);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        startService();

        screen(false);
        assertTrue(wifi.isWifiEnabled());
        assertEquals("run", suspendState());
    }

    @Test
    public void tvLightSleepTurnsPanelOffAndBackOnUnlessBookTaskPending() {
        SystemProperties.set("persist.sys.suspend.mode", "lightsleep");
        HitvManager tv = HitvManager.getInstance();
        startService();

        screen(false);
        // In lightsleep, screen-off suspends the TV source and powers the panel off; resume turns
        // both the panel and the backlight back on.
        assertTrue(TvSourceManager.getInstance().suspended);
        assertFalse(tv.systemSetting.powerOnPanel);
        screen(true);
        assertTrue(tv.systemSetting.powerOnPanel);
        assertTrue(tv.picture.backlight);

        // With booktask_wakeup set to 1, resume leaves the panel and backlight off.
        Settings.Secure.putInt(app.getContentResolver(), "booktask_wakeup", 1);
        screen(false);
        screen(true);
        assertFalse(tv.systemSetting.powerOnPanel);
        assertFalse(tv.picture.backlight);
    }

    @Test
    public void bootVideoPlaysOnResumeAndRestoresAudioWhenStopped() {
        SystemProperties.set("persist.sys.suspend.mode", "str");
        SystemProperties.set("persist.service.strbootop.type", "bootvideo");
        AudioManager audio = app.getSystemService(AudioManager.class);
        startService();

        screen(false);
        assertTrue(BlackScreen.getInstance(app).isShowing());
        // Screen-off shows the black screen and writes the boot-op type, sys.str.enable true and a
        // bootvideo volume of -1.
        assertEquals("bootvideo", SystemProperties.get("prop.service.bootop.type"));
        assertEquals("true", SystemProperties.get("sys.str.enable"));
        assertEquals("-1", SystemProperties.get("service.bootvideo.volume"));
        idleFor(2000);

        // With both services reported running, resume stops stranim and restarts bootvideo.
        SystemProperties.set("init.svc.bootvideo", "running");
        SystemProperties.set("init.svc.stranim", "running");
        screen(true);
        assertEquals("stranim", SystemProperties.get("ctl.stop"));
        assertEquals("bootvideo", SystemProperties.get("ctl.restart"));
        // After ctl.stop is cleared, it is written again within 1000 ms because init.svc.stranim
        // still reads running, and the state stays pending.
        SystemProperties.set("ctl.stop", "");
        idleFor(1000);
        assertEquals("stranim", SystemProperties.get("ctl.stop"));
        assertEquals("pending", suspendState());

        // Once bootvideo reads stopped, the next 500 ms restore music volume 7 and mute from the
        // bootvideo properties, reset sys.str.enable, end the resume and hide the black screen.
        SystemProperties.set("init.svc.bootvideo", "stopped");
        SystemProperties.set("service.bootvideo.volume", "7");
        SystemProperties.set("service.bootvideo.mute", "1");
        idleFor(500);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals("false", SystemProperties.get("sys.str.enable"));
        assertEquals("end", suspendState());
        assertFalse(BlackScreen.getInstance(app).isShowing());
    }

    @Test
    public void bootAnimationRestartsAndExitsFourSecondsAfterResume() {
        SystemProperties.set("persist.sys.suspend.mode", "str");
        SystemProperties.set("persist.service.strbootop.type", "bootanim");
        startService();

        screen(false);
        // Screen-off restarts bootanim with exit 0, powers the panel off and shows the black
        // screen.
        assertEquals("bootanim", SystemProperties.get("ctl.restart"));
        assertEquals("0", SystemProperties.get("service.bootanim.exit"));
        assertFalse(HitvManager.getInstance().systemSetting.powerOnPanel);
        assertTrue(BlackScreen.getInstance(app).isShowing());
        idleFor(2000);

        screen(true);
        // At 3900 ms after resume the exit flag is still 0 and the state pending; 100 ms later, at
        // 4000 ms, the flag is 1 and the state is end.
        idleFor(3900);
        assertEquals("0", SystemProperties.get("service.bootanim.exit"));
        assertEquals("pending", suspendState());
        idleFor(100);
        assertEquals("1", SystemProperties.get("service.bootanim.exit"));
        assertEquals("end", suspendState());
        assertFalse(BlackScreen.getInstance(app).isShowing());
    }

    @Test
    public void tifCecSuspendWaitsUntilCecOptionReadsFalse() throws Exception {
        SystemProperties.set("persist.sys.suspend.mode", "str");
        SystemProperties.set("ro.config.hisi.tif_mode", "full");
        // In full TIF mode with CEC option 2 true, the suspend waits for that option to read
        // false.
        HitvManager.getInstance().hdmiCEC.options.put(2, true);
        startService();

        long before = SystemClock.elapsedRealtime();
        screen(false);
        waitForLog("HiRMS_Feature_TIF_CEC", "onTimeout", 5);
        // The wait must have taken at least 7000 ms of elapsed time before the timeout; the
        // suspend still reaches run afterwards.
        assertTrue(SystemClock.elapsedRealtime() - before >= 7000);
        idle();
        assertEquals("run", suspendState());
        screen(true);

        // With option 2 false, the same wait reports success.
        HitvManager.getInstance().hdmiCEC.options.put(2, false);
        screen(false);
        waitForLog("HiRMS_Feature_TIF_CEC", "onSuccess", 5);
    }

    @Test
    public void customFeatureNamedInModeListHandsOverToBroadcasts() throws Exception {
        SystemProperties.set("persist.sys.suspend.mode", "str");
        startService();
        // The feature is listed by canonical name only after the service has started, by replacing
        // the suspend list through reflection.
        nameOnlyInStrList(FeatureCustom.class.getCanonicalName());
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.selnelor.str.suspend.start");
        filter.addAction("com.selnelor.str.resume.start");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        screen(false);
        // A single suspend-start broadcast carries specialKey 26, and the state waits in pending
        // until suspend.finish arrives.
        assertEquals(1, received.size());
        assertEquals(26, received.get(0).getIntExtra("specialKey", 0));
        assertEquals("pending", suspendState());
        send(new Intent("com.selnelor.str.suspend.finish"));
        assertEquals("run", suspendState());

        screen(true);
        // Resume follows the same pattern: resume.start is broadcast, the state stays pending, and
        // resume.finish moves it to end.
        assertEquals("com.selnelor.str.resume.start", received.get(1).getAction());
        assertEquals("pending", suspendState());
        send(new Intent("com.selnelor.str.resume.finish"));
        assertEquals("end", suspendState());
    }

    /** As a product would name the feature in its STR list. */
    private void nameOnlyInStrList(String feature) throws Exception {
        // The private fields mHiSuspend on the service and mStrList on its value are reached by
        // name, so renaming either breaks this helper. The list is replaced by a one-element array
        // holding only the given name.
        Field suspend = HiRMService.class.getDeclaredField("mHiSuspend");
        suspend.setAccessible(true);
        Object hiSuspend = suspend.get(service);
        Field list = hiSuspend.getClass().getDeclaredField("mStrList");
        list.setAccessible(true);
        list.set(hiSuspend, new String[] {feature});
    }
}
