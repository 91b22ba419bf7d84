package com.lorrero.otc.gui.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;

/**
 * Window holding the view of an OtcToastStack, over the main activity: at the top of the screen,
 * below the action bar. It takes touches, leaves the keys and the touches around it to the
 * activity, and stays until cancelled.
 */
public class OtcToast {

    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
    private WindowManager windowManager;
    private View view;

    public OtcToast(Context context) {
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = context.getResources().getDimensionPixelOffset(R.dimen.toast_y_offset);
        params.setTitle("Toast");
    }

    public void setView(View view) {
        this.view = view;
    }

    public void show() {
        windowManager = OtcApplication.getOnScreenDisplayStateContext().getActivity().getWindowManager();
        windowManager.addView(view, params);
    }

    public void cancel() {
        windowManager.removeView(view);
    }
}
