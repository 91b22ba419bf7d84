/*
 * A bar with cancel and OK buttons used while a meeting is being edited. Both constructors go
 * through init, which inflates the layout, labels OK for the meeting in edition and passes each
 * click on to the on-screen display state context, which applies or cancels the edit.
 */
package com.lorrero.otc.gui.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.MeetingWallItem;

public class MeetingEditionButtonsBar extends LinearLayout {

    private final String LOG_TAG = getClass().getSimpleName();
    private TextView okButton;
    private TextView cancelButton;
    private View rootView;
    private final OnClickListener clickListener = null;
    /*----------------------------------------------------------------------------------*/
    public MeetingEditionButtonsBar(Context context) {
        super(context);

        init(context);
    }
    /*----------------------------------------------------------------------------------*/
    public MeetingEditionButtonsBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.meeting_edition_button_bar, this);
        if (!isInEditMode())
        {
            OLog.getLogger().verbose(LOG_TAG, "<lc> MeetingEditionButtonsBar constructor");
        }
        cancelButton = (TextView) rootView.findViewById(R.id.meetingEditionButtonCancel);
        okButton = (TextView) rootView.findViewById(R.id.meetingEditionButtonOk);

        // The OK label is chosen once at construction: schedule when the meeting item is not
        // valid, update when it is; with no meeting in edition the layout's own text stays.
        MeetingWallItem meetingInEdition = OtcApplication.getOnScreenDisplayStateContext().getMeetingInEdition();
        if (meetingInEdition!=null) {
            if(!meetingInEdition.getMeetingItem().isValid())
                okButton.setText(context.getString(R.string.schedule));
            else
                okButton.setText(context.getString(R.string.update));
        }

        // Neither button acts on the meeting itself; both only signal the display state context.
        cancelButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                OtcApplication.getOnScreenDisplayStateContext().cancelMeetingEdition();
            }
        });

        okButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                OtcApplication.getOnScreenDisplayStateContext().applyMeetingEdition();
            }
        });
    }
}
