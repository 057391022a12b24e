/*
 * Stand-in for the TV framework's AudioInterfacePlatform, which the device image provides: it
 * keeps the media output device that was set.
 */
package com.selnelor.android.tv;

import android.content.Context;

public class AudioInterfacePlatform {
    public static volatile int sMediaOutDevice = 0;

    public static int getMediaOutDevice(Context context) {
        return sMediaOutDevice;
    }

    public static void setMediaOutDevice(int device, Context context) {
        sMediaOutDevice = device;
    }
}
