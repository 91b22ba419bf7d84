/*
 * Adapts a list of RoutingProfile objects for a ListView, building on MultiSelectAdapter. getView
 * reuses or creates a RoutingProfileEntry row, fills it from the profile at that position, then
 * calls the inherited updateItemViewState. getCount, getItem and getAdapterItems all read the list
 * reference kept from the constructor.
 */
package com.lorrero.otc.gui.me_area;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter;
import com.lorrero.otc.infra.data_model.RoutingProfile;

import java.util.List;

public class RoutingProfileListAdapter extends MultiSelectAdapter
{
    private final Context context;
    private final LayoutInflater inflater;
    private List<RoutingProfile> profiles;

    public RoutingProfileListAdapter(Activity act, List<RoutingProfile> profiles, IMultiSelectListener listener)
    {
        super(act, listener);
        this.context = act;
        this.inflater = LayoutInflater.from(context);
        this.profiles = profiles;
    }

    /**
     * Takes no new list and only asks the ListView to redraw, so rows change only if the list
     * object given to the constructor has itself changed.
     */
    public void updateProfiles()
    {
        notifyDataSetChanged();
    }

    @Override
    protected List<?> getAdapterItems()
    {
        return profiles;
    }


    @Override
    public int getCount()
    {
        return profiles.size();

    }

    @Override
    public Object getItem(int position)
    {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are plain positions, so an id points at a different profile once the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView;
        // 1) Reusing a view if we have one
        if (convertView != null)
        {
            rowView = convertView;
        }
        else // 2) No recycled View, we have to create one.
        {
            // Recycled views are cast to RoutingProfileEntry below, so every row this adapter
            // hands out must be of that type.
            rowView = new RoutingProfileEntry(context,null);
        }

        // Fill the row with the profile at this position
        ((RoutingProfileEntry)rowView).update(profiles.get(position));
        updateItemViewState(rowView, position);
        return rowView;
    }

}
