/*
 * Turns playback-status broadcasts into WEBVIEW_PLAYBACK_CHANGED events for one listener. Unlike
 * the top-activity source, it registers on the given Context itself, so broadcasts from other
 * processes reach it. Passing null unregisters the receiver. The message encodes the sender's pid
 * and a playing flag.
 */
package com.selnelor.rmservice.ram.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selnelor.rmservice.ram.HiRamManager;

public class WebviewPlaybackEvent implements IEvent {
    private static final String TAG = "HiRMS_RamManager";

    private boolean mHasRegistered = false;
    private Listener mListener = null;

    private static final String ACTION_WEBVIEW_PLAYBACK_STATUS = "webview.media.status";

    @Override
    public void setListener(Listener listener, Context context) {
        if (listener != null) {
            mListener = listener;

            // Registration happens once; the same Context should be passed on unregister, because
            // a receiver is tied to the context that registered it.
            if (!mHasRegistered) {
                context.registerReceiver(mReceiver, new IntentFilter(ACTION_WEBVIEW_PLAYBACK_STATUS));
                mHasRegistered = true;
            }
        } else {
            if (mHasRegistered) {
                context.unregisterReceiver(mReceiver);
                mHasRegistered = false;
            }
        }
    }

    @Override
    public void post(Event event) {
        if (mListener != null) {
            mListener.onEvent(event);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_WEBVIEW_PLAYBACK_STATUS)) {
                String pid = Integer.toString(intent.getIntExtra("pid", 0));
                String status = intent.getBooleanExtra("status", false) ? "1" : "0";
                Event event = new Event();
                event.mType = HiRamManager.MSG_TYPE_WEBVIEW_PLAYBACK_CHANGED;
                // The message is the pid, an underscore, then 1 or 0; e.g. pid 1234 while playing
                // gives "1234_1", and missing extras give "0_0".
                event.mMsg = pid + "_" + status;
                post(event);
            }
        }
    };
}
