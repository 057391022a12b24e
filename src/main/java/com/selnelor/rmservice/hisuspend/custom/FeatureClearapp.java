/*
 * On suspend, force-stops running app packages that the current sleep mode does not keep, then has
 * init restart that mode's native services; resume only reports completion. The keep list and
 * restart list come from resource arrays loaded once in the constructor, one pair each for str,
 * light sleep and low power. The mode is read from Utils on each suspend, checking str, then light
 * sleep, then low power. A package survives if it is on the mode's whitelist, provides a live
 * wallpaper, or is a home app running in a process with activities; persistent processes are
 * skipped. When no mode matches, the whitelist is empty and no native service is restarted.
 */
package com.selnelor.rmservice.hisuspend.custom;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemProperties;
import android.service.wallpaper.WallpaperService;
import android.util.ArraySet;

import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.R;
import com.selnelor.rmservice.hisuspend.Feature;
import com.selnelor.rmservice.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Clear all non-whitelisted apps and restart the blacklisted
 * native services of the current suspend mode.
 */
public class FeatureClearapp extends Feature {
    private static final String TAG = "HiRMS_Feature_Clearapp";
    /**
     * Kept in str mode only when persist.sys.str.resumetvplay is true and the TV source is in
     * full-window mode.
     */
    private static final String TV_PLAYER_PACKAGE_NAME = "com.selnelor.tvui";
    /**
     * Settings packages that answer the home intent are left out of the home list, so they get
     * stopped like ordinary apps.
     */
    private static final Set<String> IGNORED_HOME_APP = new ArraySet<>();

    /**
     * Fixed-size list views from Arrays.asList over the resource arrays; they are only read, and
     * copied into a new list for each suspend.
     */
    private List mStrApkList = null;
    private List mLightSleepApkList = null;
    private List mLowPowerApkList = null;
    /**
     * Init service names written to ctl.restart for the matching mode.
     */
    private String[] mStrNativeList = null;
    private String[] mLightSleepNativeList = null;
    private String[] mLowPowerNativeList = null;

    static {
        IGNORED_HOME_APP.add("com.android.tv.settings");
        IGNORED_HOME_APP.add("com.android.settings");
    }

    public FeatureClearapp(Context context, TaskCompeletedCallback suspendcallback,
            TaskCompeletedCallback resumecallback) {
        super(context, suspendcallback, resumecallback);

        mStrApkList = Arrays.asList(
            mContext.getResources().getStringArray(R.array.str_app_whitelist));
        mLightSleepApkList = Arrays.asList(
            mContext.getResources().getStringArray(R.array.lightsleep_app_whitelist));
        mLowPowerApkList = Arrays.asList(
            mContext.getResources().getStringArray(R.array.lowpower_app_whitelist));
        mStrNativeList = mContext.getResources().getStringArray(R.array.str_native_blacklist);
        mLightSleepNativeList = mContext.getResources().getStringArray(R.array.lightsleep_native_blacklist);
        mLowPowerNativeList = mContext.getResources().getStringArray(R.array.lowpower_native_blacklist);
    }

    public void suspendBegin() {
        LogHelper.info(TAG, "SuspendBegin!");

        // Apps are stopped before native services are restarted.
        killApk();
        restartNativeServer();
        suspendCompeleted();
    }

    public void resumeBegin() {
        LogHelper.info(TAG, "ResumeBegin!");

        resumeCompeleted();
    }

    /**
     * Stop non-whitelisted apps.
     */
    public void killApk() {
        try {
            // Keep delay >= 50ms to allow hiplayer to read property changes.
            LogHelper.debug(TAG, "Delay 50 ms to allow hiplayer to read property changes!");
            // Blocks the calling thread for 50 ms; if interrupted, it only logs and goes on to
            // stop apps.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            LogHelper.error(TAG, "InterruptedException:" + e);
        }

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The result can be null, in which case the null check below skips stopping apps
        // altogether.
        List<RunningAppProcessInfo> pro = am.getRunningAppProcesses();
        List<String> whiteAppList = getWhiteAppList();
        List<String> homeAppList = getHomeAppList();
        List<String> liveWallpaperAppList = getLiveWallpaperAppList();
        String[] pkgNameList;

        if (pro != null) {
            for (RunningAppProcessInfo appInfo : pro) {
                // A persistent process is skipped with all of its packages, whitelisted or not.
                if ((appInfo.flags & RunningAppProcessInfo.FLAG_PERSISTENT) != 0) {
                    LogHelper.debug(TAG, "Don't kill persist process: " + appInfo.processName);
                    continue;
                }

                pkgNameList = appInfo.pkgList;
                // Each package in the process is judged on its own, so one package of a shared
                // process can be stopped while another is kept.
                for (String pkgname : pkgNameList) {
                    // A home package is kept only if its process has activities; for example, a
                    // home package in a process with only services is stopped.
                    if (whiteAppList.contains(pkgname) || liveWallpaperAppList.contains(pkgname)
                        || (((appInfo.flags & RunningAppProcessInfo.FLAG_HAS_ACTIVITIES) != 0)
                            && homeAppList.contains(pkgname))) {
                        LogHelper.debug(TAG, "Don't kill app: " + pkgname);
                    } else {
                        LogHelper.debug(TAG, "Will Stop: " + pkgname);
                        // Stops the whole package, not only this process.
                        am.forceStopPackage(pkgname);
                    }
                }
            }
        }
    }

    /**
     * Builds a new list on each call, and the first matching mode wins. For example, in str mode
     * with the property true and a full-window source, the list is the str whitelist plus the TV
     * player package.
     */
    private List<String> getWhiteAppList() {
        List<String> appList = new ArrayList<>();

        if (Utils.isStrMode()) {
            appList.addAll(mStrApkList);
            if (SystemProperties.getBoolean("persist.sys.str.resumetvplay", false)
                && TvSourceManager.getInstance().isFullWindow()) {
                 appList.add(TV_PLAYER_PACKAGE_NAME);
            }
        } else if (Utils.isLightSleepMode()) {
            appList.addAll(mLightSleepApkList);
        } else if (Utils.isLowPowerMode()) {
            appList.addAll(mLowPowerApkList);
        } else {
            LogHelper.debug(TAG, "empty white app list");
        }

        return appList;
    }

    private List<String> getHomeAppList() {
        PackageManager packageManager = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<String> appList = new ArrayList<>();

        // Flags 0 return every activity that answers MAIN with CATEGORY_HOME.
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
        if (apps != null) {
            for (ResolveInfo app : apps) {
                if (!IGNORED_HOME_APP.contains(app.activityInfo.applicationInfo.packageName)) {
                    appList.add(app.activityInfo.applicationInfo.packageName);
                }
            }
        }

        return appList;
    }

    private List<String> getLiveWallpaperAppList() {
        PackageManager packageManager = mContext.getPackageManager();
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE);
        // GET_META_DATA supplies the metadata that WallpaperInfo reads for each wallpaper service.
        List<ResolveInfo> apps = packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA);
        List<String> appList = new ArrayList<>();

        if (apps != null) {
            for (ResolveInfo ri : apps) {
                WallpaperInfo info;
                try {
                    info = new WallpaperInfo(mContext, ri);
                } catch (XmlPullParserException|IOException e) {
                    LogHelper.error(TAG, "Skipping wallpaper " + ri.serviceInfo, e);
                    continue;
                }
                appList.add(info.getPackageName());
            }
        }

        return appList;
    }

    /**
     * Uses the same mode order as getWhiteAppList; with no matching mode, nothing is restarted.
     */
    private void restartNativeServer() {
        String[] nativeList = null;
        if (Utils.isStrMode()) {
            nativeList = mStrNativeList;
        } else if (Utils.isLightSleepMode()) {
            nativeList = mLightSleepNativeList;
        } else if (Utils.isLowPowerMode()) {
            nativeList = mLowPowerNativeList;
        } else {
            return;
        }

        if (nativeList == null) {
            return;
        }

        for (String nativeService : nativeList) {
            LogHelper.debug(TAG, "nativeList:" + nativeService);
            // Each write asks init to restart the named service, in the order of the resource
            // array.
            SystemProperties.set("ctl.restart", nativeService);
        }
    }
}
