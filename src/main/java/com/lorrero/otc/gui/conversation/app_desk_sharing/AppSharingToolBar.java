package com.lorrero.otc.gui.conversation.app_desk_sharing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

/**
 *
 * This view displays the app sharing tool bar.
 *
 */
public class AppSharingToolBar extends LinearLayout {

    /**
     * Class name for logs.
     */
    private static final String TAG = AppSharingToolBar.class.getSimpleName();

    /**
     * Tool bar view.
     */
    private final View toolBarView;

    /**
     * Full screen button.
     */
    private final ImageView fullScreenButton;

    /**
     * Value of full screen toggle status.
     */
    private boolean fullScreenToggled = false;

    /**
     * AppSharingToolBar constructor.
     *
     * @param context application context
     * @param attrs attributes set
     */
    public AppSharingToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root attaches the layout's children to this LinearLayout, so
        // toolBarView is this view itself.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Get tool bar view
        this.toolBarView = inflater.inflate(R.layout.app_sharing_tool_bar, this);
        //Get full screen button
        this.fullScreenButton = (ImageView) toolBarView.findViewById(R.id.fullScreenButton);

        // Add handler for full screen button
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                OLog.getLogger().info(TAG, "<From GUI> click full screen for application/desktop sharing");

                // The presentation is toggled first. The local flag below only picks the icon, and
                // it starts in normal mode, so the first click shows the exit icon.
                OtcApplication.getOnScreenDisplayStateContext().onShowHideFullScreenPresentation();

                // The flag flips on every click of this button, so the icon stays in step only
                // with clicks made here.
                fullScreenToggled = !fullScreenToggled;
                if (fullScreenToggled) {
                    fullScreenButton.setImageResource(R.drawable.data_sharing_exit_fullscreen);
                } else {
                    fullScreenButton.setImageResource(R.drawable.data_sharing_fullscreen);
                }
            }
        });

    }

}
