/*
 * Checks app start-up: creating the app starts HiRMService and adds that service to the enabled
 * accessibility services without listing it twice. A sys.disable.filter_service value of 2 leaves
 * the setting untouched.
 */
package com.selnelor.rmservice;

import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends ServiceTestBase {
    private static final String SERVICE = "com.selnelor.rmservice/com.selnelor.rmservice.HiRMService";

    private String enabledServices() {
        return Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    }

    @Test
    public void startsServiceAndEnablesItOnce() {
        // This reads the start made when the test application was created, before the test body
        // ran.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HiRMService.class.getName(), started.getComponent().getClassName());
        assertEquals(SERVICE, enabledServices());

        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a.b/a.b.Other:" + SERVICE);
        // The service is already listed, so a second onCreate must keep the string exactly,
        // including the other entry and its order.
        app.onCreate();
        assertEquals("a.b/a.b.Other:" + SERVICE, enabledServices());
    }

    @Test
    public void filterServiceDisabledByProperty() {
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, null);
        // With the property at 2, onCreate must not write the setting, so the null value set above
        // stays null.
        SystemProperties.set("sys.disable.filter_service", "2");
        app.onCreate();
        assertNull(enabledServices());
    }
}
