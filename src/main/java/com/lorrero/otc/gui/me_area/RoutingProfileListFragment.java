/*
 * Shows the routing profiles held by RoutingMgr in a multi-select list under a header, and keeps
 * that list current while the fragment is visible. onCreate fetches the manager, and onCreateView
 * builds the adapter over the manager's profile list. onResume and onPause register and remove
 * this fragment as a RoutingMgr observer, so the routing callbacks redraw the rows only between
 * those two calls. A profile to highlight can be passed in before the view exists: it is kept in
 * highlightedProfile and applied in onViewCreated.
 */
package com.lorrero.otc.gui.me_area;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectContainer;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.wall.ListHeaderElement;
import com.lorrero.otc.infra.data_model.RoutingError;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.RoutingState;
import com.lorrero.otc.infra.manager.RoutingMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

public class RoutingProfileListFragment extends Fragment implements IMultiSelectContainer, RoutingMgr.RoutingMgrObserver
{
    private final String TAG = getClass().getSimpleName();
    private ListHeaderElement headerElement;
    private ListView listView;
    private RoutingProfileListAdapter adapter = null;
    private View rootView;
    /**
     * Last profile passed to highlightProfile, reapplied in onViewCreated when the view is
     * rebuilt; highlights set by onRoutingStateUpdate don't change it.
     */
    private RoutingProfile highlightedProfile = null;
    private RoutingMgr routingMgr;
    private IMultiSelectListener msListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        OLog.getLogger().verbose(TAG, "onCreate()");
        routingMgr = OtcApplication.getRoutingMgr();
        super.onCreate(savedInstanceState);
    }

    public void hide()
    {
        if (rootView != null)
        {
            // INVISIBLE keeps the space the view occupied in the layout; before onCreateView this
            // does nothing because rootView is still null.
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        OLog.getLogger().verbose(TAG, "onCreateView()");
        rootView = inflater.inflate(R.layout.routing_profile_list_fragment, container, false);
        headerElement = (ListHeaderElement) rootView.findViewById(R.id.routing_profile_list_header);
        headerElement.update(String.format(getResources().getString(R.string.profiles)));
        headerElement.setBackgroundResource(R.drawable.selector_ms_cell_right_background);
        listView = (ListView) rootView.findViewById(R.id.routing_profile_list);

        // In case IMultiSelectContainer.setMsListener has not been called before, we do it here (use OnScreenDisplayStateContext as the default listener)
        if (msListener == null)
        {
            OLog.getLogger().warn(TAG, "msListener is null; using OnScreenDisplayStateContext as default listener");
            msListener = OtcApplication.getOnScreenDisplayStateContext();
        }

        // The adapter is created with whatever msListener holds at this point, so setMsListener
        // only takes effect if it is called before onCreateView.
        adapter = new RoutingProfileListAdapter(getActivity(), routingMgr.getRoutingProfiles(), msListener);
        listView.setAdapter(adapter);
        // The adapter itself answers long clicks and item clicks on this list, so selection
        // handling sits in MultiSelectAdapter rather than in the fragment.
        adapter.setLongClickListener(listView);
        listView.setOnItemClickListener(adapter); // setting the instance of the adapter that will respond to the onItemClick event
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Add highlighted item if any
        if (highlightedProfile != null)
        {
            // Highlight
            adapter.highlightItem(highlightedProfile);
        }
    }

    @Override
    public boolean equals(OtcObserver theObserver)
    {
        // Identity comparison: only this exact instance counts as equal when observers are
        // matched.
        return   (   this == theObserver);
    }

    @Override
    public void onResume()
    {
        if (routingMgr != null)
        {
            // The null check skips registration when OtcApplication returned no manager; onPause
            // removes the observer again.
            routingMgr.addObserver(this);
        }
        super.onResume();
    }

    @Override
    public void onPause()
    {
        if (routingMgr != null)
        {
            routingMgr.deleteObserver(this);
        }
        super.onPause();
    }

    public void highlightProfile(RoutingProfile contact)
    {
        this.highlightedProfile = contact;
        // Before onCreateView the adapter is null, so the profile is only stored here and
        // highlighted later in onViewCreated.
        if (adapter != null)
        {
            adapter.highlightItem(contact);
        }
    }

    @Override
    public void setMsListener(IMultiSelectListener listener)
    {
        msListener = listener;
    }

    @Override
    public void onRoutingStateUpdate(RoutingState state)
    {
        if (adapter != null)
        {
            adapter.updateProfiles();
            // A state change can switch the active profile, so besides redrawing, the current
            // profile is fetched from RoutingMgr again and highlighted.
            adapter.highlightItem(OtcApplication.getRoutingMgr().getCurrentProfile());
        }
    }

    @Override
    public void onRoutingProfileUpdate(RoutingProfile profile)
    {
        if (adapter != null)
        {
            // Only redraws; the current highlight is left as it is.
            adapter.updateProfiles();
        }
    }

    /**
     * Success messages change nothing in the list.
     */
    @Override
    public void onRoutingSuccess(String msg)
    {
    }

    @Override
    public void onRoutingProfileError(RoutingError error)
    {
        if (adapter != null)
        {
            // An error also redraws the rows, without highlighting again.
            adapter.updateProfiles();
        }
    }

}
