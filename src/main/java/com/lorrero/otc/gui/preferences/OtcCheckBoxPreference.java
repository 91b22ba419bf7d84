/*
 * A check box preference whose title and summary text wrap over several lines instead of being cut
 * to one; after the normal binding it walks the bound view tree and changes every text view it
 * finds.
 */
package com.lorrero.otc.gui.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class OtcCheckBoxPreference extends CheckBoxPreference {

    public OtcCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Must follow super.onBindView, which binds the title and summary into the views this walk
        // changes.
        wrapTextViews(view);
    }

    // Lets every text view of the preference span several lines
    protected void wrapTextViews(View view) {
        // Recursion goes depth-first through nested groups; views that are neither groups nor text
        // views are left as they are.
        if (view instanceof ViewGroup) {
            ViewGroup groupView = (ViewGroup)view;
            for (int i = 0; i < groupView.getChildCount(); i++) {
                wrapTextViews(groupView.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView)view;
            textView.setSingleLine(false);
            textView.setEllipsize(null); // Setting null here will wrap text, but not ellipsize.
        }
    }

}
