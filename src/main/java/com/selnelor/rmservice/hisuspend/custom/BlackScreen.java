/*
 * Keeps one full-screen black view that is attached to the window manager as an overlay window to
 * blank the screen, and detached again on request. The view is created on the first show() and
 * reused after that. Whether it is attached, read from getParent(), is the only state that show(),
 * hide() and isShowing() check, so a repeated show or hide does nothing.
 */
package com.selnelor.rmservice.hisuspend.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.selnelor.rmservice.LogHelper;

/**
 * BlackScreen creates a full-screen black overlay view.
 */
public class BlackScreen {
    private static final String TAG = "HiRMS_BlackScreen";
    /**
     * Context from the call that created the instance; it is used to build the view.
     */
    private Context mContext;
    private WindowManager mWindowManager;
    private View mContentView;
    private static volatile BlackScreen sInstance;

    public BlackScreen(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Double-checked lazy creation: volatile on sInstance makes the fully built instance visible
     * to other threads. The context argument matters only on the call that creates the instance,
     * and later calls ignore it.
     */
    public static BlackScreen getInstance(Context context) {
        if (sInstance == null) {
            synchronized (BlackScreen.class) {
                if (sInstance == null) {
                    sInstance = new BlackScreen(context);
                }
            }
        }
        return sInstance;
    }

     public void show() {
         LogHelper.info(TAG, "BlackScreen show!");

         // The view is created once and kept, so each show after a hide re-attaches the same view.
         if (mContentView == null) {
             mContentView = new View(mContext);
             mContentView.setBackgroundColor(Color.BLACK);
         }

         // Adding a view that is already attached makes WindowManager throw, so an attached view
         // is left alone.
         if (mContentView.getParent() == null) {
             // Covers the whole screen, laid out in screen coordinates and ignoring decorations,
             // as a display-overlay system window with an opaque black background.
             WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                 WindowManager.LayoutParams.MATCH_PARENT,
                 WindowManager.LayoutParams.MATCH_PARENT,
                 WindowManager.LayoutParams.TYPE_DISPLAY_OVERLAY,
                 WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                 | WindowManager.LayoutParams.FLAG_FULLSCREEN
                 | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                 PixelFormat.RGBA_8888);
             lp.gravity = Gravity.TOP | Gravity.RIGHT;
             lp.setTitle("BlackScreen");
             mWindowManager.addView(mContentView, lp);
         }
    }

    public void hide() {
        LogHelper.info(TAG, "BlackScreen hide!");

        // Only an attached view is removed, so hide on a view that was never shown does nothing.
        if (mContentView != null && mContentView.getParent() != null) {
            mWindowManager.removeView(mContentView);
        }
    }

    public boolean isShowing() {
        if (mContentView != null && mContentView.getParent() != null) {
            return true;
        }
        return false;
    }
}
