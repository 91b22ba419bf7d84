/*
 * A one-button bar that asks the on-screen display state context to copy the IM conversation to
 * the clipboard. Both constructors go through init, which inflates the layout into this view and
 * wires the button, so the copy itself is handled outside this class.
 */
package com.lorrero.otc.gui.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

public class CopyIMClipboardTopButtonBar extends LinearLayout {
    private final String LOG_TAG = getClass().getSimpleName();

    /*----------------------------------------------------------------------------------*/
    public CopyIMClipboardTopButtonBar(Context context) {
        super(context);

        init(context);
    }
    /*----------------------------------------------------------------------------------*/
    public CopyIMClipboardTopButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /*----------------------------------------------------------------------------------*/
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root places the layout's views directly under the bar.
        View rootView = inflater.inflate(R.layout.copy_im_clipboard_top_button_bar, this);
        if (!isInEditMode())
        {
            OLog.getLogger().verbose(LOG_TAG, "<lc> CopyIMClipboardTopButtonBar constructor");
        }

        // The layout must contain btnCopyImClipboard; the cast and listener set-up assume that it
        // does.
        ImageView btn = (ImageView) rootView.findViewById(R.id.btnCopyImClipboard);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OLog.getLogger().info(LOG_TAG, "<From GUI> click copy IM conversation into clipboard button");
                OtcApplication.getOnScreenDisplayStateContext().onCopyIMToClipboard();
            }
        });
    }
}
