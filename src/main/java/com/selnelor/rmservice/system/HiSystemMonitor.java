/*
 * Fans top-activity changes out to a fixed set of listeners on the handler's thread. init builds
 * the list and must come before any notification; release drops it. onTopActivityChanged joins the
 * name and pid and queues the string through mHandler. dispatchMessages later sends a local
 * broadcast with the full string and passes only the package part to each alive listener.
 */
package com.selnelor.rmservice.system;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.selnelor.rmservice.LogHelper;

import java.util.ArrayList;

public class HiSystemMonitor {
    private static final String ACTION_TOP_ACTIVITY_CHANGED = "HiSystemMonitor.TopActivityChanged";
    private static final int MSG_TOP_ACTIVITY_CHANGED = 1;
    private static final String TAG = "HiRMS_SystemMonitor";

    private ArrayList <BaseListener> listenerList = null;
    private Context mContext = null;

    public void init(Context context) {
        LogHelper.info(TAG, "HiSystemMonitor.init");
        mContext = context;
        listenerList = new ArrayList<BaseListener>();
        listenerList.add(new TestSuiteListener(context));
        listenerList.add(new UimodeListener(context));
        listenerList.add(new PerformanceListener(context));
    }

    public void release() {
        LogHelper.info(TAG, "HiSystemMonitor.release");
        listenerList.clear();
        listenerList = null;
        mContext = null;
    }

    public void onTopActivityChanged(String name, String pid) {
        // E.g. "com.a.b" and "321" become "com.a.b:321".
        name = name + ":" + pid;
        notifyMessage(MSG_TOP_ACTIVITY_CHANGED, name);
    }

    private void notifyMessage(int what, String msg) {
        if ((msg == null) || msg.isEmpty())
            return;

        // Queuing moves dispatch onto the Handler's looper thread, so listeners run there and not
        // on the caller's thread.
        Message message = mHandler.obtainMessage(what);
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    private void dispatchMessages(int what, String msg) {
        // Before init or after release the list is null, so queued messages are discarded.
        if (listenerList == null || listenerList.size() == 0)
            return;

        if (msg == null)
            return;

        // msg format --> package name:pid
        if (msg.contains(":")) {
            //send local broadcast
            Intent intent = new Intent(ACTION_TOP_ACTIVITY_CHANGED);
            intent.putExtra("what", what);
            intent.putExtra("name", msg);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            // Listeners receive only the text before the first colon; "com.a.b:321" becomes
            // "com.a.b".
            msg = msg.split(":")[0];
        }

        LogHelper.info(TAG, "HiSystemMonitor.dispatchMessages:" + "what = "
                       + what + " msg = " + msg);
        for (int i = 0, len = listenerList.size(); i < len; ++i) {
            BaseListener listener = listenerList.get(i);

            if (listener.isAlive()) {
                listener.notifyMessage(what, msg);
            }
        }
    }


    /**
     * The no-argument Handler binds to the looper of the thread that constructs HiSystemMonitor,
     * so that thread must have one.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TOP_ACTIVITY_CHANGED && msg.obj instanceof String) {
                String name = (String) msg.obj;
                dispatchMessages(msg.what, name);
            }
        }
    };
}
