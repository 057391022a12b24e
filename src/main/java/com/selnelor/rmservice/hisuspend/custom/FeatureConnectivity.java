/*
 * Turns Wi-Fi, the soft access point and Bluetooth off before a suspend and back on at resume,
 * remembering for each radio whether it was on. suspendBegin registers mNetReceiver, starts each
 * supported radio's shutdown and sets its lock flag. The state broadcasts clear those flags, and
 * checkConnectionClose reports suspend completed once no supported radio is still locked. A
 * 2-second message on mHandler forces completion if a flag stays set. resumeBegin re-enables only
 * the radios whose enable flag was set during suspend, and reports resume completed without
 * waiting for them to come up.
 */
package com.selnelor.rmservice.hisuspend.custom;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;

import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.hisuspend.Feature;
import com.selnelor.rmservice.utils.TaskUtil;
import com.selnelor.rmservice.utils.Utils;

public class FeatureConnectivity extends Feature {
    private static final String TAG = "HiRMS_Feature_Connectivity";
    private static final String SUPPORT_WOW = "SUPPORT_WOW";
    private static final String SUPPORT_WIFI = "SUPPORT_WIFI";
    private static final String SUPPORT_WIFIAP = "SUPPORT_WIFIAP";
    private static final String SUPPORT_BLUETOOTH = "SUPPORT_BLUETOOTH";

    /**
     * Shared per-radio state: the lock flag means a shutdown is still in progress and holds back
     * suspend completion, and the enable flag means the radio was on at suspend and must be
     * restored at resume.
     */
    private ConnectivityMode mEthMode;
    private ConnectivityMode mWifiMode;
    private ConnectivityMode mWifiapMode;
    private ConnectivityMode mBluetoothMode;
    private WifiManager mWifiManager;
    private WifiP2pManager mWifiP2pManager;
    private BluetoothAdapter mLocalAdapter;

    /**
     * True while mNetReceiver is registered. The completion path and the timeout path both check
     * it before unregistering, so whichever runs second does not unregister again.
     */
    private volatile boolean mNetReceiveRegister = false;

    private static final int MSG_FORCE_CLOSE_CONNECT = 0;

    private boolean mPhysicalLink = true;
    /**
     * The wifi device not found.
     */
    private static final int WIFI_INVALID_DEVICE = -1;
    /**
     * The wifi is enabled.
     */
    private static final int WIFI_ENABLED = 1;
    /**
     * The wifi is disabled.
     */
    private static final int WIFI_DISABLED = 0;
    private volatile int mWifiDeviceId;
    private boolean wifiP2pStatusOn = false;

    /**
     * Dispatches by action to the per-radio handlers. Network-state broadcasts, which the filter
     * also admits, only reach the log in the last branch.
     */
    private final BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            LogHelper.info(TAG, "onReceive:" + intent);
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                handleWifiStateChange();
            } else if (WifiManager.WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
                handleWifiApStateChange();
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                handleWifiP2pChange(intent);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                handleBtStateChange(intent);
            } else {
                LogHelper.info(TAG, "Receive Broadcast: " + action);
            }
        }
    };
    private IntentFilter intentFilter = null;

    /**
     * Keep the background loops in enableWifi and enableWifiAp running; each loop clears its own
     * flag after issuing the enable call.
     */
    private volatile boolean wifiResumeRun = false;
    private volatile boolean wifiApResumeRun = false;

    /**
     * Uses the looper of the thread that constructs this object. MSG_FORCE_CLOSE_CONNECT acts only
     * while at least one radio is still locked.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FORCE_CLOSE_CONNECT:
                    if (mEthMode.getLockFlag() || mWifiMode.getLockFlag()
                            || mWifiapMode.getLockFlag() || mBluetoothMode.getLockFlag()) {
                        LogHelper.warning(TAG, "suspend timeout, force suspend!");

                        // Unregistering before reporting stops later state broadcasts from
                        // reaching the handlers and calling checkConnectionClose again.
                        if(mNetReceiveRegister) {
                            mContext.unregisterReceiver(mNetReceiver);
                            mNetReceiveRegister = false;
                        }

                        suspendCompeleted();
                    }
                    break;
            }
        }
    };

    public FeatureConnectivity(Context context,
                               TaskCompeletedCallback suspendcallback,
                               TaskCompeletedCallback resumecallback) {
        super(context, suspendcallback, resumecallback);

        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Null on a device without Bluetooth; suspendBegin checks for that before touching the
        // adapter.
        mLocalAdapter = BluetoothAdapter.getDefaultAdapter();

        mWifiMode = new ConnectivityMode();
        mEthMode = new ConnectivityMode();
        mWifiapMode = new ConnectivityMode();
        mBluetoothMode = new ConnectivityMode();

        // Built once here and reused for every registration in suspendBegin and resumeBegin.
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    /**
     * Returns the persisted Wi-Fi switch from Settings.Global.WIFI_ON, or -1 when the setting does
     * not exist; wifiSuspendBegin treats 1 as on and 0 as off.
     */
    private int getPersistedWifiState() {
        try {
            return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.WIFI_ON);
        } catch (Settings.SettingNotFoundException e) {
            return -1;
        }
    }

    private int getPersistedWifiApState() {
        try {
            return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.WIFI_ON);
        } catch (Settings.SettingNotFoundException e) {
            return -1;
        }
    }

    /**
     * True only when Utils.isStrMode() holds. In that mode WIFI, WIFIAP and BLUETOOTH always pass,
     * while WOW also needs persist.sys.wifi.mode to equal "wow"; any other type string gives
     * false.
     */
    private boolean isSupported(String type) {
        return Utils.isStrMode()
                && ((type.equals(SUPPORT_WOW) && SystemProperties.get("persist.sys.wifi.mode").equals("wow"))
                || type.equals(SUPPORT_WIFI)
                || type.equals(SUPPORT_WIFIAP)
                || type.equals(SUPPORT_BLUETOOTH));
    }

    /**
     * The lock is set before anything is decided, so suspend cannot complete while Wi-Fi is being
     * turned off. For a persisted value other than 0 or 1, only a log line is written and the lock
     * stays set until a state broadcast or the 2-second timeout.
     */
    private void wifiSuspendBegin() {
        LogHelper.info(TAG, "Wifi suspending...");
        mWifiMode.setLockFlag(true);
        int wifistate = getPersistedWifiState();
        if (wifistate == WIFI_ENABLED) {
            wifiEnableSuspend();
        } else if (wifistate == WIFI_DISABLED) {
            wifiDisableSuspend();
        } else {
            LogHelper.info(TAG, "Wifi suspending: " + wifistate);
        }
    }

    private void wifiEnableSuspend() {
        LogHelper.debug(TAG, "wifiEnableSuspend");

        // Persisted on: polls every 100 ms while the radio still reports DISABLED. Starting at 20
        // with a pre-decrement gives at most 19 polls, about 1.9 s. A break leaves mCount at 1 or
        // more, so mCount reaches 0 only when every poll saw DISABLED.
        int mCount = 20;
        while (--mCount > 0) {
            if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                LogHelper.debug(TAG, "WifiManager.WIFI_STATE_DISABLED  wait 100ms for wifistate change.");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LogHelper.error(TAG, "InterruptedException:" + e);
                }
            } else {
                // Records that Wi-Fi must be restored at resume, then turns it off. The lock stays
                // set until handleWifiStateChange sees DISABLED.
                mWifiMode.setEnableFlag(true);
                mWifiManager.setWifiEnabled(false);
                break;
            }
        }
        // The radio never left DISABLED, so the setting is corrected to off and the lock released;
        // the enable flag stays clear, so nothing is restored at resume.
        if (mCount == 0) {
            LogHelper.debug(TAG, "getPersistedWifiState(): WIFI_ENABLED" + " but getWifiState(): "
                    + mWifiManager.getWifiState());
            Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.WIFI_ON, 0);
            mWifiMode.setLockFlag(false);
        }
    }

    private void wifiDisableSuspend() {
        LogHelper.debug(TAG, "wifiDisableSuspend");

        // Persisted off: polls up to 19 times, 100 ms apart, while the radio is ENABLED or
        // ENABLING.
        int i = 20;
        while (--i > 0) {
            if ((mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
                    || (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)) {
                LogHelper.debug(TAG, "WifiManager.WIFI_STATE_ENABLED wait 100ms for wifistate change.");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LogHelper.error(TAG, "InterruptedException:" + e);
                }
            } else {
                // Any other state ends the wait. The lock is released here unless the radio is
                // DISABLING, in which case the later DISABLED broadcast releases it.
                if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLING)
                    mWifiMode.setLockFlag(false);
                break;
            }
        }
        // The radio stayed on for all 19 polls. The setting is switched to on and the enable flag
        // set so resume turns Wi-Fi back on, and the radio is turned off now. The lock stays set
        // until the state broadcast arrives.
        if (i == 0) {
            LogHelper.debug(TAG, "getPersistedWifiState(): WIFI_DISABLED" + " but getWifiState(): "
                    + mWifiManager.getWifiState());
            Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.WIFI_ON, 1);
            mWifiMode.setEnableFlag(true);
            mWifiManager.setWifiEnabled(false);
        }
    }

    private void wifiApSuspendBegin() {
        LogHelper.info(TAG, "WifiAp suspending...");
        mWifiapMode.setLockFlag(true);
        // The AP is stopped only when it is enabling or enabled, with its enable flag set for
        // resume. Otherwise the lock is released at once, because no AP state broadcast is
        // awaited.
        if (mWifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLING
                || mWifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLED) {
            mWifiapMode.setEnableFlag(true);
            mWifiManager.stopSoftAp();
        } else {
            mWifiapMode.setLockFlag(false);
        }
    }

    /**
     * Registers mNetReceiver first, so the state broadcasts caused by the shutdown calls below are
     * received. When WOW is supported, Wi-Fi and the AP are left running.
     */
    @Override
    public void suspendBegin() {
        LogHelper.info(TAG, "SuspendBegin!");
        mContext.registerReceiver(mNetReceiver, intentFilter);
        mNetReceiveRegister = true;

        if (!isSupported(SUPPORT_WOW)) {
            if (isSupported(SUPPORT_WIFI)) {
                wifiSuspendBegin();
            }
            if (isSupported(SUPPORT_WIFIAP)) {
                wifiApSuspendBegin();
            }
        }

        // Bluetooth is turned off only when the adapter exists and is STATE_ON. A set enable flag
        // therefore implies a non-null adapter, which resumeBegin relies on when it calls enable
        // without a null check.
        if (isSupported(SUPPORT_BLUETOOTH)) {
            if (mLocalAdapter != null) {
                if (mLocalAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    LogHelper.info(TAG, "Bluetooth suspending...");
                    mBluetoothMode.setEnableFlag(true); //saveSoftwareStatus
                    mBluetoothMode.setLockFlag(true);
                    mLocalAdapter.disable(false);
                }
            }
        }

        // Completes at once when nothing is locked, for example when every radio was already off.
        checkConnectionClose();

        // Drops any pending timeout from an earlier suspend before arming a new 2000 ms one.
        mHandler.removeMessages(MSG_FORCE_CLOSE_CONNECT);
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MSG_FORCE_CLOSE_CONNECT),
                2000);
    }

    /**
     * Re-enables only the radios whose enable flag was recorded during suspend, clearing each flag
     * first. Wi-Fi and the AP start on TaskUtil tasks, and Bluetooth is enabled directly.
     */
    @Override
    public void resumeBegin() {
        LogHelper.info(TAG, "ResumeBegin!");
        mContext.registerReceiver(mNetReceiver, intentFilter);
        mNetReceiveRegister = true;

        if (isSupported(SUPPORT_WIFI)) {
            if (mWifiMode.getEnableFlag()) {
                LogHelper.info(TAG, "Wifi resume.");
                // Clearing the flag before enableWifi lets the background loop's !getEnableFlag()
                // test pass.
                mWifiMode.setEnableFlag(false);
                wifiResumeRun = true;
                enableWifi();
            }
        }

         if (isSupported(SUPPORT_WIFIAP)) {
             if (mWifiapMode.getEnableFlag()) {
                 LogHelper.info(TAG, "WifiAp resume.");
                 mWifiapMode.setEnableFlag(false);
                 wifiApResumeRun = true;
                 enableWifiAp();
             }
         }

        if (isSupported(SUPPORT_BLUETOOTH)) {
            if (mBluetoothMode.getEnableFlag()) {
                LogHelper.info(TAG, "Bluetooth resume.");
                // Clearing the flag first makes handleBtStateChange ignore the state changes that
                // enable() causes.
                mBluetoothMode.setEnableFlag(false);
                mLocalAdapter.enable();
            }
        }
        // Resume is reported as soon as the enable calls are issued, without waiting for any radio
        // to come up.
        mContext.unregisterReceiver(mNetReceiver);
        mNetReceiveRegister = false;
        resumeCompeleted();
    }

    private void enableWifi() {

        // Runs on a TaskUtil task so resumeBegin is not blocked. It retries every 50 ms while
        // wifiResumeRun is set, calls setWifiEnabled(true) once the device-id test and a clear
        // enable flag allow it, then clears wifiResumeRun to end the loop.
        TaskUtil.post(new Runnable() {
            @Override
            public void run() {
                int mCount = 60;
                while (wifiResumeRun) {
                    mWifiDeviceId = 0;
                    if ((mWifiDeviceId != WIFI_INVALID_DEVICE || mCount <= 1)
                            && !mWifiMode.getEnableFlag()) {
                        LogHelper.debug(TAG, "Get wifi device ID, start setWifiEnabled true, mWifiDeviceId=" + mWifiDeviceId);
                        LogHelper.debug(TAG, "start setWifiEnabled true..." + "runMax=" + mCount);
                        mWifiManager.setWifiEnabled(true);
                        wifiResumeRun = false;
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            LogHelper.error(TAG, "InterruptedException:" + e);
                        }
                    }
                    mCount--;
                }
            }
        });
    }

    private void enableWifiAp() {

        // The same loop as enableWifi, driven by wifiApResumeRun and the AP enable flag, calling
        // startSoftAp with a null configuration.
        TaskUtil.post(new Runnable() {
            @Override
            public void run() {
                int mCount = 60;
                while (wifiApResumeRun) {
                    mWifiDeviceId = 0;
                    if ((mWifiDeviceId != WIFI_INVALID_DEVICE || mCount <= 1)
                            && !mWifiapMode.getEnableFlag()) {
                        LogHelper.debug(TAG, "Get wifi device ID, start setWifiEnabled true, mWifiDeviceId=" + mWifiDeviceId);
                        LogHelper.debug(TAG, "start setWifiApEnabled true." + "runMax=" + mCount);
                        mWifiManager.startSoftAp(null);
                        wifiApResumeRun = false;
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            LogHelper.error(TAG, "InterruptedException:" + e);
                        }
                    }
                    mCount--;
                }
            }
        });
    }

    /**
     * Reports suspend completed when no supported radio's lock flag is set, unregistering the
     * receiver first. It is called after suspendBegin's shutdown calls and after each handler
     * releases a lock, so the last radio to finish triggers completion.
     */
    private void checkConnectionClose() {
        boolean check = true;
        if (isSupported(SUPPORT_WIFI) && mWifiMode.getLockFlag()) {
            check = false;
        }

        if (isSupported(SUPPORT_WIFIAP) && mWifiapMode.getLockFlag()) {
            check = false;
        }

        if (isSupported(SUPPORT_BLUETOOTH) && mBluetoothMode.getLockFlag()) {
            check = false;
        }

        if (check) {
            if(mNetReceiveRegister) {
                mContext.unregisterReceiver(mNetReceiver);
                mNetReceiveRegister = false;
            }

            suspendCompeleted();
        }
    }

    /**
     * Acts only while a Wi-Fi suspend is in progress. States other than DISABLED and UNKNOWN are
     * logged and leave the lock set for a later broadcast or the timeout.
     */
    private void handleWifiStateChange() {
        if (isSupported(SUPPORT_WIFI) && mWifiMode.getLockFlag()) {
            int mWifiState = mWifiManager.getWifiState();
            switch (mWifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    LogHelper.info(TAG, "Wifi suspend OK");
                    // Writes WIFI_ON back to 1 when the suspend switched the radio off, so the
                    // persisted setting still reports Wi-Fi as on; a user's off stays off.
                    if (mWifiMode.getEnableFlag())
                        Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.WIFI_ON, 1);
                    /* wait for driver unloading */
                    int mCount = 10;
                    // Waits up to 10 polls of 100 ms, about 1 s, while wlan.driver.status still
                    // reads "ok", before releasing the lock.
                    while (mCount-- > 0) {
                        if (SystemProperties.get("wlan.driver.status", "").equals("ok")) {
                            LogHelper.warning(TAG, "wait 100ms to rmmod wifi driver done!");
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                LogHelper.error(TAG, "InterruptedException:" + e);
                            }
                        } else {
                            LogHelper.info(TAG, "wifi driver rmmod done!");
                            break;
                        }
                    }
                    mWifiMode.setLockFlag(false);
                    checkConnectionClose();
                    break;
                // An unknown state records Wi-Fi as off and clears the enable flag, so resume does
                // not try to restart the radio.
                case WifiManager.WIFI_STATE_UNKNOWN:
                    LogHelper.error(TAG, "Wifi state is unknown !!!");
                    Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.WIFI_ON, 0);
                    mWifiMode.setEnableFlag(false);
                    LogHelper.error(TAG, "Wifi device is LOST, please check your hardware!!");
                    mWifiMode.setLockFlag(false);
                    checkConnectionClose();
                    break;
                default:
                    LogHelper.error(TAG, "WIFI_STATE_CHANGED_ACTION state:" + mWifiState);
            }
        }
    }

    /**
     * Only DISABLED releases the AP lock. The enabling, enabled, disabling and failed states are
     * ignored and leave the lock for a later broadcast or the timeout.
     */
    private void handleWifiApStateChange() {
        if (isSupported(SUPPORT_WIFIAP) && mWifiapMode.getLockFlag()) {
            int mWifiApState = mWifiManager.getWifiApState();
            switch (mWifiApState) {
                case WifiManager.WIFI_AP_STATE_ENABLING:
                    break;
                case WifiManager.WIFI_AP_STATE_ENABLED:
                    break;
                case WifiManager.WIFI_AP_STATE_DISABLING:
                    break;
                case WifiManager.WIFI_AP_STATE_DISABLED:
                    LogHelper.info(TAG, "WifiAp suspend OK");
                    /* wait for driver unloading */
                    int mCount = 10;
                    // The same driver wait as for Wi-Fi: up to 10 polls of 100 ms while
                    // wlan.driver.status reads "ok".
                    while (mCount-- > 0) {
                        if (SystemProperties.get("wlan.driver.status", "").equals("ok")) {
                            LogHelper.warning(TAG, "wait 100ms to rmmod wifi driver done!");
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                LogHelper.error(TAG, "InterruptedException:" + e);
                            }
                        } else {
                            LogHelper.info(TAG, "wifi driver rmmod done");
                            break;
                        }
                    }
                    mWifiapMode.setLockFlag(false);

                    checkConnectionClose();
                    break;
                case WifiManager.WIFI_AP_STATE_FAILED:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records whether the P2P connection is CONNECTED. An intent without network info leaves the
     * previous value in place.
     */
    private void handleWifiP2pChange(Intent intent) {
        NetworkInfo mNetworkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        if (mNetworkInfo != null) {
            if (NetworkInfo.DetailedState.CONNECTED == mNetworkInfo.getDetailedState()) {
                wifiP2pStatusOn = true;
            } else {
                wifiP2pStatusOn = false;
            }
        }
    }

    /**
     * Keyed on the enable flag rather than the lock flag. Because resumeBegin clears that flag
     * before enabling Bluetooth, only the STATE_OFF caused by the suspend releases the lock.
     */
    private void handleBtStateChange(Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (isSupported(SUPPORT_BLUETOOTH) && mBluetoothMode.getEnableFlag()) {
            switch (state) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                case BluetoothAdapter.STATE_ON:
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                case BluetoothAdapter.STATE_OFF:
                    LogHelper.info(TAG, "Bluetooth suspend OK");
                    mBluetoothMode.setLockFlag(false);
                    checkConnectionClose();
                    break;
                default:
                    break;
            }
        }
    };
}
