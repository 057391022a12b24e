/*
 * Base class for the service tests, run under Robolectric. Before each test, freshDevice resets
 * the vendor library objects and the app's static fields to what a new process would have. After
 * each test, stopService destroys the service and deletes any device files the test wrote. A test
 * sets properties and settings first, then calls startService, which keeps controller and service
 * for the other helpers. The helpers drive the main looper, simulate screen, window and process
 * changes as the system reports them, and search ShadowLog for messages.
 */
package com.selnelor.rmservice;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.selnelor.android.tv.AudioInterfacePlatform;
import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.dtv.DTV;
import com.selnelor.rmservice.hisuspend.custom.BlackScreen;
import com.selnelor.rmservice.host.ShadowPublishedServices;
import com.selnelor.rmservice.host.ShadowVendorPowerManager;
import com.selnelor.rmservice.ram.RamUtils;
import com.selnelor.rmservice.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vendor.selnelor.hardware.hwsysmanager.V1_0.IHwSysManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts HiRMService as the application asks the system to, on fresh stand-ins, and stops it
 * after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    protected Application app;
    protected ServiceController<HiRMService> controller;
    protected HiRMService service;
    /**
     * This is the same list object the IHwSysManager class keeps statically, so freshDevice clears
     * it in place rather than replacing it.
     */
    protected List<String> hal = IHwSysManager.STAND_IN.calls;
    /**
     * Files and the folders made for them by writeDeviceFile, deleted in stopService.
     */
    private final List<File> written = new ArrayList<>();

    @Before
    public void freshDevice() {
        app = RuntimeEnvironment.getApplication();
        // RamUtils reads it once, when the class loads: the same floor for every test.
        SystemProperties.set("persist.sys.lr.killapp_level", "2");
        HitvManager.reset();
        TvSourceManager.reset();
        DTV.getInstance("").getBookManager().tasks.clear();
        AudioInterfacePlatform.sMediaOutDevice = 0;
        hal.clear();
        ShadowVendorPowerManager.reset();
        ShadowPublishedServices.reset();
        // The app's own static state, as a new process has it
        ReflectionHelpers.setStaticField(BlackScreen.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SysManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(HiRMBroadcastReceiver.class,
                "LOW_DEVICE_STORAGE_NOTIFIED", false);
        ReflectionHelpers.setStaticField(Utils.class, "audioDeviceID", 0);
        RamUtils.release();
        // Cleared in place, since the field itself is not replaced.
        ReflectionHelpers.<List<?>>getStaticField(RamUtils.class, "sBlackEnabledAppList").clear();
        for (String ram : new String[] {"sTotalRam", "sAvailRam", "sFreeRam", "sCachedRam"}) {
            ReflectionHelpers.setStaticField(RamUtils.class, ram, 0L);
        }
        ReflectionHelpers.setStaticField(RamUtils.class, "sRamStatusLevel",
                RamUtils.RAM_STATUS_LEVEL_HIGH);
        for (String pid : new String[] {"sTopActivityPid", "sWebviewPid", "sPreviousPid"}) {
            ReflectionHelpers.setStaticField(RamUtils.class, pid, "");
        }
        ReflectionHelpers.setStaticField(RamUtils.class, "sIsWebviewPlaying", false);
    }

    @After
    public void stopService() {
        // Null when the test already destroyed and nulled it, or never started the service.
        if (controller != null) {
            controller.destroy();
        }
        // deepest first, so each folder made here is empty when its turn comes
        written.sort((a, b) -> b.getPath().length() - a.getPath().length());
        for (File file : written) {
            file.delete();
        }
    }

    /** Writes a file the device provides at a fixed path; it and the folders made go after. */
    protected void writeDeviceFile(String path, String content) throws IOException {
        File file = new File(path);
        // The file is recorded even if it already existed, so stopService deletes it too.
        written.add(file);
        // Records each missing ancestor before mkdirs creates it, and stops at the first folder
        // that exists. Only the folders created here are removed later: if /vendor is absent, both
        // /vendor/etc and /vendor are added.
        for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            written.add(dir);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    protected HiRMService startService() {
        // Takes the next service start the application recorded, so the service is built with the
        // extras the app put on that intent; with none recorded this is null.
        Intent started = shadowOf(app).getNextStartedService();
        // create() runs onCreate only; onStartCommand is not called.
        controller = Robolectric.buildService(HiRMService.class, started).create();
        service = controller.get();
        return service;
    }

    protected void send(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast reaches receivers through the main looper, so it takes effect only after
        // idle.
        idle();
    }

    protected void idle() {
        // Runs whatever is due now without moving the clock; delayed work waits for idleFor, which
        // advances the simulated clock and fires what falls due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen goes off or on, as the system reports it: interactive first, then the broadcast. */
    protected void screen(boolean on) {
        // Interactive is set before the broadcast so a receiver that checks PowerManager already
        // sees the new state.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
        send(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    protected static String suspendState() {
        return SystemProperties.get("service.suspend.state");
    }

    /** Whether the feature logged under this tag began to suspend. */
    protected static boolean suspended(String featureTag) {
        return logged(featureTag, "SuspendBegin!");
    }

    protected void addHome(String pkg) {
        ComponentName home = new ComponentName(pkg, pkg + ".Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Adding MAIN with the HOME and DEFAULT categories makes pkg + ".Home" resolve as a home
        // activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    /** A running process of one package, named after it. */
    protected static ActivityManager.RunningAppProcessInfo process(String pkg, int pid, int flags,
            int importance) {
        // processName is the package, and the package list holds just that package.
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[] {pkg});
        info.flags = flags;
        info.importance = importance;
        return info;
    }

    protected void setProcesses(ActivityManager.RunningAppProcessInfo... processes) {
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(processes));
    }

    protected boolean forceStopped(String pkg) {
        return shadowOf(app.getSystemService(ActivityManager.class)).isPackageForceStopped(pkg);
    }

    /** Reports a newly added window, as the system does, with its root as the active one. */
    protected void windowAdded(String pkg, int windowId, boolean fullScreen) {
        Display display = app.getSystemService(WindowManager.class).getDefaultDisplay();
        AccessibilityNodeInfo root = new AccessibilityNodeInfo();
        // The window id passed in becomes the node's window, which is how repeated events for one
        // window can be told apart.
        root.setSourceNodeId(0, windowId);
        root.setPackageName(pkg);
        // A full-screen window covers the display; otherwise it takes the top half, e.g. 1920x1080
        // gives (0, 0, 1920, 540).
        root.setBoundsInScreen(new Rect(0, 0, display.getWidth(),
                fullScreen ? display.getHeight() : display.getHeight() / 2));
        // The node becomes what the service, an accessibility service, reads as the root of the
        // active window while it handles the event.
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        event.setWindowChanges(AccessibilityEvent.WINDOWS_CHANGE_ADDED);
        service.onAccessibilityEvent(event);
        idle();
    }

    /** Waits for a log written on another thread, up to the given seconds. */
    protected static void waitForLog(String tag, String text, int seconds)
            throws InterruptedException {
        // Polls every 50 ms, giving seconds * 20 tries (3 s gives 60), and stops at the first
        // match. The final assert reports the text if nothing matched.
        for (int i = 0; i < seconds * 20 && !logged(tag, text); i++) {
            Thread.sleep(50);
        }
        assertTrue(text, logged(tag, text));
    }

    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match, so any message that contains the text counts.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
