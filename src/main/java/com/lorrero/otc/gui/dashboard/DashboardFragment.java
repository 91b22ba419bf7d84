/*
 * Shows three horizontal lists of wall items, for voice messages, missed calls and meetings, each
 * backed by its own DashboardAdapter. The constructor fetches the three lists from WallMgr.
 * onViewCreated binds each list view to an adapter and a click handler that reads the tapped
 * Avatar's wall item and forwards it to the on-screen display state context. While the fragment is
 * resumed it is registered as a WallMgr observer, and each onWallUpdated fetches the three lists
 * again, hands them to the adapters and refreshes them.
 */
package com.lorrero.otc.gui.dashboard;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.Avatar;
import com.lorrero.otc.gui.utils.horzlistview.HorzListView;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.WallMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;

/**
 * The dashboard screen is composed of 3 horizontal wall-heads lists
 */
public class DashboardFragment extends Fragment implements WallMgr.WallMgrObserver {
	
	private View rootView;
	
	private 			final String LOG_TAG = getClass().getSimpleName();
	HorzListView voiceMessagesListView;
	DashboardAdapter voiceMessagesAdapter;
	ArrayList<Object> voiceMessages;

	HorzListView meetingsListView;
	DashboardAdapter meetingsAdapter;
	ArrayList<Object> meetingItems;

	HorzListView missedCallsListView;
	DashboardAdapter missedCallsAdapter;
	ArrayList<Object> missedCallItems;

	
	
	/** Required public constructor for Fragment class */
	public DashboardFragment() {
		OLog.getLogger().verbose(LOG_TAG, "<u> DashboardFragment constructor");
		
		// The lists are fetched when the fragment is created, so items are ready to bind as soon
		// as the view exists in onViewCreated.
		voiceMessages = (ArrayList) OtcApplication.getWallMgr().getDashboardVoiceMessages();
		meetingItems = (ArrayList) OtcApplication.getWallMgr().getDashboardMeetingItems();
		missedCallItems = (ArrayList) OtcApplication.getWallMgr().getDashboardMissedCallItems();

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView()");
    	
        rootView = inflater.inflate(R.layout.dashboard_fragment, container, false);
        
        return rootView;
    }
    
    /**
     * hides this fragment, but does not destroy it
     */
    public void hide() {
    	// INVISIBLE keeps the view in the layout and in memory; it only stops drawing it.
    	if (rootView != null)
    		rootView.setVisibility(View.INVISIBLE);
    }


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		 
		
		voiceMessagesListView = (HorzListView) view.findViewById(R.id.dashboardVm);
		missedCallsListView = (HorzListView) view.findViewById(R.id.dashboardMissedcalls);
		meetingsListView = (HorzListView) view.findViewById(R.id.dashboardFuture);
		
		final Activity currentActivity = getActivity();
		
		// The adapters and click handlers are set up only when the fragment is attached to an
		// activity, because each adapter needs it as the Context for creating Avatar views.
		if (currentActivity != null) {
			
			voiceMessagesAdapter = new DashboardAdapter(currentActivity, voiceMessages);
			voiceMessagesListView.setAdapter(voiceMessagesAdapter);

			missedCallsAdapter = new DashboardAdapter(currentActivity, missedCallItems);
			missedCallsListView.setAdapter(missedCallsAdapter);
			
			meetingsAdapter = new DashboardAdapter(currentActivity, meetingItems);
			meetingsListView.setAdapter(meetingsAdapter);
			
			
			voiceMessagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// The tapped view is cast to Avatar, which relies on the adapter having
					// created every row as an Avatar with its data model set.
					WallItem wallItem = ((Avatar) view).getDataModel().getWallItem();
					OtcApplication.getOnScreenDisplayStateContext().onVoiceMessagesSelected(wallItem);
				}
				
			});			
			missedCallsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					WallItem wallItem = ((Avatar) view).getDataModel().getWallItem();
					OtcApplication.getOnScreenDisplayStateContext().onMissedCallsSelected(wallItem);
					// Only missed calls are acknowledged in the history manager when selected;
					// voice messages and meetings are only forwarded.
					OtcApplication.getHistoryMgr().acknowledgeWallItem(wallItem);
					
				}
				
			});
			meetingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					WallItem wallItem = ((Avatar) view).getDataModel().getWallItem();
					OtcApplication.getOnScreenDisplayStateContext().onMeetingsSelected(wallItem);

				}
				
			});

		}
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	
	
	/* Wall Observer implementation */

	@Override
	public void onResume() {
		// Registering here and removing in onPause means wall updates arrive only while the
		// fragment is in the foreground, after onViewCreated has already created the adapters.
		OtcApplication.getWallMgr().addObserver(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		OtcApplication.getWallMgr().deleteObserver(this);
		super.onPause();
	}

	
	@Override
	public boolean equals(OtcObserver o) {
		// Two observers count as equal only when they are the same instance.
		return this == o;
	}

	@Override
	public void onWallErrorOccured(String errorMsg) {
		// empty
	}

	@Override
	public void onWallLoaded() {
		// empty
		
	}

	@Override
	public void onWallComplete() {
		// empty
	}

	@Override
	public void onWallUpdated(WallItem wallItem) {
		
		OLog.getLogger().verbose(LOG_TAG, "<u> onWallUpdated()");
		
		// All three lists are fetched again on every update, whatever the type of the changed
		// item.
		voiceMessages = (ArrayList) OtcApplication.getWallMgr().getDashboardVoiceMessages();
		meetingItems = (ArrayList) OtcApplication.getWallMgr().getDashboardMeetingItems();
		missedCallItems = (ArrayList) OtcApplication.getWallMgr().getDashboardMissedCallItems();
		
		// update() only swaps each adapter's list, so the notifyDataSetChanged() calls below are
		// needed for the rows to be redrawn.
		voiceMessagesAdapter.update(voiceMessages);
		missedCallsAdapter.update(missedCallItems);
		meetingsAdapter.update(meetingItems);
		
		voiceMessagesAdapter.notifyDataSetChanged();
		missedCallsAdapter.notifyDataSetChanged();
		meetingsAdapter.notifyDataSetChanged();
	}
}
