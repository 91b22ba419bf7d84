/*
 * Adapter over a fixed int array that shows one PopupListItemView per value and marks at most one
 * row as selected.
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class PopupListAdapter extends BaseAdapter {
    
    private final int[] values;
    
    private final Context context;

    /**
     * -1 means no row is selected; a negative value never marks a row.
     */
    private int selectedPosition = -1;
    
    public PopupListAdapter(int[] resources, Context context) {
        this.values = resources;
        this.context = context;
    }
    
    @Override
    public int getCount() {
        return this.values.length;
    }

    @Override
    public Object getItem(int position) {
        return this.values[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (null == itemView) {
            itemView = new PopupListItemView(this.context);
        }
        
        final PopupListItemView itemViewCast = (PopupListItemView) itemView;
        itemViewCast.update(this.values[position]);
        // The selection is set again on every bind so that reused views do not keep an old state.
        itemView.setSelected(this.selectedPosition >= 0 && position == this.selectedPosition);
        
        return itemView;
    }
    
    /**
     * Only stores the position; rows change when the list redraws them, for example after
     * notifyDataSetChanged.
     */
    public void setSelected(int position) {
        this.selectedPosition = position;
    }
}
