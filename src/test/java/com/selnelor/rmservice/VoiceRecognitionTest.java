/*
 * Tests the voice-recognition feature. Commands arrive as "com.selnelor.voice.recoginition"
 * broadcasts with a "command" extra, and instructions to the engine leave as "...engine"
 * broadcasts, read back from the shadow's record of sent broadcasts. With
 * setting_voice_recognition at 1, standby is expected to stop and start or quit the engine
 * depending on the mode. Power commands map to vendor sleep flags, shutdown, wake-up or leaving
 * low power, depending on whether the screen is on. Before each test a notification ringtone with
 * known media info is set so its sound can play.
 */
package com.selnelor.rmservice;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.rmservice.host.ShadowVendorPowerManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoiceRecognitionTest extends ServiceTestBase {
    private static final String TAG = "HiRMS_Feature_VoiceRecognition";

    @Before
    public void notificationSound() {
        Uri sound = Uri.parse("content://media/internal/audio/media/1");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, sound);
        // Gives that URI a 500 ms length and no preparation delay for the simulated media player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    private List<String> engineCommands() {
        List<String> commands = new ArrayList<>();
        // The record holds every broadcast the app sent during the test, so commands pile up
        // across standby cycles; later asserts include the earlier ones.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.selnelor.voice.recoginition.engine".equals(intent.getAction())) {
                commands.add(intent.getStringExtra("command"));
            }
        }
        return commands;
    }

    /** Sends a voice command as the voice module does, holding RECEIVER_COMMON. */
    private void command(String command) {
        heard(new Intent("com.selnelor.voice.recoginition").putExtra("command", command));
    }

    private void heard(Intent intent) {
        // RECEIVER_COMMON is what the service's receiver is expected to require; a plain
        // sendBroadcast, as in commandsWithScreenOnGoToSleepOrShutDown, goes unheard.
        app.sendBroadcast(intent, Manifest.permission.RECEIVER_COMMON);
        idle();
    }

    @Test
    public void standbyStopsAndStartsTheEngine() {
        Settings.System.putInt(app.getContentResolver(), "setting_voice_recognition", 1);
        Settings.System.putString(app.getContentResolver(), "setting_voice_assistant_state",
                "running");
        SystemProperties.set("persist.sys.suspend.mode", "str");
        startService();
        screen(false);
        // In str mode, suspend only completes once the 2 s connectivity timer fires.
        idleFor(2000);
        screen(true);
        assertEquals("[stop, start]", engineCommands().toString());

        SystemProperties.set("persist.sys.suspend.mode", "lowpower");
        // A low-power cycle is expected to add only "quit".
        screen(false);
        screen(true);
        assertEquals("[stop, start, quit]", engineCommands().toString());

        SystemProperties.set("persist.sys.suspend.mode", "lightsleep");
        screen(false);
        // Light sleep is expected to schedule low power after 60 s and send the engine nothing, so
        // the count stays 3.
        assertTrue(logged(TAG, "lowpower in 60 seconds"));
        screen(true);
        assertEquals(3, engineCommands().size());
    }

    @Test
    public void standbyLeavesEngineAloneWhenRecognitionIsOff() {
        SystemProperties.set("persist.sys.suspend.mode", "lowpower");
        Settings.System.putString(app.getContentResolver(), "setting_voice_assistant_state",
                "running");
        startService();
        screen(false);
        screen(true);
        assertTrue(engineCommands().isEmpty());
    }

    @Test
    public void commandsWithScreenOnGoToSleepOrShutDown() {
        startService();
        send(new Intent("com.selnelor.voice.recoginition").putExtra("command", "POWER_OFF"));
        assertNull("a sender without RECEIVER_COMMON is not heard",
                ShadowVendorPowerManager.shutdownReason);

        command("SUSPEND");
        // After each sleep command the test sets interactive back to true, so the next command is
        // still handled as screen-on.
        assertEquals(PowerManager.GO_TO_SLEEP_FLAG_NO_DOZE | 0x80000000,
                (int) ShadowVendorPowerManager.sleepFlags);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        command("SPEAKER");
        assertEquals(0x20000000, (int) ShadowVendorPowerManager.sleepFlags);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        command("SLEEP");
        assertEquals(0x40000000, (int) ShadowVendorPowerManager.sleepFlags);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);

        // With the screen on, POWER_ON neither wakes nor shuts down, while POWER_OFF shuts down
        // with reason "userrequested".
        command("POWER_ON");
        assertFalse(ShadowVendorPowerManager.wokenUp);
        assertNull(ShadowVendorPowerManager.shutdownReason);
        command("POWER_OFF");
        assertEquals("userrequested", ShadowVendorPowerManager.shutdownReason);
    }

    @Test
    public void commandsWithScreenOffWakeOrLeaveLowPower() {
        Settings.System.putInt(app.getContentResolver(), "setting_voice_recognition", 1);
        SystemProperties.set("persist.sys.suspend.mode", "lowpower");
        startService();
        screen(false);
        // Screen off in low power: SLEEP is expected to make no sleep call.
        command("SLEEP");
        assertNull(ShadowVendorPowerManager.sleepFlags);

        // WAKEUP is expected to switch to light sleep, clear power save mode, start the 60 s timer
        // and play the notification sound.
        command("WAKEUP");
        assertEquals("lightsleep", SystemProperties.get("persist.sys.suspend.mode"));
        assertEquals(0, HitvManager.getInstance().systemSetting.powerSaveMode);
        assertTrue(logged(TAG, "lowpower in 60 seconds"));
        assertTrue(logged(TAG, "play voice wakeup notification sound"));

        command("OTHERS");
        command("POWER_ON");
        assertTrue(ShadowVendorPowerManager.wokenUp);
        // resuming from light sleep cancels the timer
        screen(true);
    }

    @Test
    public void unknownOrMissingCommandIsLogged() {
        startService();
        command("DANCE");
        assertTrue(logged(TAG, "cmd invalid"));
        assertNull(ShadowVendorPowerManager.sleepFlags);

        // Clearing the logs makes the next check depend only on the intent with no command extra.
        ShadowLog.clear();
        heard(new Intent("com.selnelor.voice.recoginition"));
        assertTrue(logged(TAG, "cmd invalid"));
    }

    @Test
    public void assistantQuitReleasesRingtone() {
        startService();
        command("WAKEUP");
        Settings.System.putString(app.getContentResolver(), "setting_voice_assistant_state",
                "quit");
        // Lets the settings change reach the service before the log is checked.
        idle();
        assertTrue(logged(TAG, "release ringtone resource when assistant quit"));
    }
}
