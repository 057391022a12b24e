/*
 * Base for monitor listeners; holds the context and an alive flag that HiSystemMonitor checks
 * before calling notifyMessage, which is a no-op here and overridden by subclasses.
 */
package com.selnelor.rmservice.system;

import android.content.Context;

public class BaseListener {

    protected Context mContext = null;
    protected boolean mAlive = true;

    public BaseListener(Context context) {
        mContext = context;
        mAlive = true;
    }

    public void notifyMessage(int what , String msg) {
    }

    public boolean isAlive() {
        return mAlive;
    }

    public void setAlive(boolean flag) {
        mAlive = flag;
    }
}
