/*
 * Drives the action-bar wall filter: a spinner of filter categories plus a total-counter text
 * view, both taken from the activity's custom action bar view. init builds the
 * CustomSpinnerAdapter, restores the saved selection and registers as a wall manager observer.
 * Selections update the counter and pass a new state to the on-screen display state context. Wall
 * updates refresh both the counter and the adapter's per-row counts.
 */
package com.lorrero.otc.gui.actionbar;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.WallMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

public class WallFilter implements AdapterView.OnItemSelectedListener, WallMgr.WallMgrObserver {

    private static final boolean DEBUG = false;
    private static final String  TAG	= WallFilter.class.getSimpleName();

    /**
     * Positions in the spinner; these match the order in which CustomSpinnerAdapter adds its
     * labels.
     */
    public static class SpinnerState {
        public static final int ALL = 0;
        public static final int MEETING = 1;
        public static final int VOICEMAIL = 2;
        public static final int MISSED = 3;
        public static final int IM = 4;
    }

    private TextView totalCounterView;
    private Spinner spinner;
    private CustomSpinnerAdapter adapter;

    /**
     * Survives across init calls, so a rebuilt action bar reopens on the same filter.
     */
    private int spinnerState = SpinnerState.ALL;

    public WallFilter() {
    }
    /*----------------------------------------------------------------------------------*/
    public void init(Activity activity) {
        OLog.getLogger().verbose(TAG, "<lc> initActionBarFilters() "+" spinnerState="+spinnerState);

        // If the action bar or its custom view cannot be read, the error is logged and init
        // returns before creating the adapter or registering as an observer.
        try{
            View myCustomView;
            myCustomView = activity.getActionBar().getCustomView();
            totalCounterView = (TextView) myCustomView.findViewById(R.id.abTotalCounter);
            spinner = (Spinner) myCustomView.findViewById(R.id.abSpinner);
        } catch(Exception e){
            OLog.getLogger().error(TAG, "initActionBarFilters() error : " + e.toString());
            return;
        }

        adapter = new CustomSpinnerAdapter(activity, this);
        spinner.setAdapter(adapter);
        // The selection is restored before the listener is attached.
        spinner.setSelection(spinnerState);
        spinner.setOnItemSelectedListener(this);

        OtcApplication.getWallMgr().addObserver(this);
    }

    /*----------------------------------------------------------------------------------*/
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        OLog.getLogger().verbose(TAG, "spinner onItemSelected(" + position + ")");
        updateTotalCounter(position);
        // The counter is always refreshed, but the context is told only of a real change. Because
        // setSpinnerState stores the state before calling setSelection, the callback that
        // selection triggers finds equal values and does not echo the state back.
        if(spinnerState != position) {
            OtcApplication.getOnScreenDisplayStateContext().setSpinnerState(position);
            spinnerState = position;
        }
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    /*----------------------------------------------------------------------------------*/
    public void setSpinnerState(int state) {
        // Stored even before init so that init selects it; the spinner is moved only once it
        // exists.
        spinnerState = state;
        OLog.getLogger().verbose(TAG, "setSpinnerState("+state+")");
        if (spinner != null) {
            spinner.setSelection(spinnerState);
        }
    }


    public int getSpinnerState() {
        return spinnerState;
    }

    /*----------------------------------------------------------------------------------*/
    @Override
    public void onWallUpdated(WallItem wallItem)
    {
        // Uses the spinner's current position, so the counter matches the visible filter; the
        // adapter's row counts are refreshed separately.
        updateTotalCounter(spinner.getSelectedItemPosition());
        adapter.updateCounters();
    }
    /*----------------------------------------------------------------------------------*/
    private void updateTotalCounter(int position) {
        // The count shown depends on the filter: meetings show blank when zero, and All sums the
        // four counts, for example 2 missed, 1 voicemail, 3 IMs and 0 meetings give 6.
        switch (position) {
            case SpinnerState.MEETING:
                if(OtcApplication.getWallMgr().getNumberMeetings()!=0)
                    totalCounterView.setText(""+OtcApplication.getWallMgr().getNumberMeetings());
                else
                    totalCounterView.setText("");
                break;
            case SpinnerState.VOICEMAIL:
                totalCounterView.setText(""+OtcApplication.getWallMgr().getNumberNewVoiceMessages());
                break;
            case SpinnerState.MISSED:
                totalCounterView.setText(""+OtcApplication.getWallMgr().getNumberMissedCalls());
                break;
            case SpinnerState.IM:
                totalCounterView.setText(""+OtcApplication.getWallMgr().getNumberIMs());
                break;
            case SpinnerState.ALL:
            default:
                int count=OtcApplication.getWallMgr().getNumberMissedCalls() + OtcApplication.getWallMgr().getNumberNewVoiceMessages() + OtcApplication.getWallMgr().getNumberIMs() + OtcApplication.getWallMgr().getNumberMeetings();
                totalCounterView.setText(""+count);
                break;
        }
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onWallLoaded()
    {
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onWallErrorOccured(String error)
    {
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onWallComplete()
    {
    }
    //------------------------------------------------------------------------------
    @Override
    public boolean equals(OtcObserver other) {
        // Equality with another observer is plain identity.
        return this == other;
    }

}
