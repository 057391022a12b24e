/*
 * Robolectric shadow standing in for the system's service manager: it keeps the binders that
 * ServiceManager.addService publishes, so clients can get them by name as on a device.
 */
package com.selnelor.rmservice.host;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowPublishedServices extends ShadowServiceManager {
    private static final Map<String, IBinder> PUBLISHED = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        PUBLISHED.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = PUBLISHED.get(name);
        return service != null ? service : ShadowServiceManager.getService(name);
    }

    /** Forgets what was kept; Robolectric does not reset a shadow named in its config. */
    public static void reset() {
        PUBLISHED.clear();
    }
}
