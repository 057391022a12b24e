package com.selnelor.rmservice.hisuspend.custom;

/**
 * State of one connection kind during suspend: the enable flag marks "turn back on at resume",
 * the lock flag "shutdown still in progress". Read and written from several threads.
 */
public class ConnectivityMode {
    private volatile boolean mLockFlag = false;
    private volatile boolean mEnableFlag = false;

    public boolean getLockFlag() {
        return mLockFlag;
    }

    public void setLockFlag(boolean lock) {
        mLockFlag = lock;
    }

    public boolean getEnableFlag() {
        return mEnableFlag;
    }

    public void setEnableFlag(boolean enable) {
        mEnableFlag = enable;
    }
}
