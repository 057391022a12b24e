package com.selnelor.rmservice;

import android.content.Intent;
import android.os.Build;
import android.os.SystemProperties;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReceiverTest extends ServiceTestBase {

    private static int storageLowMessages() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HiRMS_Service")) {
            count += item.msg.equals("handleMessage:1001") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void storageLowReachesServiceOncePerProcess() {
        startService();
        send(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        send(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        assertEquals(1, storageLowMessages());
    }

    @Test
    public void storageLowBeforeHandlerIsSetIsConsumed() {
        new HiRMBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        startService();
        send(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        assertEquals(0, storageLowMessages());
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
            assertEquals("", SystemProperties.get("prop.ir.mousemode.enable"));

            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            mouseMode("on", "12");
            assertEquals("true", SystemProperties.get("prop.ir.mousemode.enable"));
            assertEquals("12", SystemProperties.get("prop.ir.mousemode.pid"));
            mouseMode("off", "13");
            assertEquals("false", SystemProperties.get("prop.ir.mousemode.enable"));
            assertEquals("13", SystemProperties.get("prop.ir.mousemode.pid"));

            shadowOf(app).denyPermissions(Manifest.permission.RECEIVER_COMMON);
            mouseMode("on", "14");
            assertEquals("13", SystemProperties.get("prop.ir.mousemode.pid"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
