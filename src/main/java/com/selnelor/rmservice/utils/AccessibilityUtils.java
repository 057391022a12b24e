/*
 * Converts between the Settings.Secure enabled-accessibility-services string and a set of
 * ComponentName. A caller reads the set, changes it, and writes the whole set back with
 * updateEnableService. Reading splits on ':' and unflattens each piece; writing flattens each name
 * and joins the results with ':'.
 */
package com.selnelor.rmservice.utils;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the enabled accessibility services, kept in Settings.Secure as flattened
 * component names separated by ':'.
 */
public class AccessibilityUtils {
    private static final char ENABLED_SERVICES_SEPARATOR = ':';

    public static Set<ComponentName> getEnabledServicesFromSettings(Context context) {
        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        Set<ComponentName> enabledServiceSet = new HashSet<ComponentName>();
        // A null or empty setting yields an empty, modifiable set rather than null.
        if (TextUtils.isEmpty(enabledServices)) {
            return enabledServiceSet;
        }
        TextUtils.SimpleStringSplitter splitter =
                new TextUtils.SimpleStringSplitter(ENABLED_SERVICES_SEPARATOR);
        splitter.setString(enabledServices);
        for (String componentNameString : splitter) {
            // A piece without a '/' separator, such as the empty piece between the colons of
            // "a/.A::b/.B", unflattens to null and is dropped.
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
            if (enabledService != null) {
                enabledServiceSet.add(enabledService);
            }
        }
        return enabledServiceSet;
    }

    public static void updateEnableService(Context context, Set<ComponentName> enabledServices) {
        StringBuilder enabledServicesBuilder = new StringBuilder();
        for (ComponentName enabledService : enabledServices) {
            // The separator goes only between entries, so two names give "a/.A:b/.B" with no
            // trailing ':', and an empty set writes an empty string; the order is the set's
            // iteration order.
            if (enabledServicesBuilder.length() > 0) {
                enabledServicesBuilder.append(ENABLED_SERVICES_SEPARATOR);
            }
            enabledServicesBuilder.append(enabledService.flattenToString());
        }
        // The whole value is overwritten, so any name absent from the set is dropped from the
        // setting.
        Settings.Secure.putString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabledServicesBuilder.toString());
    }
}
