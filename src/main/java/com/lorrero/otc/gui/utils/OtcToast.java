package com.lorrero.otc.gui.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.lorrero.otc.R;

/**
 * Toast holding the view of an OtcToastStack: long duration, at the top of the screen, below the
 * action bar.
 */
public class OtcToast extends Toast {

    public OtcToast(Context context) {
        super(context);
        setDuration(Toast.LENGTH_LONG);
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, context.getResources().getDimensionPixelOffset(R.dimen.toast_y_offset));
    }
}
