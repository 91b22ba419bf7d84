/*
 * Supplies the wall filter spinner with its labels and counters. The collapsed view shows the
 * selected label, and the drop-down rows show each label with a count read from the wall manager.
 * WallFilter owns this adapter, refreshes its counts through updateCounters, and exposes the
 * selected position used to capitalise one row.
 */
package com.lorrero.otc.gui.actionbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{

    /*----------------------------------------------------------------------------------*/
    public CustomSpinnerAdapter(Activity context, WallFilter wallFilter)
    {
        // Counters are read before the lists are built; field initialisers have already run, so
        // only the wall manager needs to be ready.
        updateCounters();

        // The order matches WallFilter.SpinnerState (0 All, 1 Meeting, 2 voicemail, 3 Missed, 4
        // IM), so positions equal filter states as long as no label is removed.
        filterItems = new ArrayList<>();
        filterItems.add(context.getString(R.string.All_filter));
        filterItems.add(context.getString(R.string.Meeting_filter));
        filterItems.add(context.getString(R.string.VM_filter));
        filterItems.add(context.getString(R.string.Missed_filter));
        filterItems.add(context.getString(R.string.IM_filter));

        this.context = context;
        this.wallFilter = wallFilter;
        // A separate copy, so removeExtraValue can rebuild from the full list each time.
        visibleItems = new ArrayList<>(filterItems);

        regularTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_regular));
        boldTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_bold));
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The collapsed spinner uses the "selected" layout; a recycled convertView is reused as
        // is.
        if (convertView == null) convertView = LayoutInflater.from(context).inflate(R.layout.custom_spinner_item_selected, null);
        TextView textView = (TextView) convertView.findViewById(R.id.wallFilterTitle);
        textView.setText(visibleItems.get(position));
        textView.setTypeface(regularTypeface);
        return convertView;
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = LayoutInflater.from(context).inflate(R.layout.custom_spinner_item, null);

        TextView item = (TextView) convertView.findViewById(R.id.wallFilterItem);
        TextView count = (TextView) convertView.findViewById(R.id.wallFilterCount);

        item.setTypeface(regularTypeface);
        item.setText(visibleItems.get(position));
        item.setTypeface(regularTypeface);
        // The row whose position equals the filter's current state is shown in capitals.
        item.setAllCaps(wallFilter.getSpinnerState() == position);
        // Rows are matched by label text rather than by position, so counts follow their labels
        // after one is removed. Meeting shows blank at zero while the others show 0. The All row
        // shows the sum: for example 2 missed, 1 voicemail, 0 meetings and 3 IMs give 6.
        if (visibleItems.get(position).equals(context.getString(R.string.Missed_filter))) {
            count.setText(""+ missedCallsCount);
        } else if (visibleItems.get(position).equals(context.getString(R.string.VM_filter))) {
            count.setText("" + voicemailCount);
        } else if (visibleItems.get(position).equals(context.getString(R.string.Meeting_filter))) {
            if(meetingCount!=0)
                count.setText("" + meetingCount);
            else
                count.setText("");
        } else if (visibleItems.get(position).equals(context.getString(R.string.IM_filter)))
            count.setText("" + imCount);
        else
            count.setText("" + (missedCallsCount+voicemailCount+meetingCount+imCount));

        return convertView;
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public int getCount()
    {
        return visibleItems.size();
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public Object getItem(int position)
    {
        return visibleItems.get(position);
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    /*----------------------------------------------------------------------------------*/
    public void removeExtraValue(String button) {
        // Each call starts again from the full list, so only the latest removed label is missing;
        // a label not in the list leaves all five.
        visibleItems = new ArrayList<>(filterItems);
        visibleItems.remove(button);
        notifyDataSetChanged();
    }
    /*----------------------------------------------------------------------------------*/
    public void updateCounters() {
        // Only stores the counts; rows show them the next time they are drawn.
        missedCallsCount = OtcApplication.getWallMgr().getNumberMissedCalls();
        voicemailCount = OtcApplication.getWallMgr().getNumberNewVoiceMessages();
        meetingCount = OtcApplication.getWallMgr().getNumberMeetings();
        imCount = OtcApplication.getWallMgr().getNumberIMs();
    }
    /*----------------------------------------------------------------------------------*/

    private final Context context;
    private final WallFilter wallFilter;
    private ArrayList<String> visibleItems;
    private final ArrayList<String> filterItems;
    private int missedCallsCount = 0;
    private int voicemailCount = 0;
    private int imCount = 0;
    private int meetingCount = 0;
    private final Typeface regularTypeface, boldTypeface;
}
