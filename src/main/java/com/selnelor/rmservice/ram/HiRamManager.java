/*
 * Turns system events into memory reclaim requests. init creates a RamController, registers this
 * object as listener of three event sources and builds an ordered policy list. Each event then
 * reaches onEvent, which runs its message through every policy to get a flag and hands flag, event
 * type and message to the controller. release detaches the same sources by passing a null listener
 * and releases the controller.
 */
package com.selnelor.rmservice.ram;

import android.content.Context;

import com.selnelor.rmservice.ram.event.Event;
import com.selnelor.rmservice.ram.event.IEvent;
import com.selnelor.rmservice.ram.event.InputEvent;
import com.selnelor.rmservice.ram.event.TopChangedEvent;
import com.selnelor.rmservice.ram.event.WebviewPlaybackEvent;
import com.selnelor.rmservice.ram.policy.BasePolicy;
import com.selnelor.rmservice.ram.policy.IPolicy;
import com.selnelor.rmservice.ram.policy.Policy;
import com.selnelor.rmservice.ram.policy.ScenePolicy;

import java.util.ArrayList;
import java.util.List;

public class HiRamManager implements IEvent.Listener {

    private static final String TAG = "HiRMS_RamManager";
    /**
     * Event types that RamController.requestReclaim switches on; any other value takes its default
     * path.
     */
    public static final int MSG_TYPE_INPUT_TIMEOUT = 0x01;
    public static final int MSG_TYPE_TOP_CHANGED = 0x02;
    public static final int MSG_TYPE_WEBVIEW_PLAYBACK_CHANGED = 0x03;
    public static final int MSG_TYPE_DO_RECLAIM = 0x04;

    private Context mContext = null;
    private RamController controller = null;
    private List<IEvent> mEventList = new ArrayList<>();
    private List<IPolicy> mPolicyList = new ArrayList<>();

    public void init(Context context) {
        mContext = context;
        controller = new RamController(context);
        mEventList.add(new TopChangedEvent());
        mEventList.add(new InputEvent());
        mEventList.add(new WebviewPlaybackEvent());
        for (int i = 0; i < mEventList.size(); i++) {
            mEventList.get(i).setListener(this, context);
        }
        mPolicyList.add(new BasePolicy());
        mPolicyList.add(new ScenePolicy());
    }

    public void release() {
        for (int i = 0; i < mEventList.size(); i++) {
            mEventList.get(i).setListener(null, mContext);
        }
        controller.release();
        mContext = null;
    }

    /**
     * A new Policy is built per call, so no flag carries over between events; each policy updates
     * the same object in list order, so the result is the flag left after ScenePolicy.
     */
    private int getPolicyFlag(String msg) {
        Policy policy = new Policy();
        policy.msg = msg;
        for (int i = 0; i < mPolicyList.size(); i++) {
            mPolicyList.get(i).updateFlag(policy);
        }
        return policy.flag;
    }

    @Override
    public void onEvent(Event e) {
        // controller stays null until init, so events delivered earlier are dropped.
        if (controller != null) {
            controller.requestReclaim(getPolicyFlag(e.mMsg), e.mType, e.mMsg);
        }
    }
}
