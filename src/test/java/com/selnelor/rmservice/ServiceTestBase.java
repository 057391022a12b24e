package com.selnelor.rmservice;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import com.selnelor.android.tv.AudioInterfacePlatform;
import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.dtv.DTV;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import vendor.selnelor.hardware.hwsysmanager.V1_0.IHwSysManager;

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
    protected List<String> hal = IHwSysManager.STAND_IN.calls;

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
    }

    @After
    public void stopService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    protected HiRMService startService() {
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(HiRMService.class, started).create();
        service = controller.get();
        return service;
    }

    protected void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
