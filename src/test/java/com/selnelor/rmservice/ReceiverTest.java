/*
 * Drives HiRMBroadcastReceiver with sent intents. A low-storage broadcast shows a dialog only
 * once, and its positive button opens internal storage settings in a new task; an event received
 * before the service starts uses up that one showing. The browser mouse-mode intent writes the IR
 * mouse-mode properties only at SDK 28 or below, and only while RECEIVER_COMMON is granted.
 */
package com.selnelor.rmservice;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiverTest extends ServiceTestBase {

    @Test
    public void firstStorageLowShowsDialogThatOpensStorageSettings() {
        startService();
        send(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.low_storage_title),
                shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.low_storage_msg),
                shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.confirm),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        assertEquals(app.getString(R.string.clean_storage),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A second low-storage broadcast shows no new dialog, so the shown-dialog list still holds
        // only the first one.
        send(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void storageLowBeforeHandlerIsSetIsConsumed() {
        // The receiver is called directly, before startService. That event is consumed, and the
        // broadcast after start shows no dialog.
        new HiRMBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        startService();
        send(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    private void mouseMode(String mode, String pid) {
        send(new Intent("com.browser.mousemode.intent.ENABLE").putExtra("switch", mode)
                .putExtra("pid", pid));
    }

    @Test
    public void irMouseModeSetThroughHalUpToSdk28() {
        int sdk = Build.VERSION.SDK_INT;
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVER_COMMON);
        startService();
        try {
            mouseMode("on", "12");
            // At the test's own SDK level the intent is ignored, and the unset property reads as
            // "".
            assertEquals("", SystemProperties.get("prop.ir.mousemode.enable"));

            // SDK_INT is forced to 28 by reflection and restored in the finally block so later
            // tests see the real level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            mouseMode("on", "12");
            assertEquals("true", SystemProperties.get("prop.ir.mousemode.enable"));
            assertEquals("12", SystemProperties.get("prop.ir.mousemode.pid"));
            mouseMode("off", "13");
            assertEquals("false", SystemProperties.get("prop.ir.mousemode.enable"));
            assertEquals("13", SystemProperties.get("prop.ir.mousemode.pid"));

            // With the permission denied the intent is ignored, and the pid from the last accepted
            // intent, 13, remains.
            shadowOf(app).denyPermissions(Manifest.permission.RECEIVER_COMMON);
            mouseMode("on", "14");
            assertEquals("13", SystemProperties.get("prop.ir.mousemode.pid"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
