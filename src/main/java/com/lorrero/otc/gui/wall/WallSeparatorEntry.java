/*
 * Row view for a ListSeparator in the wall list. It inflates its layout into itself and, on each
 * updateHolder call, sets the separator's text and colours the row by its date group.
 */
package com.lorrero.otc.gui.wall;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.contextual_action_bar.MsRelativeLayout;
import com.lorrero.otc.utils.DateGroup;
import com.lorrero.otc.utils.ListSeparator;

public class WallSeparatorEntry extends MsRelativeLayout {

	private final View view;
	private final TextView titleView;

    public WallSeparatorEntry(Context context) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this layout itself, so view is this entry and
        // its first child is the top view of the inflated layout.
        view = layoutInflater.inflate(R.layout.wall_separator_entry, this, true);
        titleView = (TextView) findViewById(R.id.tv_list_separator);
    }
    
    public void updateHolder(ListSeparator list_separator) {
        titleView.setText(list_separator.toString());
        
        TextView titleView = (TextView) ((RelativeLayout) view).getChildAt(0).findViewById(R.id.tv_list_separator);
        // Every branch sets the background, text colour and typeface, because a recycled row would
        // otherwise keep the style of the separator it showed last. FUTURE, CONVERSATION and PAST
        // get a coloured background with bold white text; any other group gets a drawable
        // background with normal grey text. A null date group throws here.
        if (list_separator.getDateGroup().equals(DateGroup.FUTURE)) {
    		((RelativeLayout) view).getChildAt(0).setBackgroundColor(OtcApplication.getInstance().getResources().getColor(R.color.Black));
    		titleView.setTextColor(OtcApplication.getInstance().getResources().getColor(R.color.White));
    		titleView.setTypeface(null,Typeface.BOLD);
        } else if (list_separator.getDateGroup().equals(DateGroup.CONVERSATION)) {
    		((RelativeLayout) view).getChildAt(0).setBackgroundColor(OtcApplication.getInstance().getResources().getColor(R.color.wall_Purple));
    		titleView.setTextColor(OtcApplication.getInstance().getResources().getColor(R.color.White));
    		titleView.setTypeface(null,Typeface.BOLD);
    	} else if (list_separator.getDateGroup().equals(DateGroup.PAST)) {
    		((RelativeLayout) view).getChildAt(0).setBackgroundColor(OtcApplication.getInstance().getResources().getColor(R.color.wall_Grey));
    		titleView.setTextColor(OtcApplication.getInstance().getResources().getColor(R.color.White));
    		titleView.setTypeface(null,Typeface.BOLD);
    	} else {
    		((RelativeLayout) view).getChildAt(0).setBackgroundResource(R.drawable.log_cell_my_profile_1px);
    		titleView.setTextColor(OtcApplication.getInstance().getResources().getColor(R.color.wall_Grey));
    		titleView.setTypeface(null, Typeface.NORMAL);
    	}
    }
    
    public View getView() {
    	return view;
    }
}
