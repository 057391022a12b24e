/*
 * Tracks memory pressure and acts on it: it reads /proc/meminfo into static figures, grades them
 * into four levels that pick a polling interval, and passes cache drops, process reclaim and
 * cgroup moves to SysManager. init parses the vendor XML config into whitelists and a blacklist,
 * then rebuilds the "owner,user" linked-app pairs from "dumpsys package dexopt" output read on
 * TaskUtil threads. killProcess force-stops processes less important than a level-based cutoff,
 * sparing the top app, whitelisted processes and packages whose code the top app uses.
 * checkBlackApp and cleanBlackApp enable and disable blacklisted packages using those same pairs.
 * All state is static and shared by these methods.
 */
package com.selnelor.rmservice.ram;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Xml;

import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.SysManager;
import com.selnelor.rmservice.utils.TaskUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RamUtils {
    private static final String TAG = "HiRMS_RamManager";

    private static final String FILE_HI_LOWRAM_CONFIG_XML =
            "/vendor/etc/hi_lowram_config.xml";
    private static final String FILE_PROC_MEMINFO = "/proc/meminfo";

    /**
     * Higher values kill more: killProcess raises a requested level to the configured floor, and
     * getImportance turns it into an importance cutoff that lets more important processes be
     * stopped.
     */
    public static final int KILL_APP_CACHE = 1;
    public static final int KILL_APP_BACKGROUND = 2;
    public static final int KILL_APP_ALL = 3;
    public static final int KILL_APP_MAX = 4;

    /**
     * These values also index INTERVAL_TIME, so CRITICAL polls every 8 s and HIGH every 60 s.
     */
    public static final int RAM_STATUS_LEVEL_CRITICAL = 0;
    public static final int RAM_STATUS_LEVEL_LOW = 1;
    public static final int RAM_STATUS_LEVEL_NORMAL = 2;
    public static final int RAM_STATUS_LEVEL_HIGH = 3;

    /**
     * Figures are in kB as /proc/meminfo reports them; sTotalRam is taken from the first read and
     * kept after that.
     */
    private static long sTotalRam = 0;
    private static long sAvailRam = 0;
    private static long sFreeRam = 0;
    private static long sCachedRam = 0;
    /**
     * Starting at HIGH makes getIntervalTime return 60 s before the first updateRamStatus.
     */
    private static int sRamStatusLevel = RAM_STATUS_LEVEL_HIGH;

    private static final int CACHED_APP_MIN_ADJ = 900;
    private static final int SERVICE_B_ADJ = 800;
    private static final int PREVIOUS_APP_ADJ = 700;
    private static final int BUFFER_MAX_SIZE = 1280;

    /**
     * A value of 0 turns killProcess off; any other value is the lowest kill level it will use.
     */
    private static final int KILL_APP_LEVEL = SystemProperties.getInt(
            "persist.sys.lr.killapp_level", 0);

    private static final boolean DROP_CACHE_ENABLE = SystemProperties.getBoolean(
                    "persist.sys.lr.dropcache_enable", true);

    private static final boolean RECLAIM_ENABLE = SystemProperties.getBoolean(
                    "persist.sys.lr.reclaim_enable", true);

    /**
     * True only when ro.lr.ram_level is exactly "critical"; that raises all three thresholds
     * below.
     */
    private static final boolean IS_CRITICAL_DEVICE =
            SystemProperties.get("ro.lr.ram_level", "low").equals("critical");

    /**
     * Thresholds are percentages of available over total RAM; for example 30% available is NORMAL
     * on a critical device (25 to 35) but HIGH on others (26 or more).
     */
    private static final int RATIO_CRITICAL = IS_CRITICAL_DEVICE ? 16 : 14;
    private static final int RATIO_LOW = IS_CRITICAL_DEVICE ? 25 : 20;
    private static final int RATIO_NORMAL = IS_CRITICAL_DEVICE ? 36 : 26;

    /**
     * Milliseconds, indexed by sRamStatusLevel from 0 to 3.
     */
    private static final long[] INTERVAL_TIME = {
            8 * 1000,
            16 * 1000,
            32 * 1000,
            60 * 1000
    };

    /**
     * Process names that killProcess skips, and packages that cleanBlackApp disables; both are
     * filled from the config file.
     */
    private static ArrayList<String> sKillWhiteList = new ArrayList<>();
    private static ArrayList<String> sBlackAppList = new ArrayList<>();
    /**
     * Each entry is "owner,user", meaning user is listed as using owner's code; it is synchronized
     * because LinkedAppReader tasks add to it from other threads, and readers iterate over a copy.
     */
    private static List<String> sLinkedAppList = Collections.synchronizedList(new ArrayList<String>());
    /** The config file's AppBlackList "excepted" entries, kept across linked-list rebuilds. */
    private static ArrayList<String> sExceptedAppList = new ArrayList<>();
    /**
     * Packages that own a HOME activity, filled lazily by isLauncher.
     */
    private static ArrayList<String> sLauncherList = new ArrayList<>();
    /**
     * Blacklisted packages that checkBlackApp has enabled, kept so it can disable them again
     * later.
     */
    private static ArrayList<String> sBlackEnabledAppList = new ArrayList<>();
    /**
     * Process-name substrings that writePidToCgroup leaves out of the top-app cgroup.
     */
    private static ArrayList<String> sTopWhiteList = new ArrayList<>();

    /**
     * Each message to isWebviewPlaying sets only one of these pids, so both are kept between calls
     * for the comparison.
     */
    private static String sTopActivityPid = "";
    private static String sWebviewPid = "";
    private static boolean sIsWebviewPlaying = false;
    private static String sTopCgroupPath = "/sys/fs/cgroup/memory/topapp/cgroup.procs";
    private static String sMemoryCgroupPath = "/sys/fs/cgroup/memory/cgroup.procs";
    /**
     * Pid most recently written to the top-app cgroup; empty means none has been written yet.
     */
    private static String sPreviousPid = "";

    /**
     * Blocks until the dumpsys process started by updateLinkedAppList exits.
     */
    public static void init() {
        initConfigFromFile();
    }

    public static void release() {
        sKillWhiteList.clear();
        sBlackAppList.clear();
        sLinkedAppList.clear();
        sExceptedAppList.clear();
        sLauncherList.clear();
        sTopWhiteList.clear();
    }

    /**
     * A line such as "MemFree:   123456 kB" has its runs of spaces collapsed and is split into
     * ["MemFree:", "123456", "kB"], and the second field is the value.
     */
    public static void updateRamStatus() {
        long cached = 0,buffers = 0,mapped = 0;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(FILE_PROC_MEMINFO), BUFFER_MAX_SIZE);
            String line;
            String[] array;
            while ((line = br.readLine()) != null) {
                array = line.replaceAll(" +", " ").split(" ");

                // Lines without a value field are skipped.
                if (array.length <=  1) {
                    continue;
                }

                long temp = Long.parseLong(array[1]);
                if (line.startsWith("MemTotal:")) {
                    if (sTotalRam == 0) {
                        sTotalRam = temp;
                    }
                } else if (line.startsWith("MemFree:")) {
                    sFreeRam = temp;
                } else if (line.startsWith("MemAvailable")) {
                    sAvailRam = temp;
                } else if (line.startsWith("Cached:")){
                    cached = temp;
                } else if (line.startsWith("Buffers:")) {
                    buffers = temp;
                } else if (line.startsWith("Mapped:")) {
                    mapped = temp;
                }
            }

            // Cache estimate, for example Cached 400000 + Buffers 20000 - Mapped 150000 = 270000
            // kB; it can be zero or negative, and dropCache then does nothing.
            sCachedRam = cached + buffers - mapped;
            // The level is recomputed only after the whole file is read; on IOException the
            // previous figures and level stay.
            updateRamStatusLevel();
            LogHelper.debug(TAG, "updateRamStatus total:" + sTotalRam + "KB" +
                     " Avail:" + sAvailRam + "KB" + " free:" + sFreeRam + "KB" +
                     " cache:" + sCachedRam + "KB");

        } catch(IOException e) {
            LogHelper.error(TAG, "updateRamStatus IOException: " + e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }            
            } catch(IOException e) {
                LogHelper.error(TAG, "br close IOException: " + e.getMessage());
            }
        }
    }

    public static long getTotalRam() {
        return sTotalRam;
    }

    public static long getFreeRam() {
        return sFreeRam;
    }

    public static long getCachedRam() {
        return sCachedRam;
    }

    public static long getAvailRam() {
        return sAvailRam;
    }

    public static int getRamStatusLevel() {
        return sRamStatusLevel;
    }

    public static boolean isMonkeyRunning() {
        return ActivityManager.isUserAMonkey();
    }

    /**
     * A message containing ":" sets the top-activity pid from its second field ("top:1234" gives
     * "1234"); any other non-empty message is "pid_flag", so "5678_1" records webview pid 5678 as
     * playing. An empty message just re-checks the stored values. The result is true only when the
     * webview is playing and its pid equals the top pid.
     */
    public static boolean isWebviewPlaying(String msg) {
        boolean isForegroud = false;

        if (!msg.isEmpty()) {
            if (msg.contains(":")) {
                sTopActivityPid = msg.split(":")[1];
            } else {
                sWebviewPid = msg.split("_")[0];
                sIsWebviewPlaying = msg.split("_")[1].equals("1");
            }
        }

        if (!sWebviewPid.isEmpty() && !sTopActivityPid.isEmpty()) {
            isForegroud = sWebviewPid.equals(sTopActivityPid);
        }

        if (sIsWebviewPlaying && isForegroud) {
            LogHelper.debug(TAG, "isWebviewPlaying:true");
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the list from every activity that resolves ACTION_MAIN with CATEGORY_HOME, adding
     * one entry per resolved activity.
     */
    public static void updateLauncherList(Context context) {
        sLauncherList.clear();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent,
                 PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : infoList) {
            final String name = info.activityInfo.packageName;
            sLauncherList.add(name);
        }
    }

    /**
     * When the query finds no HOME activity, the list stays empty and every call queries again.
     */
    public static boolean isLauncher(Context context, String packageName) {
        if (sLauncherList.size() == 0) {
            RamUtils.updateLauncherList(context);
        }
        boolean result = false;
        for (String name : sLauncherList) {
            if (TextUtils.equals(packageName, name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static long getIntervalTime() {
        return INTERVAL_TIME[sRamStatusLevel];
    }

    /**
     * Skipped when the dropcache property is off or the estimate from updateRamStatus is not
     * positive; otherwise level is passed on unchanged.
     */
    public static void dropCache(int level) {
        if (!DROP_CACHE_ENABLE || getCachedRam() <= 0) {
            return;
        }
        SysManager.getInstance().doDropCache(level);
    }

    public static void reclaimProcess(int level, String topPid) {
        if (!RECLAIM_ENABLE) {
            return;
        }
        SysManager.getInstance().doProcessesReclaim(level, topPid);
    }

    /**
     * Parses one output stream of "dumpsys package dexopt". A "[pkg]" line starts a section, and
     * each user named on a following "used by other apps: " line is added as "pkg,user". Both
     * stdout and stderr get a reader so that neither pipe fills and stalls the process.
     */
    static class LinkedAppReader implements Runnable {
        InputStream inputStream;

        public LinkedAppReader(InputStream is) {
            inputStream = is;
        }

        @Override
        public void run() {
            if (inputStream == null) {
                return;
            }

            String line;
            BufferedReader in = null;
            try {
                String packageName = "";
                in = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("[") && line.endsWith("]")) {
                        // This name applies to every line until the next bracketed header; lines
                        // before the first header pair with "".
                        packageName = line.substring(1, line.length() - 1);
                        continue;
                    }

                    final String beginStr = "used by other apps: ";
                    if (line.startsWith(beginStr)) {
                        // Drops the prefix plus one more character and the last character, so
                        // "used by other apps: [a, b]" gives "a, b".
                        String tmp = line.substring(beginStr.length() + 1, line.length() - 1);
                        if (TextUtils.isEmpty(tmp)) {
                            continue;
                        }

                        // Users are split on commas and trimmed, so "a, b" adds "pkg,a" and
                        // "pkg,b".
                        if (tmp.contains(",")) {
                            String[] tmpList = tmp.split(",");
                            for (String str : tmpList) {
                                sLinkedAppList.add(packageName + ',' + str.trim());
                            }
                        } else {
                            sLinkedAppList.add(packageName + ',' + tmp.trim());
                        }
                        continue;
                    }
                }
            } catch (IOException e) {
                LogHelper.error(TAG, "IOException: " + e.getMessage());
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    LogHelper.error(TAG, "Close BufferedReader IOException: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Stops packages whose processes fall at or below the importance cutoff for the requested
     * level, skipping the protected cases below.
     */
    public static void killProcess(Context context, int level, String topPkgName) {
        if (KILL_APP_LEVEL == 0) {
            return;
        }
        // Before any top app is known there is none to spare, so nothing is killed.
        if (topPkgName == null) {
            return;
        }

        // The config value is a floor: a request for level 1 with killapp_level 2 kills at level
        // 2.
        if (level < KILL_APP_LEVEL) {
            level = KILL_APP_LEVEL;
        }

        LogHelper.debug("SDX", "go killProcess :" + topPkgName);
        // When any of these hard-coded packages is the top app, nothing is killed at all.
        if (topPkgName.equals("com.instwall.launch") ||
                topPkgName.equals("com.instwall.player") || topPkgName.equals("ashy.earl.magicshell")
                        || topPkgName.equals("com.instwall.server")
                        || topPkgName.equals("com.android.webview")) {
                LogHelper.debug("SDX", "Protect whitelist applications from being killed :" + topPkgName);
                return;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        // A process is skipped when its name is in the kill whitelist or its importance value is
        // below the cutoff; lower values mean more important, so KILL_APP_CACHE stops only cached
        // processes.
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if ((sKillWhiteList.size() > 0 && sKillWhiteList.indexOf(p.processName) != -1)
                    || p.importance < getImportance(level)) {
                continue;
            }

            for (String pkg : p.pkgList) {
                // The substring test also spares packages whose names contain the top package
                // name; isLinkedApp spares a package when an entry "pkg,top" shows the top app as
                // a user of its code.
                if (pkg.contains(topPkgName) || RamUtils.isLinkedApp(topPkgName, pkg)) {
                    continue;
                }
                // The property is written before each stop, so after the loop it holds the last
                // package stopped.
                SystemProperties.set("sys.persistent.blackname", pkg);
                am.forceStopPackage(pkg);
                LogHelper.debug(TAG, "killProcess forceStop " + pkg +
                             " importance=" + p.importance + " killLevel = " + level);
            }
        }
    }

    /**
     * Writes the setting only when the state would change; for enabling, DEFAULT counts as already
     * enabled, and disabling uses DISABLED_USER.
     */
    private static void setPackageEnabled(Context context, String pkgName, boolean enable) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        LogHelper.debug(TAG, "setPackageEnabled: pkgName = " + pkgName + " enable = " + enable);

        PackageManager pm = context.getPackageManager();
        int state = pm.getApplicationEnabledSetting(pkgName);
        if (enable) {
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    return;
            }

            pm.setApplicationEnabledSetting(pkgName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        } else {
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                    return;
            }
            pm.setApplicationEnabledSetting(pkgName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        }
    }

    /**
     * Disables every blacklisted package and forgets which ones checkBlackApp had enabled, so its
     * next call enables again whatever is needed.
     */
    public static void cleanBlackApp(Context context){
        if (sBlackAppList != null && sBlackAppList.size() > 0) {
            for (String pkgName : sBlackAppList) {
                LogHelper.info(TAG, "cleanBlackApp1: " + pkgName);
                RamUtils.setPackageEnabled(context, pkgName, false);
            }
        }
        sBlackEnabledAppList.clear();
    }

    /**
     * Moves pid into the top-app cgroup and the previous top pid back to the general memory
     * cgroup, in that order. Calls for whitelisted processes or the same pid do nothing and leave
     * the previous pid where it is.
     */
    public static void writePidToCgroup(String pid, String processName){
        for (String processNames : sTopWhiteList) {
            if (processName.contains(processNames)) {
                return;
            }
        }
        if (pid.equals(sPreviousPid)) {
            return;
        }
        if (sPreviousPid.length() != 0) {
            SysManager.getInstance().doWritePidToCgroup(sPreviousPid, sMemoryCgroupPath);
        }
        sPreviousPid = pid;
        SysManager.getInstance().doWritePidToCgroup(pid, sTopCgroupPath);
    }

    /**
     * Enables each blacklisted owner whose code pkgName uses and disables those enabled before
     * that are no longer needed. For example, with "libA,appX" linked and libA blacklisted, a call
     * for appX enables libA, and a later call for appY with no link disables it and drops it from
     * the list.
     */
    public static void checkBlackApp(Context context, String pkgName) {
        if (sBlackAppList.size() == 0 || sLinkedAppList.size() == 0) {
            return;
        }

        ArrayList<String> expectedList = new ArrayList<>();
        for (String appStr : new ArrayList<>(sLinkedAppList)) {
            // A substring test, so pkgName "app" also matches the user "appX".
            if (!appStr.contains("," + pkgName)) {
                continue;
            }

            String name = appStr.split(",")[0];
            if (!sBlackAppList.contains(name)) {
                continue;
            }
            expectedList.add(name);
        }

        for (String name : expectedList) {
            if (!sBlackEnabledAppList.contains(name)) {
                setPackageEnabled(context, name, true);
                sBlackEnabledAppList.add(name);
            }
        }

        // Every expected name is now in the enabled list, so equal counts are taken to mean
        // nothing extra needs disabling.
        if (sBlackEnabledAppList.size() == expectedList.size()) {
            return;
        }

        Iterator<String> it = sBlackEnabledAppList.iterator();
        while (it.hasNext()) {
            String name = it.next();
            if (expectedList.contains(name)) {
                continue;
            }
            setPackageEnabled(context, name, false);
            it.remove();
        }
    }

    /**
     * Integer percent, truncated; for example 300000 available of 2000000 total is 15%, which is
     * LOW on a normal device (14 to 19) but CRITICAL on a critical one (below 16).
     */
    private static void updateRamStatusLevel() {
        int percent = (int) (sAvailRam * 100 / sTotalRam);
        if (percent < RATIO_CRITICAL) { 
            sRamStatusLevel = RAM_STATUS_LEVEL_CRITICAL;
        } else if (percent >= RATIO_CRITICAL && percent < RATIO_LOW) {
            sRamStatusLevel = RAM_STATUS_LEVEL_LOW;
        } else if (percent >= RATIO_LOW && percent < RATIO_NORMAL) {
            sRamStatusLevel = RAM_STATUS_LEVEL_NORMAL;
        } else {
            sRamStatusLevel = RAM_STATUS_LEVEL_HIGH;
        }
    }

    /**
     * Maps a kill level to the least important importance value that is still spared: CACHED for
     * level 1, PERCEPTIBLE for 2, FOREGROUND_SERVICE for 3, and SERVICE for any other value.
     */
    private static int getImportance(int killLevel) {
        int importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        switch (killLevel) {
            case KILL_APP_CACHE:
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
                break;
            case KILL_APP_BACKGROUND:
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
                break;
            case KILL_APP_ALL:
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
                break;
        }
        return importance;
    }

    private static int getLru(int killLevel) {
        int lru = CACHED_APP_MIN_ADJ;
        switch (killLevel){
            case KILL_APP_CACHE:
            default:
                lru = CACHED_APP_MIN_ADJ;
                break;
            case KILL_APP_BACKGROUND:
                lru = SERVICE_B_ADJ;
                break;
            case KILL_APP_ALL:
                lru = PREVIOUS_APP_ADJ;
                break;
        }
        return lru;
    }

    /**
     * The list is seeded first with the config's excepted pairs, and the reader tasks then add the
     * pairs parsed from dumpsys; a non-zero exit code is only logged.
     */
    public static void updateLinkedAppList() {
        sLinkedAppList.clear();
        sLinkedAppList.addAll(sExceptedAppList);
        try {
            Process proc = Runtime.getRuntime().exec("dumpsys package dexopt");
            TaskUtil.post(new LinkedAppReader(proc.getInputStream()));
            TaskUtil.post(new LinkedAppReader(proc.getErrorStream()));
            if (proc.waitFor() != 0) {
                LogHelper.error(TAG, "updateLinkedAppList.exit value = "
                         + proc.exitValue());
            }
        } catch (IOException e) {
            LogHelper.error(TAG, "IOException : " + e.getMessage());
        } catch (InterruptedException e) {
            LogHelper.error(TAG, "InterruptedException : " + e.getMessage());
        }
    }

    /**
     * True when "pkgB,pkgA" is stored, that is when pkgA is listed as a user of pkgB's code; for
     * example isLinkedApp("appX", "libA") matches "libA,appX".
     */
    private static boolean isLinkedApp(String pkgA, String pkgB) {
        boolean result = false;
        if (sLinkedAppList.size() == 0) {
            return result;
        }

        String expected = pkgB + "," + pkgA;
        for (String linked : new ArrayList<>(sLinkedAppList)) {
            if (linked.equals(expected)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Acts only on start tags, matching names without regard to case. KillWhiteList and
     * TopAppWhiteList names are added once each, and AppBlackList names are added on every tag.
     * Each comma-separated, untrimmed "excepted" user becomes an "owner,user" pair, so name="p"
     * excepted="a,b" adds "p,a" and "p,b".
     */
    private static void parseXmlInternal(XmlPullParser parser, int xmlEventType) {
        switch (xmlEventType) {
            case XmlPullParser.START_TAG:
                String tag = parser.getName();
                if (tag.equalsIgnoreCase("KillWhiteList")) {
                    String processName = parser.getAttributeValue(null, "name");
                    if (TextUtils.isEmpty(processName)) {
                        break;
                    }
                    if (!sKillWhiteList.contains(processName)) {
                        sKillWhiteList.add(processName);
                    }
                    break;
                }

                if (tag.equalsIgnoreCase("TopAppWhiteList")) {
                    String topAppName = parser.getAttributeValue(null, "name");
                    if (TextUtils.isEmpty(topAppName)) {
                        break;
                    }
                    if (!sTopWhiteList.contains(topAppName)){
                        sTopWhiteList.add(topAppName);
                    }
                    break;
                }

                if (!tag.equalsIgnoreCase("AppBlackList")) {
                    break;
                }
                String pkgName = parser.getAttributeValue(null, "name");
                if (TextUtils.isEmpty(pkgName)) {
                    break;
                }
                sBlackAppList.add(pkgName);
                String tmp = parser.getAttributeValue(null, "excepted");
                if (TextUtils.isEmpty(tmp)) {
                    break;
                }
                if (tmp.contains(",")) {
                    String[] tmpList = tmp.split(",");
                    for (String str : tmpList) {
                        sExceptedAppList.add(pkgName + ',' + str);
                    }
                    break;
                }
                sExceptedAppList.add(pkgName + ',' + tmp);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the config lists first so that a reload does not duplicate entries. If the file is
     * missing, the IOException is logged, the lists stay empty and the linked list is still
     * rebuilt. It returns the live kill-whitelist list, not a copy.
     */
    private static ArrayList<String> initConfigFromFile() {
        sKillWhiteList.clear();
        sBlackAppList.clear();
        sExceptedAppList.clear();
        sTopWhiteList.clear();

        InputStream inStream = null;
        try {
            inStream = new FileInputStream(new File(FILE_HI_LOWRAM_CONFIG_XML));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inStream, "utf-8");
            int event = parser.getEventType();
            // A parse error leaves the loop with the entries read up to that point kept.
            while (true) {
                if (XmlPullParser.END_DOCUMENT == event) {
                    break;
                }
                parseXmlInternal(parser, event);
                event = parser.next();
            }
        } catch (IOException e) {
            LogHelper.error(TAG, "initConfigFromFile  IOException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            LogHelper.error(TAG, "XmlPullParserException: " + e.getMessage());
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                LogHelper.error(TAG, "Close inStream  IOException: " + e.getMessage());
            }
        }

        // This must come after parsing, because updateLinkedAppList seeds the linked list from
        // sExceptedAppList.
        updateLinkedAppList();
        LogHelper.debug(TAG, "initConfigFromFile: kill=" + sKillWhiteList.toString());
        LogHelper.debug(TAG, "initConfigFromFile: black=" + sBlackAppList.toString());
        LogHelper.debug(TAG, "initConfigFromFile: link=" + sLinkedAppList.toString());
        LogHelper.debug(TAG, "initConfigFromFile: top=" + sTopWhiteList.toString());

        return sKillWhiteList;
    }
}
