/*
 * Shows a conference wall item as a list made up of a history header, a history entry, a
 * participants header and one row per contact. The wall item can be handed to update() before the
 * view exists; it is kept and shown once onCreateView has created the adapter, because
 * onViewCreated calls update() again with the stored item. The fragment fills its detailItems list
 * and hands that same list to the adapter. The host activity must implement IDetailsListener, and
 * a multi-select listener may be set before the view is created.
 */
package com.lorrero.otc.gui.details.conference;

import android.app.Activity;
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
import com.lorrero.otc.gui.details.IDetailsListener;
import com.lorrero.otc.gui.details.contacts.data_model.HistoryDetailsEntryDataModel;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Details fragment for conference
 */
public class DetailsConferenceFragment extends Fragment implements IMultiSelectContainer{
	
	private 			final String LOG_TAG = getClass().getSimpleName();
    private IDetailsListener detailsListener;

    private DetailsConferenceMultiSelectAdapter multiSelectAdapter;
	private ListView participantsList;
	private WallItem wallItem;
	private View rootView;
	
	/**
	 * The adapter is given this same list instance, so clearing and refilling it in
	 * populateDetailItems changes what the adapter holds directly.
	 */
	private final List<Object> detailItems = new ArrayList<Object>();
	
	IMultiSelectListener multiSelectListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView()");
		
		rootView = inflater.inflate(R.layout.participants_fragment, container, false);
		
		
		participantsList = (ListView) rootView.findViewById(R.id.participants_list);
		
		Activity activity = getActivity();
		
		if (activity != null) {
			// setMsListener has effect on the adapter only if called before this point; afterwards
			// the adapter is already built with the earlier listener.
			if(multiSelectListener == null) {
				OLog.getLogger().warn(LOG_TAG, "msListener is null; using OnScreenDisplayStateContext as default listener");
				multiSelectListener = OtcApplication.getOnScreenDisplayStateContext();
			}
			
			multiSelectAdapter = new DetailsConferenceMultiSelectAdapter(activity, detailItems, multiSelectListener);
			participantsList.setAdapter(multiSelectAdapter);
			// The adapter handles both long clicks and normal item clicks on the participants
			// list.
			multiSelectAdapter.setLongClickListener(participantsList);
			participantsList.setOnItemClickListener(multiSelectAdapter);
		}
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG, "<lc> onViewCreated()");
		
		// Replays the item stored by an earlier update() call, now that the adapter exists; if
		// none was stored, nothing happens.
		update(wallItem);
	}

	public void hide() {
		if (rootView != null)
    		rootView.setVisibility(View.INVISIBLE);
	}

    public void update(WallItem wallItem) {
    	
    	// Don't try to update the fragment if we don't have valid wall item
    	// Or if the MultiSelectAdapter hasn't been created yet.  This can happen
    	// if the fragment was just instantiated for the first time and onCreateView
    	// hasn't been called yet
    	if (wallItem != null) {
    		// The item is kept even while the adapter is missing, so that the onViewCreated call
    		// can show it later.
    		this.wallItem = wallItem;
    	
	    	if (multiSelectAdapter != null && getActivity() != null) {
				populateDetailItems();
	    		multiSelectAdapter.updateDetails(detailItems);
	    	}
    	}
    	
    }
	
    /**
     * Rebuilds the list in a fixed order: history header string, history model, participants
     * header string, then each non-null contact. For example, contacts [A, null, B] give five
     * entries: header, history, header, A, B.
     */
    private void populateDetailItems() {
    	
    	detailItems.clear();
    	
    	if (wallItem != null) {
    	
	    	detailItems.add(getString(R.string.conference_history));
			HistoryDetailsEntryDataModel historyDetailsEntryDataModel = 
					new HistoryDetailsEntryDataModel(wallItem);
			detailItems.add(historyDetailsEntryDataModel);

			detailItems.add(getString(R.string.details_meeting_participants));
			
			List<Contact> conferenceContacts = wallItem.getContacts();
			
			// Null contacts are skipped so that every Contact row the adapter binds is non-null.
			for ( Contact contact : conferenceContacts) {
				if (contact != null)
    				detailItems.add(contact);
			}
    	}
	}
    
	@Override
    public void onAttach(Activity activity) {
            super.onAttach(activity);
            OLog.getLogger().verbose(LOG_TAG, "<lc> onAttach()");
            
            
            try {
                    detailsListener = (IDetailsListener) activity;
                   
            } catch (ClassCastException e) {
                    // Fails at attach time with a clearer message naming the activity, instead of
                    // a bare cast failure.
                    throw new ClassCastException(activity.toString()
                                    + " must implement IDetailsListener");
            }
            
    }

    @Override
    public void setMsListener(IMultiSelectListener msListener) {
    	multiSelectListener = msListener;
    }
    
    @Override
	public void onPause(){
		
		if(multiSelectAdapter != null) {
			// Lets the adapter clear its multi-select state when the fragment leaves the
			// foreground.
			multiSelectAdapter.reset();
		}
		
		super.onPause();
	}
}
