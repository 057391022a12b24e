/*
 * Defines four single-bit CPU and GPU performance-mode flags and turns mode values into readable
 * names. toString names a value only when it equals one flag exactly, while dumpBitfield names
 * every flag set within a combined value.
 */
package vendor.selnelor.hardware.hwsysmanager.V1_0;

import java.util.ArrayList;

public final class PerformanceMode {
    public static final int kModeCPUPerformance = 1 << 0;
    public static final int kModeCPUNormal = 1 << 1;
    public static final int kModeGPUPerformance = 1 << 2;
    public static final int kModeGPUNormal = 1 << 3;

    /**
     * A combined value such as 5 (CPU performance plus GPU performance) matches no single flag, so
     * it prints as "0x5".
     */
    public static final String toString(int o) {
        if (o == kModeCPUPerformance) {
            return "kModeCPUPerformance";
        }
        if (o == kModeCPUNormal) {
            return "kModeCPUNormal";
        }
        if (o == kModeGPUPerformance) {
            return "kModeGPUPerformance";
        }
        if (o == kModeGPUNormal) {
            return "kModeGPUNormal";
        }
        return "0x" + Integer.toHexString(o);
    }

    /**
     * For 0x13, bits 0 and 1 are named and flipped becomes 3, giving "kModeCPUPerformance |
     * kModeCPUNormal | 0x10"; an input of 0 yields an empty string.
     */
    public static final String dumpBitfield(int o) {
        ArrayList<String> list = new ArrayList<>();
        int flipped = 0;
        if ((o & PerformanceMode.kModeCPUPerformance) == PerformanceMode.kModeCPUPerformance) { list.add("kModeCPUPerformance"); flipped |= PerformanceMode.kModeCPUPerformance;
        }
        if ((o & PerformanceMode.kModeCPUNormal) == PerformanceMode.kModeCPUNormal) { list.add("kModeCPUNormal"); flipped |= PerformanceMode.kModeCPUNormal;
        }
        if ((o & PerformanceMode.kModeGPUPerformance) == PerformanceMode.kModeGPUPerformance) { list.add("kModeGPUPerformance"); flipped |= PerformanceMode.kModeGPUPerformance;
        }
        if ((o & PerformanceMode.kModeGPUNormal) == PerformanceMode.kModeGPUNormal) { list.add("kModeGPUNormal"); flipped |= PerformanceMode.kModeGPUNormal;
        }
        // Masking with ~flipped leaves only bits outside the four known flags.
        if (o != flipped) {
            list.add("0x" + Integer.toHexString(o & (~flipped)));
        }
        return String.join(" | ", list);
    }
}
