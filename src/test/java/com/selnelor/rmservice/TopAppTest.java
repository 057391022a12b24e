/*
 * Feeds window-added accessibility events through windowAdded and checks what HiRMService does
 * when the top package changes. It expects a local "HiSystemMonitor.TopActivityChanged" broadcast
 * carrying "pkg:pid" and the marking of whitelisted test suites. It also expects performance-mode
 * calls recorded in hal, force-stops of visible processes behind a benchmark, and a UI mode switch
 * for one video app.
 */
package com.selnelor.rmservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TopAppTest extends ServiceTestBase {
    /**
     * Name extras of the local broadcasts, in arrival order.
     */
    private final List<String> reported = new ArrayList<>();

    private void listenForTopChanges() {
        // Registered after startService, on the in-process LocalBroadcastManager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported.add(intent.getStringExtra("name"));
            }
        }, new IntentFilter("HiSystemMonitor.TopActivityChanged"));
    }

    @Test
    public void fullScreenWindowReportsPackageAndPid() {
        setProcesses(process("com.top", 77, 0, 100));
        startService();
        listenForTopChanges();

        windowAdded("com.top", 5, true);
        windowAdded("com.top", 5, true);
        windowAdded("com.half", 6, false);
        windowAdded("com.gone", 7, true);
        // A second event for the same window reports nothing, and a half-screen window reports
        // nothing either. A package with no running process is reported with pid -1.
        assertEquals(Arrays.asList("com.top:77", "com.gone:-1"), reported);
        assertTrue(logged("HiRMS_TestSuiteListener", "msg=com.top"));
        assertFalse(logged("HiRMS_TestSuiteListener", "msg=com.half"));
    }

    @Test
    public void whitelistedTopMarksTestSuiteAndLeanbackJankTogglesCpu() throws IOException {
        // Written at the real path on the host and deleted in stopService.
        writeDeviceFile("/vendor/etc/hi_ta_whitelist.xml",
                "<whitelist><package name=\"com.suite\" /></whitelist>");
        SystemProperties.set("ro.product.vendor.device", "Hi3751V551");
        startService();

        windowAdded("com.other", 1, true);
        assertEquals("", SystemProperties.get("sys.testsuite.running"));
        windowAdded("com.suite", 2, true);
        assertEquals("true", SystemProperties.get("sys.testsuite.running"));

        windowAdded("android.leanbackjank.app", 3, true);
        windowAdded("com.other", 4, true);
        windowAdded("com.suite", 5, true);
        // Leanback jank on top is expected to give mode 1 and leaving it mode 2; coming back to
        // the suite adds no call.
        assertEquals(Arrays.asList("setPerformanceMode 1", "setPerformanceMode 2"), hal);
    }

    @Test
    public void benchmarkOnTopTurnsPerformanceModeOn() {
        SystemProperties.set("persist.sys.performance_mode.enable", "true");
        // Importance 100 is IMPORTANCE_FOREGROUND and 200 is IMPORTANCE_VISIBLE. Only the visible
        // process is expected to be force-stopped and named in sys.persistent.blackname.
        setProcesses(process("com.antutu.benchmark.full", 10, 0, 100),
                process("com.visible", 11, 0, 200), process("com.front", 12, 0, 100));
        startService();

        windowAdded("com.antutu.benchmark.full", 1, true);
        assertTrue(forceStopped("com.visible"));
        assertFalse(forceStopped("com.front"));
        assertFalse(forceStopped("com.antutu.benchmark.full"));
        assertEquals("com.visible", SystemProperties.get("sys.persistent.blackname"));
        assertTrue(hal.contains("setPerformanceMode 1"));

        hal.clear();
        windowAdded("com.other", 2, true);
        windowAdded("com.other2", 3, true);
        // Leaving the benchmark gives one mode-2 call; a further change between other apps adds
        // none.
        assertEquals(Arrays.asList("setPerformanceMode 2"), hal);
    }

    @Test
    public void amazonVideoSwitchesUiModeOnChangeOnly() {
        startService();
        windowAdded("com.other", 1, true);
        // The vendor method setUIModeNormalByforce does not exist on the UiModeManager here, so a
        // NoSuchMethodError shows the call was made.
        try {
            windowAdded("com.amazon.avod.thirdpartyclient", 2, true);
            fail("the vendor UiModeManager call is made");
        } catch (NoSuchMethodError expected) {
            assertTrue(expected.getMessage().contains("setUIModeNormalByforce"));
        }
        try {
            windowAdded("com.other", 3, true);
            fail("the vendor UiModeManager call is made");
        } catch (NoSuchMethodError expected) {
            // leaving the top changes the mode back
        }
        // No error here shows that a change between two other apps makes no UI mode call.
        windowAdded("com.other2", 4, true);
    }
}
