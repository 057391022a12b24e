/*
 * Holds a bit set of memory-reclaim actions plus a message string that policy steps read and
 * rewrite. The bits fall into three groups of three, each with its own mask: drop cache in bits
 * 0-2, kernel reclaim in bits 3-5 and process killing in bits 6-8.
 */
package com.selnelor.rmservice.ram.policy;

public class Policy {

    public static final int FLAG_NONE = 0;
    // Drop Cache
    public static final int FLAG_DROP_CACHE_1   = 1 << 0;
    public static final int FLAG_DROP_CACHE_2   = 1 << 1;
    public static final int FLAG_DROP_CACHE_ALL = 1 << 2;
    public static final int FLAG_DROP_CACHE_MASK = FLAG_DROP_CACHE_1 | FLAG_DROP_CACHE_2 | FLAG_DROP_CACHE_ALL;

    // Kernel Reclaim
    public static final int FLAG_KERNEL_RECLAIM_1   = 1 << 3;
    public static final int FLAG_KERNEL_RECLAIM_2   = 1 << 4;
    public static final int FLAG_KERNEL_RECLAIM_ALL = 1 << 5;
    public static final int FLAG_KERNEL_RECLAIM_MASK = FLAG_KERNEL_RECLAIM_1 | FLAG_KERNEL_RECLAIM_2 | FLAG_KERNEL_RECLAIM_ALL;

    // Kill Process
    public static final int FLAG_KILL_PROCESS_CACHE = 1 << 6;
    public static final int FLAG_KILL_PROCESS_BG    = 1 << 7;
    public static final int FLAG_KILL_PROCESS_ALL   = 1 << 8;
    public static final int FLAG_KILL_PROCESS_MASK = FLAG_KILL_PROCESS_CACHE | FLAG_KILL_PROCESS_BG | FLAG_KILL_PROCESS_ALL;

    public int flag = 0;
    public String msg = "";

    public Policy() {
        this(FLAG_NONE, "");
    }

    public Policy(int flag, String msg) {
        this.flag = flag;
        this.msg = msg;
    }

    /**
     * Overwrites the whole flag rather than OR-ing into it, so callers that want to keep bits must
     * combine them first.
     */
    public void updateFlag(int flag) {
        this.flag = flag;
    }
}
