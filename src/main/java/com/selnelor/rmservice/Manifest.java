/*
 * Holds permission names; HiRMService requires RECEIVER_COMMON from senders to its IR mouse-mode
 * receiver.
 */
package com.selnelor.rmservice;

public final class Manifest {
    public static final class permission {
        public static final String FEATURE_CUSTOM="com.selnelor.rmservice.permission.FEATURE_CUSTOM";
        public static final String RECEIVER_COMMON="com.selnelor.rmservice.permission.RECEIVER_COMMON";
    }
    
}
