/*
 * Turns in-process local broadcasts of top-activity changes into TOP_CHANGED events for a single
 * listener. Passing a listener to setListener registers the receiver once through
 * LocalBroadcastManager, and passing null unregisters it. The receiver copies the "name" extra
 * into the event message and hands the event to post.
 */
package com.selnelor.rmservice.ram.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selnelor.rmservice.ram.HiRamManager;

public class TopChangedEvent implements IEvent {
    private static final String TAG = "HiRMS_RamManager";

    private boolean mHasRegistered = false;
    private Listener mListener = null;

    private static final String ACTION_TOP_ACTIVITY_CHANGED = "HiSystemMonitor.TopActivityChanged";

    @Override
    public void setListener(Listener listener, Context context) {
        if (listener != null) {
            mListener = listener;

            // mHasRegistered stops repeated calls from registering the same receiver twice; a new
            // listener just replaces the old one.
            if (!mHasRegistered) {
                LocalBroadcastManager.getInstance(context).registerReceiver
                                  (mReceiver, new IntentFilter(ACTION_TOP_ACTIVITY_CHANGED));
                mHasRegistered = true;
            }
        } else {
            if (mHasRegistered) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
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
            if (action.equals(ACTION_TOP_ACTIVITY_CHANGED)) {
                // This is the "package:pid" string that HiSystemMonitor broadcasts; getStringExtra
                // gives null if the extra is absent.
                String msg = intent.getStringExtra("name");
                Event event = new Event();
                event.mType = HiRamManager.MSG_TYPE_TOP_CHANGED;
                event.mMsg = msg;
                post(event);
            }
        }
    };
}
