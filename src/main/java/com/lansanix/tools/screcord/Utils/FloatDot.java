/*
 * Wraps one view as a non-focusable, translucent overlay window placed from its top-left corner.
 * Size and position are only written into the layout params, so they take effect at the next
 * show(), not while the dot is already on screen. show() and dismiss() check the showing flag, so
 * repeated calls do nothing. A tap dismisses the dot before the listener runs, so the listener
 * already sees isShowing() as false.
 */
package com.lansanix.tools.screcord.Utils;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * A small overlay window above other apps that holds one view. A tap on it removes the dot and
 * then calls the listener.
 */
public class FloatDot {
    private final WindowManager windowManager;
    private final View view;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private FloatDotOnClickListener listener;
    /**
     * Tracks whether the view is currently added to the window manager, so the view is never added
     * twice or removed when it is absent.
     */
    private boolean showing;

    public interface FloatDotOnClickListener {
        void onClick();
    }

    public FloatDot(WindowManager windowManager, View view) {
        this.windowManager = windowManager;
        this.view = view;
        // API 26 and later require TYPE_APPLICATION_OVERLAY for windows over other apps; older
        // releases use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so keys and the keyboard stay with the app underneath, while taps on the
        // dot itself still reach it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.START;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    public void setWidthAndHeight(int width, int height) {
        params.width = width;
        params.height = height;
    }

    /** Top-left corner of the dot; the window manager keeps it on the screen. */
    public void setPosition(int x, int y) {
        params.x = x;
        params.y = y;
    }

    public void setOnClickListener(FloatDotOnClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (!showing) {
            windowManager.addView(view, params);
            showing = true;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        if (showing) {
            windowManager.removeView(view);
            showing = false;
        }
    }
}
