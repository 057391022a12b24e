/*
 * Carries out memory reclaim on a dedicated HandlerThread and limits how often it runs.
 * requestReclaim runs on the caller's thread and maps an event type to a handler message: input
 * timeouts and unknown types go through scheduleReclaim, which waits out mMinIntervalTime, while
 * top-changed and explicit requests go straight to doReclaim and cancel pending scheduled ones.
 * Top-changed events also record the top activity and pid that later steps read. doReclaim
 * enforces a 5 s floor, refreshes RAM state, may skip, and otherwise splits the flag into kill,
 * drop-cache and kernel-reclaim steps.
 */
package com.selnelor.rmservice.ram;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.ram.policy.Policy;

public final class RamController {

    private static final String TAG = "HiRMS_RamController";
    private static final int RECLIAM_FLAG_LEVEL_1 = 0x01;
    private static final int RECLIAM_FLAG_LEVEL_2 = 0x02;
    private static final int RECLIAM_FLAG_LEVEL_ALL = RECLIAM_FLAG_LEVEL_1 | RECLIAM_FLAG_LEVEL_2;

    private static final int MSG_TYPE_DEFAULT = 0x00;
    private static final int MSG_TYPE_SCHED = 0x01;
    private static final int MSG_TYPE_DO_RECLAIM = 0x02;
    /**
     * A top-changed message must split on ':' into at least an activity name and a pid.
     */
    private static final int TOP_CHANGE_MSG_COUNT = 0x02;
    private static final int MIN_INTERVAL_DO_RECLAIM = 5000; // ms

    private Context mContext = null;
    private HandlerThread mThread = null;
    private ControllerHandler mHandler = null;
    // written on the caller's thread, read on the controller's
    private volatile String mTopActivityName = null;
    private volatile String mTopAppPid = null;
    /**
     * Accessed only inside synchronized (this); while it is 0 the first request is never
     * throttled.
     */
    private long mLastReclaimTime = 0;
    /**
     * Replaced by RamUtils.getIntervalTime() on each doReclaim that passes the 5 s check.
     */
    private long mMinIntervalTime = 1 * 60 * 1000; // 1 min

    private class ControllerHandler extends Handler {
        private ControllerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_TYPE_DEFAULT:
            case MSG_TYPE_SCHED:
                // A message whose obj is not a String, including a null message text, is dropped.
                if (msg.obj instanceof String) {
                    // schedule reclaim
                    String pkgName = (String) msg.obj;
                    scheduleReclaim(msg.arg1, pkgName);
                }
                break;
            case MSG_TYPE_DO_RECLAIM:
                // An immediate reclaim cancels delayed scheduled retries so they do not fire right
                // after it; default-type messages use value 0 and are not removed.
                removeMessages(MSG_TYPE_SCHED);
                if (msg.obj instanceof String) {
                    doReclaim(msg.arg1);
                }
                break;
            default:
                break;
            }
        }
    }

    public RamController(Context context) {
        mContext = context;
        mThread = new HandlerThread("RamControllerThread");
        mThread.start();
        Looper looper = mThread.getLooper();
        // getLooper returns null if the thread is not alive; then mHandler stays null and
        // postMessage does nothing.
        mHandler = (looper != null) ? new ControllerHandler(looper) : null;
        RamUtils.init();
        RamUtils.cleanBlackApp(context); // clean not removed black app
    }

    public void release() {
        if (mThread != null) {
            mThread.quitSafely();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        RamUtils.release();
    }

    private void postMessage(int msgType, int flag, String msg, long delay) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = msgType;
            message.arg1 = flag;
            message.obj = msg;
            mHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * For a top-changed message such as "Main:1234", split gives ["Main", "1234"]; the reclaim is
     * posted even when parsing fails, keeping the previous top activity and pid.
     */
    public void requestReclaim(int flag, int msgType, String msg) {
        switch (msgType) {
        case HiRamManager.MSG_TYPE_INPUT_TIMEOUT:
            postMessage(MSG_TYPE_SCHED, flag, msg, 0);
            break;
        case HiRamManager.MSG_TYPE_TOP_CHANGED: {
            String[] msgTmp = msg.split(":");
            if (msgTmp.length >= TOP_CHANGE_MSG_COUNT) {
                mTopActivityName = msgTmp[0];
                mTopAppPid = msgTmp[1];
                RamUtils.checkBlackApp(mContext, mTopActivityName);
                RamUtils.writePidToCgroup(mTopAppPid, mTopActivityName);
            }
            postMessage(MSG_TYPE_DO_RECLAIM, flag, msg, 0);
            break;
        }
        case HiRamManager.MSG_TYPE_DO_RECLAIM:
            postMessage(MSG_TYPE_DO_RECLAIM, flag, msg, 0);
            break;
        default:
            postMessage(MSG_TYPE_DEFAULT, flag, msg, 0);
            break;
        }
    }

    /**
     * Example: with mMinIntervalTime 60000 and the last reclaim 20000 ms ago, the request is
     * reposted with a 40000 ms delay and re-enters here when it fires.
     */
    private void scheduleReclaim(int flag, String msg) {
        long interval = 0;
        synchronized (this) {
            interval = System.currentTimeMillis() - mLastReclaimTime;
        }
        if (interval >= mMinIntervalTime) {
            doReclaim(flag);
        } else { // delay send do reclaim msg
            long delay = mMinIntervalTime - interval;
            postMessage(MSG_TYPE_SCHED, flag, msg, delay);
        }
    }

    private void doReclaim(int flag) {
        long currentInterval = 0;
        synchronized (this) {
            currentInterval = System.currentTimeMillis() - mLastReclaimTime;
        }
        // A rejected call leaves mLastReclaimTime and mMinIntervalTime unchanged.
        if (currentInterval < MIN_INTERVAL_DO_RECLAIM) {
            LogHelper.warning(TAG, "Ignore this reclaim, too frequent. interval = " + currentInterval);
            return;
        }

        RamUtils.updateRamStatus();
        // Set before the level check below, so even a skipped run updates the interval used by
        // scheduleReclaim.
        mMinIntervalTime = RamUtils.getIntervalTime();

        // if not launcher, skip reclaim when ram status level is high.
        if (!RamUtils.isLauncher(mContext, mTopActivityName)
                && RamUtils.getRamStatusLevel() >= RamUtils.RAM_STATUS_LEVEL_HIGH) {
            LogHelper.warning(TAG, "Ignore this reclaim: ramStatusLevel = " + RamUtils.getRamStatusLevel()
                    + " isLauncher = " + RamUtils.isLauncher(mContext, mTopActivityName));
            return;
        }

        // The recorded top activity name, not the event message, is passed on; the timestamp is
        // set only after an actual reclaim, so skipped runs do not delay the next one.
        doRecliamByFlag(flag, mTopActivityName);
        synchronized (this) {
            mLastReclaimTime = System.currentTimeMillis();
        }
    }

    /**
     * The three flag groups are independent and applied in order kill, drop cache, kernel reclaim;
     * within a group the ALL bit wins over the second level, which wins over any other bit in the
     * mask. Example: kill bits including FLAG_KILL_PROCESS_BG but not FLAG_KILL_PROCESS_ALL, with
     * no other group bits, only call killProcess with KILL_APP_BACKGROUND.
     */
    private void doRecliamByFlag(int flag, String msg) {
        int doReclaimFlag = 0;
        // kill app flags
        doReclaimFlag = flag & Policy.FLAG_KILL_PROCESS_MASK;
        if (doReclaimFlag > 0) {
            int level = 0;
            if ((doReclaimFlag & Policy.FLAG_KILL_PROCESS_ALL) > 0) {
                level = RamUtils.KILL_APP_ALL;
            } else if ((doReclaimFlag & Policy.FLAG_KILL_PROCESS_BG) > 0) {
                level = RamUtils.KILL_APP_BACKGROUND;
            } else {
                level = RamUtils.KILL_APP_CACHE;
            }
            RamUtils.killProcess(mContext, level, msg);
        }

        // drop cache flags
        doReclaimFlag = flag & Policy.FLAG_DROP_CACHE_MASK;
        if (doReclaimFlag > 0) {
            int level = 0;
            if ((doReclaimFlag & Policy.FLAG_DROP_CACHE_ALL) > 0) {
                level = 3;
            } else if ((doReclaimFlag & Policy.FLAG_DROP_CACHE_2) > 0) {
                level = 2;
            } else {
                level = 1;
            }
            LogHelper.debug(TAG, "RamController.doReclaimByFlag drop cache: level = " + level);
            RamUtils.dropCache(level);
        }

        // reclaim process flags
        doReclaimFlag = flag & Policy.FLAG_KERNEL_RECLAIM_MASK;
        if (doReclaimFlag > 0) {
            int level = 0;
            if ((doReclaimFlag & Policy.FLAG_KERNEL_RECLAIM_ALL) > 0) {
                level = 3;
            } else if ((doReclaimFlag & Policy.FLAG_KERNEL_RECLAIM_2) > 0) {
                level = 2;
            } else {
                level = 1;
            }
            LogHelper.debug(TAG, "RamController.doReclaimByFlag reclaim level = " + level);
            // Uses the pid from the last parsed top-changed message, null if none has been parsed
            // yet.
            RamUtils.reclaimProcess(level, mTopAppPid);
        }
    }

}
