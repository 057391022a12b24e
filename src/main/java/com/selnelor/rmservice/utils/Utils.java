package com.selnelor.rmservice.utils;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.selnelor.android.tv.AudioInterfacePlatform;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.rmservice.LogHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private static final String TAG = "HiRMS_Utils";
    public static final int PROPERTIES_ENABLE_INT = 1;
    public static final long CHECK_STATE_INTERVAL = 100L;
    public static final int MAX_TRY_COUNT = 70;
    public static final int MSG_START_WAKING_UP = 1000;
    public static final int MSG_DEVICE_STORAGE_LOW = 1001;
    private static final String BOOKTASK_WAKEUP = "booktask_wakeup";
    private static final String MEMINFO_FILE = "/proc/meminfo";
    // For Example: when MemFree < 20% * MemTotal, return True
    private static final double MEM_CRITICAL_RATIO = 0.2;
    /**
     * Saved by enterLowPowerMode and restored by exitLowPowerMode, so those calls must alternate.
     * An exit with no earlier enter restores 0, and a second enter saves the speaker setting.
     */
    private static int audioDeviceID = 0;
    private static final int POWERTYPE_OTHERS = 1;
    private static final int POWER_SAVE_ON = 1;
    private static final int POWER_SAVE_OFF = 0;

    public static String getCurSuspendMode() {
        // Gives an empty string when the property is unset, so none of the mode checks below
        // match.
        return SystemProperties.get("persist.sys.suspend.mode");
    }

    /**
     * whether current suspend mode is str mode
     * @return true if is str suspend mode, false otherwise.
     */
    public static boolean isStrMode() {
        return TextUtils.equals(getCurSuspendMode(), "str");
    }

    /**
     * whether current suspend mode is lightsleep mode
     * @return true if current is lightsleep suspend mode, false otherwise.
     */
    public static boolean isLightSleepMode() {
        return TextUtils.equals(getCurSuspendMode(), "lightsleep");
    }

    /**
     * whether current suspend mode is lowpower mode
     * @return true if current is lowpower suspend mode, false otherwise.
     */
    public static boolean isLowPowerMode() {
        return TextUtils.equals(getCurSuspendMode(), "lowpower");
    }

    /**
     * when working mode is str mode, calling this function if the device is suspend
     */
    public static void enterStrMode() {
        LogHelper.info(TAG, "begin to enterStrMode");
        HitvManager.getInstance().getSystemSetting().suspend();
    }

    /**
     * when working mode is str mode, calling this function if the device is resume
     */
    public static void exitStrMode() {
        LogHelper.info(TAG, "begin to exitStrMode");
        HitvManager.getInstance().getSystemSetting().resume(
                POWERTYPE_OTHERS);
    }

    /**
     * when working mode is lightsleep mode, calling this function if the device is suspend
     */
    public static void enterLightsleepMode() {
        LogHelper.info(TAG, "begin to enterLightsleepMode");
        // Set backlight and panel off
        HitvManager.getInstance().getPicture().enableBacklight(false);
        HitvManager.getInstance().getSystemSetting().enablePowerOnPanel(false);
        LogHelper.info(TAG, "Turn off backlight & panel");
    }

    /**
     * when working mode is lightsleep mode, calling this function if the device is resume
     */
    public static void exitLightsleepMode(Context context) {
        LogHelper.info(TAG, "begin to exitLightsleepMode");
        // check booktask wakeup task pending flag
        int value = Settings.Secure.getInt(context.getContentResolver(), BOOKTASK_WAKEUP, 0);
        if (value > 0) { // pending booktask, Keep backlight & panel off
            LogHelper.info(TAG, "Keep backlight & panel off");
        } else {
            // Set Setting wakeup time out bg
            HitvManager.getInstance().getSystemSetting().SetWakeupTimeOutBG(false);
            // Set backlight and panel on
            HitvManager.getInstance().getSystemSetting().enablePowerOnPanel(true);
            HitvManager.getInstance().getPicture().enableBacklight(true);
            LogHelper.info(TAG, "Turn on backlight & panel");
        }
    }

    /**
     * when working mode is lowpower mode, calling this function if the device is suspend
     */
    public static void enterLowPowerMode(Context context) {
        LogHelper.info(TAG, "begin to enterLowPowerMode");
        // Save current audio output device and switch audio output device to speaker
        audioDeviceID = AudioInterfacePlatform.getMediaOutDevice(context);
        AudioInterfacePlatform.setMediaOutDevice(2, context);
        LogHelper.info(TAG, "Switch audio output device to speaker");

        // set to power save mode
        HitvManager.getInstance().getSystemSetting().suspend();
        HitvManager.getInstance().getSystemSetting().setPowerSaveMode(POWER_SAVE_ON);
        LogHelper.info(TAG, "Enter Lowpower TV MW operations");
    }

    /**
     * when working mode is lowpower mode, calling this function if the device is resume
     */
    public static void exitLowPowerMode(Context context) {
        LogHelper.info(TAG, "begin to exitLowPowerMode");
        // check booktask wakeup task pending flag
        int value = Settings.Secure.getInt(context.getContentResolver(), BOOKTASK_WAKEUP, 0);
        if (value > 0) { // pending booktask, Keep backlight & panel off
            LogHelper.info(TAG, "Keep backlight & panel off");
        } else {
            // Set Setting wakeup time out bg
            HitvManager.getInstance().getSystemSetting().SetWakeupTimeOutBG(false);
            LogHelper.info(TAG, "Turn on backlight & panel");
        }

        // exit power save mode
        HitvManager.getInstance().getSystemSetting().setPowerSaveMode(POWER_SAVE_OFF);
        HitvManager.getInstance().getSystemSetting().resume(POWERTYPE_OTHERS);
        LogHelper.info(TAG, "Exit Lowpower TV MW operations");

        // Restore audio output device
        LogHelper.info(TAG, "Restore Audio Output deivce");
        AudioInterfacePlatform.setMediaOutDevice(audioDeviceID, context);
    }

    /**
     * check whether tif mode is enabled
     * @return return true if enable , otherwise false
     */
    public static boolean isTifModeEnable() {
        // find() rather than matches(), so any value containing "cec" or "full" counts. The "null"
        // default makes an unset property read as disabled.
        Pattern pattern = Pattern.compile("cec|full");
        Matcher matcher = pattern.matcher(SystemProperties.get("ro.config.hisi.tif_mode", "null"));
        return matcher.find();
    }

    /**
     * check whether tif cec switch is on.
     * @return return true if on otherwise false.
     */
    public static boolean isTifCecSwitchOn(Context context) {
        // An absent setting counts as on.
        int tifCecSwitch = Settings.Global.getInt(context.getContentResolver(),
                "hdmi_control_enabled", 1);
        return tifCecSwitch == 1;
    }

    /**
     * is CEC standby switch
     */
    public static boolean isCecStandbySwitch(Context context) {
        // An absent setting counts as on.
        int cecStandby = Settings.Global.getInt(context.getContentResolver(),
                "hdmi_control_auto_device_off_enabled", 1);
        return cecStandby == 1;
    }

    /**
     * request dropping the page cache through the sys.str.drop_caches property
     */
    public static void setDropCache() {
        LogHelper.debug(TAG, "write 1 to /proc/sys/vm/drop_caches");
        SystemProperties.set("sys.str.drop_caches", "1");
    }

    /*
     * Returns true when MemFree read from /proc/meminfo is below MEM_CRITICAL_RATIO of MemTotal.
     */
    public static boolean isLowMemFree() {
        int curMemTotal = 0;
        int curMemFree = 0;
        int curCached = 0;

        BufferedReader br = null;
        try {
            String str;
            // /proc/meminfo values are in kB. For example, "MemFree:  409600 kB" splits into
            // ["MemFree:", "409600", "kB"] and becomes 409600 / 1024 = 400 MB, truncated.
            br = new BufferedReader(new FileReader(MEMINFO_FILE), 8192);
            while ((str = br.readLine()) != null) {
                // startsWith keeps lines such as "SwapCached" from matching "Cached", but
                // "MemTotal" must stay ahead of any longer name sharing its prefix.
                if (str.startsWith("MemTotal")) {
                    String[] parts = str.split("\\s+");
                    if (parts.length >= 2) {
                        curMemTotal = Integer.parseInt(parts[1]) / 1024; // MemTotal, Total usable
                                                                         // RAM (MB).
                    }
                } else if (str.startsWith("MemFree")) {
                    String[] parts = str.split("\\s+");
                    if (parts.length >= 2) {
                        curMemFree = Integer.parseInt(parts[1]) / 1024; // MemFree, The size of
                                                                        // memory that is not being
                                                                        // used (MB).
                    }
                } else if (str.startsWith("Cached")) {
                    String[] parts = str.split("\\s+");
                    if (parts.length >= 2) {
                        curCached = Integer.parseInt(parts[1]) / 1024; // Cached, The size of
                                                                       // file cache (MB).
                    }
                } else {
                    LogHelper.info(TAG, "Illegal line");
                }

                // Reading stops once all three are non-zero. A field under 1024 kB truncates to 0
                // MB, so reading carries on to the end of the file.
                if (curMemTotal > 0 && curMemFree > 0 && curCached > 0) {
                    LogHelper.info(TAG, "MemTotal = " + curMemTotal + "MB, MemFree = " + curMemFree
                            + "MB, Cached = " + curCached + "MB, MemFree critical ratio = "
                            + MEM_CRITICAL_RATIO);
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            LogHelper.error(TAG, "FileNotFoundException:" + e);
        } catch (IOException e) {
            LogHelper.error(TAG, "IOException:" + e);
        } catch (NumberFormatException e) {
            // A value too large for int ends parsing here, and any fields read so far are still
            // used below.
            LogHelper.error(TAG, "NumberFormatException:" + e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                LogHelper.error(TAG, "close BufferedReader IOException:" + e);
            }
        }

        // Cached is only logged. For example, MemTotal 2048 MB gives a limit of 409.6 MB, so
        // MemFree 400 returns true. If nothing was read, 0 < 0 returns false. If MemTotal was read
        // but MemFree was not, the result is true.
        return curMemFree < (MEM_CRITICAL_RATIO * curMemTotal);
    }
}
