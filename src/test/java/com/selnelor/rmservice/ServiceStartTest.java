/*
 * Checks what HiRMService sets up when created and takes down when destroyed, using the
 * Robolectric shadows through three small readers. After startService it expects the published
 * "hirmservice" binder, the setup and safe-boot settings, and the standby mode copied from
 * persist.sys.suspend.mode. It also expects screen-off and storage-low receivers, and expects
 * destroy to unregister them. Values already in settings must stay as they were. The RAM manager's
 * receiver and thread must appear only when its property is exactly "true".
 */
package com.selnelor.rmservice;

import android.content.Intent;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.Settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceStartTest extends ServiceTestBase {

    private int secure(String name) {
        // The -1 default tells an unset key apart from a stored 0 or 1.
        return Settings.Secure.getInt(app.getContentResolver(), name, -1);
    }

    private boolean hasReceiver(String action) {
        // True while any registered receiver's filter matches a bare intent with this action.
        return !shadowOf(app).getReceiversForIntent(new Intent(action)).isEmpty();
    }

    private boolean noSafeBoot() {
        return app.getSystemService(UserManager.class).hasUserRestriction("no_safe_boot");
    }

    @Test
    public void onCreateRunsThroughAndOnDestroyReleases() {
        SystemProperties.set("persist.sys.suspend.mode", "str");
        startService();

        assertNotNull(ServiceManager.getService("hirmservice"));
        assertEquals(1, secure("tv_user_setup_complete"));
        assertEquals(1, secure("user_setup_complete"));
        assertEquals(1, secure("disable_safe_boot"));
        assertTrue(noSafeBoot());
        assertEquals("str", Settings.System.getString(app.getContentResolver(),
                "setting_standby_mode"));
        assertTrue(hasReceiver(Intent.ACTION_SCREEN_OFF));
        assertTrue(hasReceiver(Intent.ACTION_DEVICE_STORAGE_LOW));
        assertFalse("no RAM manager by default", hasReceiver("webview.media.status"));

        // Nulling controller right after destroy keeps stopService in the base from destroying the
        // service a second time.
        controller.destroy();
        controller = null;
        assertFalse(hasReceiver(Intent.ACTION_SCREEN_OFF));
        assertFalse(hasReceiver(Intent.ACTION_DEVICE_STORAGE_LOW));
    }

    @Test
    public void settingsWrittenOnlyWhenAbsent() {
        // With disable_safe_boot already present, the no_safe_boot restriction is expected to stay
        // unset. The preset standby mode must also survive, although the property says "str".
        Settings.Secure.putInt(app.getContentResolver(), "disable_safe_boot", 1);
        Settings.System.putString(app.getContentResolver(), "setting_standby_mode", "lowpower");
        SystemProperties.set("persist.sys.suspend.mode", "str");
        startService();

        assertFalse(noSafeBoot());
        assertEquals("lowpower", Settings.System.getString(app.getContentResolver(),
                "setting_standby_mode"));
    }

    @Test
    public void ramManagerOnlyWhenPropertyIsTrue() throws InterruptedException {
        // An upper-case "TRUE" is expected to leave the RAM manager off, so only the exact
        // lower-case value turns it on.
        SystemProperties.set("persist.sys.lr.ram_manager_enable", "TRUE");
        startService();
        assertFalse(hasReceiver("webview.media.status"));
        // Not nulled here: the next startService replaces controller anyway.
        controller.destroy();

        SystemProperties.set("persist.sys.lr.ram_manager_enable", "true");
        startService();
        assertTrue(hasReceiver("webview.media.status"));
        controller.destroy();
        controller = null;
        assertFalse(hasReceiver("webview.media.status"));
        // If no thread carries this name, the loop asserts nothing; otherwise it waits up to 2 s
        // for that thread to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("RamControllerThread")) {
                thread.join(2000);
                assertFalse("the RAM controller's thread ends", thread.isAlive());
            }
        }
    }
}
