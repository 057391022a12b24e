/*
 * Start runner, not a test: boots the app under Robolectric as a device does. Robolectric creates
 * HiRMApplication from the manifest; this runner plays the system's part and creates the service
 * that the application asked to start. Run it with the README's start command.
 */
package com.selnelor.rmservice.host;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemStart {

    @Test
    public void start() throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> service = Class.forName(started.getComponent().getClassName())
                .asSubclass(Service.class);
        Robolectric.buildService(service, started).create();
    }
}
