/*
 * A header row that inflates its layout into itself on a cell background and shows one title
 * string, replaced by each update call.
 */
package com.lorrero.otc.gui.wall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.gui.contextual_action_bar.MsRelativeLayout;

public class ListHeaderElement extends MsRelativeLayout {

	private final TextView titleView;

    public ListHeaderElement(Context context, AttributeSet attributes) {
        super(context, attributes);
        setBackgroundResource(R.drawable.selector_ms_cell_left_background);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Attaching the inflated layout to this view is what lets the following findViewById reach
        // the title.
        layoutInflater.inflate(R.layout.list_header_element, this, true);
        titleView = (TextView) findViewById(R.id.list_header_element_title);
    }
    
    public void update(String title) {
    	titleView.setText(title);
    }
}
