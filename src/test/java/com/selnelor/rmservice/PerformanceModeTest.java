/*
 * Checks PerformanceMode naming. toString names only a single known value and prints anything
 * else, such as 5, in hex. dumpBitfield joins the named bits with " | ", appends any unnamed
 * remainder in hex, and returns "" for 0.
 */
package com.selnelor.rmservice;

import org.junit.Test;

import vendor.selnelor.hardware.hwsysmanager.V1_0.PerformanceMode;

import static org.junit.Assert.assertEquals;

public class PerformanceModeTest {

    @Test
    public void namesSingleAndCombinedFlags() {
        assertEquals("kModeGPUNormal", PerformanceMode.toString(8));
        assertEquals("0x5", PerformanceMode.toString(5));
        // 0x13 holds two named bits plus 0x10, which has no name and is printed last.
        assertEquals("kModeCPUPerformance | kModeCPUNormal | 0x10",
                PerformanceMode.dumpBitfield(0x13));
        assertEquals("kModeGPUPerformance", PerformanceMode.dumpBitfield(4));
        assertEquals("", PerformanceMode.dumpBitfield(0));
    }
}
