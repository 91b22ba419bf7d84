/*
 * Stacks views vertically in one LinearLayout shown through a single OtcToast. The first addView
 * creates and shows the toast with that layout, and later adds only request a new layout.
 * removeView does nothing while no toast exists. Removing the last view cancels the toast and
 * clears the field, so the next addView builds a fresh one. getViews hands out the shared layout.
 */
package com.lorrero.otc.gui.utils;

import android.app.ActionBar;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class OtcToastStack {
    
    LinearLayout layout;
    Context context;
    OtcToast toast;
    
    public OtcToastStack(Context context) {
        this.context = context;
        
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ActionBar.LayoutParams layoutparams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutparams);
    }
    
    public void addView(final View v) {
        layout.addView(v);
        if (toast!=null){
            layout.requestLayout();
        } else {
            toast = new OtcToast(context);
            toast.setView(layout);
            toast.show();
        }
    }
    
    public void removeView(View v) {
        if (toast!=null) {
            layout.removeView(v);
            
            if (getSize()>0) {
                layout.requestLayout();
            } else {
                toast.cancel();
                toast = null;
            }
        }
    }
    
    public int getSize() {
        return layout.getChildCount();
    }

    public ViewGroup getViews() {
        return layout;
    }
}
