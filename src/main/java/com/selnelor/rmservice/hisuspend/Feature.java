/*
 * Base class for one unit of suspend or resume work. A subclass starts its work in suspendBegin or
 * resumeBegin and, when it is done, calls suspendCompeleted or resumeCompeleted. Those pass the
 * class's canonical name to the matching callback, or do nothing if that callback is null.
 */
package com.selnelor.rmservice.hisuspend;

import android.content.Context;

public abstract class Feature {
    private static final String TAG = "HiRMS_Feature";
    protected Context mContext = null;
    protected TaskCompeletedCallback mSuspendCallback = null;
    protected TaskCompeletedCallback mResumeCallback = null;
    protected String mLockTag = null;

    public interface TaskCompeletedCallback {
        void compelete(String lock);
    }

    public Feature(Context context, TaskCompeletedCallback suspendcallback,
            TaskCompeletedCallback resumecallback) {
        // The canonical name is the tag reported on completion and also the name HiSuspend looks
        // for in its per-mode feature lists.
        mLockTag = getClass().getCanonicalName();
        mContext = context;
        mSuspendCallback = suspendcallback;
        mResumeCallback = resumecallback;
    }

    public abstract void suspendBegin();

    public abstract void resumeBegin();

    protected void suspendCompeleted() {
        if(mSuspendCallback != null){
            mSuspendCallback.compelete(mLockTag);
        }
    }

    protected void resumeCompeleted() {
        if(mResumeCallback != null){
            mResumeCallback.compelete(mLockTag);
        }
    }

}
