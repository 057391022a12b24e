/*
 * Provides one process-wide entry point to the vendor IHwSysManager HIDL service. That service
 * sets properties, switches CPU and GPU performance modes, reclaims process memory, drops caches
 * and writes a pid into a cgroup. Each public method first asks getService for the cached proxy
 * and does nothing when none is available. A RemoteException is logged and dropped. Only the two
 * performance-mode methods report whether the request went through.
 */
package com.selnelor.rmservice;

import android.os.RemoteException;

import vendor.selnelor.hardware.hwsysmanager.V1_0.IHwSysManager;
import vendor.selnelor.hardware.hwsysmanager.V1_0.PerformanceMode;

public class SysManager {
    private static final String TAG = "HiRMS_HwSysManager";
    private IHwSysManager mSysManagerService;
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance; the
     * lock is taken only while sInstance is still null.
     */
    private static volatile SysManager sInstance;

    public static SysManager getInstance() {
        if (sInstance == null) {
            synchronized(SysManager.class) {
                if (sInstance == null) {
                    sInstance = new SysManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Caches the first non-null proxy and never clears it, so later calls reuse it. While the
     * lookup throws RemoteException or yields null, each call tries again.
     */
    private IHwSysManager getService() {
        if (mSysManagerService != null) {
            return mSysManagerService;
        }
        try {
            mSysManagerService = IHwSysManager.getService();
        } catch (RemoteException e) {
            LogHelper.error(TAG, e.getMessage());
        }
        return mSysManagerService;
    }

    public void propertySet(String key, String val) {
        IHwSysManager sysManagerService = getService();
        if (sysManagerService != null) {
            try {
                LogHelper.debug(TAG, "propertySet key:" + key + " val:" + val);
                sysManagerService.hiPropertySet(key, val);
            } catch (RemoteException e) {
                LogHelper.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns true once the request reached the service without a RemoteException, and false when
     * no service is available or the call failed. true selects kModeCPUPerformance and false
     * selects kModeCPUNormal.
     */
    public boolean setCpuPerformanceMode(boolean set) {
        IHwSysManager sysManagerService = getService();
        if (sysManagerService != null) {
            try {
                LogHelper.debug(TAG, "setCpuPerformanceMode:" + set);
                sysManagerService.setPerformanceMode(
                    set ? PerformanceMode.kModeCPUPerformance : PerformanceMode.kModeCPUNormal
                );
                return true;
            } catch (RemoteException e) {
                LogHelper.error(TAG, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Works like setCpuPerformanceMode, using the GPU performance and normal modes instead.
     */
    public boolean setGpuPerformanceMode(boolean set) {
        IHwSysManager sysManagerService = getService();
        if (sysManagerService != null) {
            try {
                LogHelper.debug(TAG, "setGpuPerformanceMode:" + set);
                sysManagerService.setPerformanceMode(
                    set ? PerformanceMode.kModeGPUPerformance : PerformanceMode.kModeGPUNormal
                );
                return true;
            } catch (RemoteException e) {
                LogHelper.error(TAG, e.getMessage());
            }
        }
        return false;
    }

    /**
     * No result is returned; if no service is available nothing is sent, and if the remote call
     * fails only a log line is left.
     */
    public void doProcessesReclaim(int level, String topPid) {
        IHwSysManager sysManagerService = getService();
        if (sysManagerService != null) {
            try {
                LogHelper.debug(TAG, "doProcessesReclaim level:" + level + " topPid:" + topPid);
                sysManagerService.doProcessesReclaim(level, topPid);
            } catch (RemoteException e) {
                LogHelper.error(TAG, e.getMessage());
            }
        }
    }

    public void doDropCache(int level) {
        IHwSysManager sysManagerService = getService();
        if (sysManagerService != null) {
            try {
                LogHelper.debug(TAG, "doDropCache level:" + level);
                sysManagerService.doDropCache(level);
            } catch (RemoteException e) {
                LogHelper.error(TAG, e.getMessage());
            }
        }
    }

    public void doWritePidToCgroup(String pid, String cgroupPath) {
        IHwSysManager sysManagerService = getService();
        if (sysManagerService != null) {
            try {
                LogHelper.debug(TAG, "doWritePidToCgroup pid:" + pid + " cgroupPath:" + cgroupPath);
                sysManagerService.doWritePidToCgroup(pid, cgroupPath);
            } catch (RemoteException e) {
                LogHelper.error(TAG, e.getMessage());
            }
        }
    }
}
