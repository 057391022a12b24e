/*
 * Compile-time stand-in for the vendor framework's UiModeManager, which adds
 * setUIModeNormalByforce to AOSP's class. It stays on javac's source path only and is never
 * compiled into the app: on a device the framework's own class answers, and under Robolectric
 * AOSP's class, which lacks the method.
 */
package android.app;

public class UiModeManager {
    public void setUIModeNormalByforce(boolean normal) {
    }
}
