/*
 * Tests the RAM manager once it is enabled by property. Before each test, a low-RAM config, a
 * dexopt dump of which apps use which packages, a launcher home and an installed com.black are set
 * up. Each test sets running processes, starts the service and, where it matters, waits for the
 * dumpsys reader threads to fill the linked-app list. A top change is simulated with windowAdded,
 * and the controller looper is drained. Results are read from the hal log of cgroup writes and
 * reclaims, from force stops, from enabled settings and from logged lines. Some tests wait in real
 * time because the controller measures intervals with the wall clock.
 */
package com.selnelor.rmservice;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.rmservice.ram.RamUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RamManagerTest extends ServiceTestBase {
    /**
     * The leading space separates pid and path in the hal log line, as in "doWritePidToCgroup 110
     * /sys/...".
     */
    private static final String TOP_CGROUP = " /sys/fs/cgroup/memory/topapp/cgroup.procs";
    private static final String ROOT_CGROUP = " /sys/fs/cgroup/memory/cgroup.procs";

    @Before
    public void ramManagerDevice() throws IOException {
        SystemProperties.set("persist.sys.lr.ram_manager_enable", "true");
        writeDeviceFile("/vendor/etc/hi_lowram_config.xml", "<lowram>"
                + "<KillWhiteList name=\"com.keep\" /><TopAppWhiteList name=\"com.nocgroup\" />"
                + "<AppBlackList name=\"com.black\" /></lowram>");
        // In the dump, com.black is used by com.user, and com.lib is used by com.x and
        // com.launcher.
        dexopt("[com.black]\n  used by other apps: [com.user]\n"
                + "[com.lib]\n  used by other apps: [com.x, com.launcher]\n");
        addHome("com.launcher");
        PackageInfo black = new PackageInfo();
        black.packageName = "com.black";
        // com.black is installed so its enabled setting can be set and read back.
        shadowOf(app.getPackageManager()).installPackage(black);
    }

    private void dexopt(String output) throws IOException {
        // The environment variable DUMPSYS_DEXOPT gives the path that receives the dump text.
        writeDeviceFile(System.getenv("DUMPSYS_DEXOPT"), output);
    }

    /** Waits for the dumpsys readers, which fill the linked-app list on their own threads. */
    private static void awaitLinkedApps(int count) throws Exception {
        // This reads the same list object the reader threads fill and polls up to 100 × 50 ms. It
        // then asserts the exact size, so a list that is too long also fails.
        List<?> linked = ReflectionHelpers.getStaticField(RamUtils.class, "sLinkedAppList");
        for (int i = 0; i < 100 && linked.size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, linked.size());
    }

    private static void idleController() {
        // Only the live RamControllerThread looper is drained; every other looper is left as it
        // is.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("RamControllerThread")
                    && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private void webview(int pid, boolean playing) {
        send(new Intent("webview.media.status").putExtra("pid", pid).putExtra("status", playing));
        idleController();
    }

    /** Sets the MemTotal that RamUtils keeps from its first reading, as a multiple of what is available. */
    private static void totalRamTimesAvailable(long times) throws IOException {
        // Non-digits are stripped from the MemAvailable line, so "MemAvailable: 8000000 kB" gives
        // 8000000 and times 20 gives 160000000, making available memory 1/times of the total. If
        // no such line exists, nothing is set.
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith("MemAvailable:")) {
                ReflectionHelpers.setStaticField(RamUtils.class, "sTotalRam",
                        times * Long.parseLong(line.replaceAll("\\D", "")));
            }
        }
    }

    private int enabledSetting(String pkg) {
        return app.getPackageManager().getApplicationEnabledSetting(pkg);
    }

    @Test
    public void topChangeReclaimsAndKillsAboveTheFloor() throws Exception {
        setProcesses(process("com.launcher", 110, 0, 100), process("com.cached", 111, 0, 400),
                process("com.keep", 112, 0, 400), process("com.service", 113, 0, 300),
                process("com.visible", 114, 0, 200), process("com.lib", 115, 0, 400));
        startService();
        awaitLinkedApps(3);

        // The launcher becoming top moves pid 110 into the top-app cgroup and logs a reclaim for
        // it.
        windowAdded("com.launcher", 1, true);
        idleController();
        assertTrue(hal.contains("doWritePidToCgroup 110" + TOP_CGROUP));
        assertTrue(hal.contains("doProcessesReclaim 3 110"));
        assertTrue(forceStopped("com.cached"));
        // level 1 asked, persist.sys.lr.killapp_level 2 is the floor
        assertTrue(forceStopped("com.service"));
        // com.visible survives the floor; com.keep is on the kill white list; com.lib is used by
        // the launcher; and the launcher itself is top.
        assertFalse(forceStopped("com.visible"));
        assertFalse(forceStopped("com.keep"));
        assertFalse(forceStopped("com.lib"));
        assertFalse(forceStopped("com.launcher"));
    }

    @Test
    public void blackListedAppIsEnabledOnlyWhileItsUserIsOnTop() throws Exception {
        setProcesses(process("com.user", 120, 0, 100), process("com.nocgroup.tv", 121, 0, 100),
                process("com.launcher", 122, 0, 100));
        startService();
        awaitLinkedApps(3);
        // At start, the black-listed package is disabled for the user.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                enabledSetting("com.black"));

        // It is enabled while com.user, its user in the dump, is on top, and disabled again once
        // another app is on top.
        windowAdded("com.user", 1, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledSetting("com.black"));
        windowAdded("com.nocgroup.tv", 2, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                enabledSetting("com.black"));
        windowAdded("com.launcher", 3, true);
        idleController();

        // The earlier top app, pid 120, goes back to the root cgroup before the launcher's pid 122
        // enters the top one.
        assertTrue(hal.contains("doWritePidToCgroup 120" + TOP_CGROUP));
        assertTrue(hal.indexOf("doWritePidToCgroup 120" + ROOT_CGROUP)
                < hal.indexOf("doWritePidToCgroup 122" + TOP_CGROUP));
        // com.nocgroup.tv begins with the TopAppWhiteList name com.nocgroup, and its pid 121 must
        // never reach the HAL.
        assertFalse(hal.toString().contains("121"));

        // a service restarted in the same process disables it again, and enables it again
        windowAdded("com.user", 4, true);
        controller.destroy();
        startService();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                enabledSetting("com.black"));
        awaitLinkedApps(3);
        windowAdded("com.user", 1, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledSetting("com.black"));
    }

    @Test
    public void exceptedUserEnablesBlackListedAppBesideDumpsysUsers() throws Exception {
        writeDeviceFile("/vendor/etc/hi_lowram_config.xml",
                "<lowram><AppBlackList name=\"com.black\" excepted=\"com.fan\" /></lowram>");
        setProcesses(process("com.fan", 125, 0, 100));
        startService();
        awaitLinkedApps(4);

        windowAdded("com.fan", 1, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledSetting("com.black"));
    }

    @Test
    public void mediaSourceWithTimingKeepsKillOnly() throws Exception {
        setProcesses(process("com.launcher", 130, 0, 100), process("com.cached", 131, 0, 400));
        // Current source 13 with a 1920x1080 timing: the top change still kills cached apps but
        // makes no reclaim or cache-drop call.
        HitvManager.getInstance().sourceManager.curSourceId = 13;
        HitvManager.getInstance().sourceManager.timingInfo.width = 1920;
        HitvManager.getInstance().sourceManager.timingInfo.height = 1080;
        startService();
        awaitLinkedApps(3);

        windowAdded("com.launcher", 1, true);
        idleController();
        assertTrue(forceStopped("com.cached"));
        assertFalse(hal.toString().contains("doProcessesReclaim"));
        assertFalse(hal.toString().contains("doDropCache"));
    }

    @Test
    public void webviewPlayingInFrontClearsAllAndNoneRunsWithinFiveSeconds() throws Exception {
        setProcesses(process("com.launcher", 160, 0, 100));
        startService();
        awaitLinkedApps(3);
        windowAdded("com.launcher", 1, true);
        idleController();
        hal.clear();

        // RamController keeps wall-clock time; a webview event only schedules a reclaim for a
        // full interval after the last one
        Thread.sleep(5100);
        // While pid 160 reports playing, the launcher top change makes no HAL call and is not
        // logged as too frequent.
        webview(160, true);
        windowAdded("com.launcher", 2, true);
        idleController();
        assertFalse(logged("HiRMS_RamController", "too frequent"));
        assertTrue(hal.isEmpty());

        // The stop event itself logs nothing; the next top change, less than five seconds after
        // the last reclaim, is skipped as too frequent.
        webview(160, false);
        assertFalse(logged("HiRMS_RamController", "too frequent"));
        windowAdded("com.launcher", 3, true);
        idleController();
        assertTrue(logged("HiRMS_RamController", "too frequent"));
        assertTrue(hal.isEmpty());
    }

    @Test
    public void reclaimBeforeAnyTopAppKillsNothingButGoesOn() throws Exception {
        setProcesses(process("com.cached", 175, 0, 400));
        startService();
        // memory is short: a twentieth of it is available
        totalRamTimesAvailable(20);

        // A webview stop event before any top app is known kills nothing but still reaches
        // doProcessesReclaim.
        webview(176, false);
        assertFalse(forceStopped("com.cached"));
        assertTrue(hal.toString().contains("doProcessesReclaim"));
    }

    @Test
    public void plentyOfMemoryAfterALowReadingSkipsReclaimOutsideTheLauncher() throws Exception {
        setProcesses(process("com.user", 170, 0, 100));
        startService();
        // an earlier reading was low; now half of the memory is available
        ReflectionHelpers.setStaticField(RamUtils.class, "sRamStatusLevel",
                RamUtils.RAM_STATUS_LEVEL_LOW);
        totalRamTimesAvailable(2);

        // A user-app top change with half the memory available raises the level to HIGH, logs the
        // skip and makes no reclaim call.
        windowAdded("com.user", 1, true);
        idleController();
        assertEquals(RamUtils.RAM_STATUS_LEVEL_HIGH, RamUtils.getRamStatusLevel());
        assertTrue(logged("HiRMS_RamController", "Ignore this reclaim: ramStatusLevel = 3"));
        assertFalse(hal.toString().contains("doProcessesReclaim"));
    }

    @Test
    public void packageChangeRebuildsLinkedApps() throws Exception {
        setProcesses(process("com.launcher", 140, 0, 100), process("com.lib", 141, 0, 400),
                process("com.lib2", 142, 0, 400));
        startService();
        awaitLinkedApps(3);

        // The new dump lists only com.lib2, used by the launcher, and the package-added broadcast
        // rebuilds the list to that single entry.
        dexopt("[com.lib2]\n  used by other apps: [com.launcher]\n");
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.lib2")));
        awaitLinkedApps(1);
        windowAdded("com.launcher", 1, true);
        idleController();
        // com.lib has lost its launcher link and is stopped, while com.lib2 is kept.
        assertTrue(forceStopped("com.lib"));
        assertFalse(forceStopped("com.lib2"));
    }

    @Test
    public void unchangedInputCountRequestsReclaim() throws Exception {
        // The count file holds a fixed value, so the reader sees it unchanged.
        writeDeviceFile("/data/vendor/lowram/input_count.txt", "5");
        setProcesses(process("com.launcher", 150, 0, 100));
        startService();
        windowAdded("com.launcher", 1, true);
        idleController();
        hal.clear();

        // the reader thread sees the count unchanged for the interval, in real time; the
        // controller puts the reclaim off until a full interval after the top change's, which
        // it measures in real time too
        waitForLog("HiRMS_RamManager", "msg =  scene", 150);
        // Polls up to 100 rounds; each round sleeps 50 ms of real time, advances by one interval
        // and drains the controller, until the reclaim for pid 150 appears.
        for (int i = 0; i < 100 && !hal.contains("doProcessesReclaim 3 150"); i++) {
            Thread.sleep(50);
            idleFor(RamUtils.getIntervalTime());
            idleController();
        }
        assertTrue(hal.contains("doProcessesReclaim 3 150"));
    }
}
