/*
 * Starts HiRMService for the current user when the process is created. Unless the system property
 * sys.disable.filter_service is non-zero, it also makes sure that same service is in the enabled
 * accessibility services: it reads the set, adds the service if absent and writes the set back.
 */
package com.selnelor.rmservice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.UserHandle;

import com.selnelor.rmservice.utils.AccessibilityUtils;

import java.util.Set;

public class HiRMApplication extends Application{
    private static final String TAG = "HiRMS_Application";

    public HiRMApplication() {
        super();
    }

    @Override
    public void onCreate() {
        LogHelper.info(TAG, "onCreate");
        super.onCreate();
        //Start HiRMService
        Intent intent = new Intent();
        intent.setClass(this, HiRMService.class);
        startServiceAsUser(intent,UserHandle.CURRENT);
        if(SystemProperties.getInt("sys.disable.filter_service",0) == 0){
            checkFilterServiceState();
        }
    }
    
    private void checkFilterServiceState() {
        Set<ComponentName> enabledServices = AccessibilityUtils.getEnabledServicesFromSettings(this);
        final ComponentName toggledService = new ComponentName("com.selnelor.rmservice", 
            "com.selnelor.rmservice.HiRMService");
        // If it is already enabled, return without writing, so the setting is only rewritten when
        // the set actually changes.
        if(enabledServices.contains(toggledService)){
            return ;
        }
        enabledServices.add(toggledService);
        AccessibilityUtils.updateEnableService(this, enabledServices);
    }
}
