/*
 * Policy step that replaces the whole flag with cache-process killing only, discarding any earlier
 * bits.
 */
package com.selnelor.rmservice.ram.policy;

public class BasePolicy implements IPolicy {
    private static final String TAG = "HiRMS_RamManager";

    @Override
    public void updateFlag(Policy policy) {
        if (policy != null) {
            policy.updateFlag(Policy.FLAG_KILL_PROCESS_CACHE);
        }
    }
}
