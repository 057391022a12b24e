/*
 * Runs as an accessibility service that links the resource-management parts of the device.
 * onCreate builds HiSuspend and publishes a Messenger under the name hirmservice, so other
 * processes can post to EventHandler. It then registers HiRMBroadcastReceiver and an IR mouse-mode
 * receiver, and starts HiSystemMonitor, plus HiRamManager when a property enables it. Window-added
 * accessibility events are narrowed to new full-screen windows, whose package and pid are passed
 * to the system monitor. onDestroy unregisters the receivers and releases the parts that were
 * created.
 */
package com.selnelor.rmservice;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.selnelor.rmservice.hisuspend.HiSuspend;
import com.selnelor.rmservice.ram.HiRamManager;
import com.selnelor.rmservice.system.HiSystemMonitor;
import com.selnelor.rmservice.utils.Utils;

import java.util.Iterator;
import java.util.List;

public class HiRMService extends AccessibilityService {
    private static final String TAG = "HiRMS_Service";
    /**
     * One below IntentFilter.SYSTEM_HIGH_PRIORITY (1000); used for the storage and IR filters.
     */
    private static final int PRIORITY_MAX = 999;
    /**
     * One instance serves the three filters registered in onCreate, so the single
     * unregisterReceiver call in onDestroy removes all of them.
     */
    private HiRMBroadcastReceiver mHiRMBroadcastReceiver = new HiRMBroadcastReceiver();
    private Context mContext;
    private HiSuspend mHiSuspend = null;
    private HiSystemMonitor mSystemMonitor = null;
    private HiRamManager mRamManager = null;
    
    private static final String SETTING_STANDBY_MODE = "setting_standby_mode";

    private Rect mScreenRect = new Rect();
    /**
     * Window id of the last full-screen window reported to the monitor; -1 until one has been
     * seen.
     */
    private int mLastWindowId = -1;

    /**
     * Built during field initialisation, so it uses the looper of the thread creating the service
     * (the main thread). It gets both the messages from HiRMBroadcastReceiver and those sent
     * through the published Messenger.
     */
    public class EventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            LogHelper.debug(TAG, "handleMessage:" + msg.what);
            switch (msg.what) {
            case Utils.MSG_START_WAKING_UP:
                mHiSuspend.startedWakingUp();
                break;
            // Sent once per process by HiRMBroadcastReceiver on ACTION_DEVICE_STORAGE_LOW.
            case Utils.MSG_DEVICE_STORAGE_LOW:
                showLowStorageDialog();
                break;
            default:
                break;
            }
        }
    }

    private EventHandler mEventHandler = new EventHandler();
    private Messenger mMessenger = new Messenger(mEventHandler);

    /**
     * Acts only on Android 9 (P) and earlier. Any "switch" value other than "on", including a
     * missing one, turns mouse mode off. The pid extra is forwarded unchanged in both branches.
     */
    private final BroadcastReceiver mIrReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT  <= Build.VERSION_CODES.P) {
                // used by IR(Mouse Function)
                String mode = intent.getStringExtra("switch");
                String pid = intent.getStringExtra("pid");
                LogHelper.debug("TAG", "Get intent[prop.ir.mousemode.enable], flag: "
                        + mode + ",  pid: " + pid);
                if ("on".equals(mode)) {
                    LogHelper.debug("TAG", "prop.ir.mousemode.enable -> true");
                    SysManager.getInstance().propertySet("prop.ir.mousemode.enable", "true");
                    SysManager.getInstance().propertySet("prop.ir.mousemode.pid", pid);
                } else {
                    LogHelper.debug("TAG", "prop.ir.mousemode.enable -> false");
                    SysManager.getInstance().propertySet("prop.ir.mousemode.enable", "false");
                    SysManager.getInstance().propertySet("prop.ir.mousemode.pid", pid);
                }
            }
        }
    };
    @Override
    public void onCreate() {
        LogHelper.info(TAG, "onCreate");
        super.onCreate();
        
        mContext = getApplicationContext();
        mHiSuspend = new HiSuspend(mContext);
        mHiSuspend.initHiSuspend();
        
        // Lets other processes look up hirmservice and send it Messages. This is done after
        // mHiSuspend exists because MSG_START_WAKING_UP calls into it.
        ServiceManager.addService("hirmservice", mMessenger.getBinder());
        IntentFilter mFilter = new IntentFilter();
        // HiRMBroadcastReceiver has no branch for ACTION_BOOT_COMPLETED, so this action is only
        // logged there.
        mFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        mFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        mFilter.setPriority(PRIORITY_MAX);
        registerReceiver(mHiRMBroadcastReceiver, mFilter);
        
        IntentFilter mShutdownFilter = new IntentFilter();
        mShutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
        // lowest priority: ACTION_SHUTDOWN is handled here after other receivers
        mShutdownFilter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
        registerReceiver(mHiRMBroadcastReceiver, mShutdownFilter);

        IntentFilter mPkgFilter = new IntentFilter();
        mPkgFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        mPkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        mPkgFilter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        mPkgFilter.addDataScheme("package");
        registerReceiver(mHiRMBroadcastReceiver, mPkgFilter);

        IntentFilter mIrFilter = new IntentFilter();
        mIrFilter.addAction("com.browser.mousemode.intent.ENABLE");
        mIrFilter.setPriority(PRIORITY_MAX);
        // Only senders holding the RECEIVER_COMMON permission can deliver to this receiver.
        registerReceiver(mIrReceiver, mIrFilter, Manifest.permission.RECEIVER_COMMON, null);

        if(SystemProperties.getBoolean(PropertyConstant.SYS_DDR_IR_RESUME, false)){
           SystemProperties.set(PropertyConstant.SYS_DDR_IR_RESUME, "true");
        }
        Settings.Secure.putInt(getContentResolver(), "tv_user_setup_complete", 1);
        Settings.Secure.putInt(getContentResolver(), "user_setup_complete", 1);

        // Receivers registered without a handler run on the main thread, which is busy in
        // onCreate. So no broadcast is handled before the handler is attached here.
        mHiRMBroadcastReceiver.setBroadcastHandler(mEventHandler);
        mSystemMonitor = new HiSystemMonitor();
        mSystemMonitor.init(mContext);

        // The RAM manager is optional: mRamManager stays null unless the property is exactly
        // "true", which is why onDestroy checks it for null.
        if (SystemProperties.get("persist.sys.lr.ram_manager_enable",
            "false").equals("true")) {
            mRamManager = new HiRamManager();
            mRamManager.init(mContext);
        }
        disableSafeMode();
        setDefaultStandbyMode();

        // Read once at creation and never refreshed; for example, a 1920x1080 display gives (0, 0,
        // 1920, 1080).
        WindowManager wm =  (WindowManager) getSystemService(WINDOW_SERVICE);
        mScreenRect.set(0, 0, wm.getDefaultDisplay().getWidth(),
            wm.getDefaultDisplay().getHeight());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mHiRMBroadcastReceiver);
        unregisterReceiver(mIrReceiver);
        if (mSystemMonitor != null) {
            mSystemMonitor.release();
            mSystemMonitor = null;
        }
        if (mRamManager != null) {
            mRamManager.release();
            mRamManager = null;
        }
        mHiSuspend.releaseSuspend();

        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // getWindowChanges() is a bit mask compared with equality, so only events whose sole
        // change is WINDOWS_CHANGE_ADDED get through; ADDED combined with another flag is ignored.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            if (event.getWindowChanges() == AccessibilityEvent.WINDOWS_CHANGE_ADDED) {
                handleWindowChange();
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected() {
        AccessibilityServiceInfo info = getServiceInfo();
        // There is nothing to update until service info is available; otherwise
        // FLAG_FORCE_DIRECT_BOOT_AWARE is ORed in, keeping the existing flags.
        if (info == null) {
            return;
        }
        info.flags |= AccessibilityServiceInfo.FLAG_FORCE_DIRECT_BOOT_AWARE;
        setServiceInfo(info);
    }

    private void handleWindowChange() {
        AccessibilityNodeInfo nodeInfo = getRootInActiveWindow();
        if (nodeInfo == null) {
            return;
        }
        // only full-screen windows count as a new top activity
        if (mScreenRect.equals(nodeInfo.getBoundsInScreen())) {
            int newWindowId = nodeInfo.getWindowId();
            // Repeated events for the same window are dropped, so each new full-screen window is
            // reported once in a row; switching A, B, A reports A a second time.
            if (mLastWindowId == newWindowId) {
                return;
            }

            mLastWindowId = newWindowId;
            if (mSystemMonitor != null) {
                CharSequence packageName = nodeInfo.getPackageName();
                // A missing package name becomes "", for which getProcessPid returns -1, so the
                // monitor then gets topPid "-1".
                String topPackage = "";
                if (!TextUtils.isEmpty(packageName)) {
                    topPackage = packageName.toString();
                }
                String topPid = String.valueOf(getProcessPid(topPackage));
                mSystemMonitor.onTopActivityChanged(topPackage, topPid);
            }
        }
    }

    /**
     * Returns the pid of the first running process whose name equals the package name. It returns
     * -1 for an empty name, a null process list, or no match; a process named differently from its
     * package, such as "pkg:remote", does not match.
     */
    private int getProcessPid(String topPackage) {
        int pid = -1;
        if (TextUtils.isEmpty(topPackage)) {
            return pid;
        }
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos
                = am.getRunningAppProcesses();
        if (runningAppProcessInfos == null) {
            return pid;
        }
        Iterator<ActivityManager.RunningAppProcessInfo> it = runningAppProcessInfos.iterator();
        while (it.hasNext()) {
            ActivityManager.RunningAppProcessInfo appProcess = it.next();
            if (appProcess.processName.equals(topPackage)) {
                pid = appProcess.pid;
                break;
            }
        }
        return pid;
    }

    private void disableSafeMode () {
        // disable_safe_boot works as a once-only marker: when it is 0 or absent, the no_safe_boot
        // restriction is set and the marker becomes 1, so later starts skip this block.
        if (Settings.Secure.getInt(getContentResolver(), "disable_safe_boot", 0) == 0) {
            UserManager mUserManager =
                (UserManager) getSystemService(Context.USER_SERVICE);
            mUserManager.setUserRestriction("no_safe_boot", true);
            Settings.Secure.putInt(getContentResolver(), "disable_safe_boot", 1);
        }
    }

    /**
     * The service has no activity, so the dialog takes a system alert window. Its clean_storage
     * button opens the system's storage settings; confirm just closes it.
     */
    private void showLowStorageDialog() {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.low_storage_title)
                .setMessage(R.string.low_storage_msg)
                .setPositiveButton(R.string.clean_storage, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                        // mContext is the application context, not an activity, so starting an
                        // activity from it needs FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.confirm, null)
                .create();
        // The window type is set before show(), while the window has not yet been added.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    private void setDefaultStandbyMode() {
        String dflValue = Settings.System.getString(mContext.getContentResolver(),
                SETTING_STANDBY_MODE);
        // A value is seeded only when the setting is absent; any stored value, even an empty
        // string, is kept.
        if (dflValue == null) {
            dflValue = Utils.getCurSuspendMode();
            Settings.System.putString(mContext.getContentResolver(), SETTING_STANDBY_MODE,
                    dflValue);
            LogHelper.debug(TAG, "Standby set current mode as default:" + dflValue);
        }
    }
}
