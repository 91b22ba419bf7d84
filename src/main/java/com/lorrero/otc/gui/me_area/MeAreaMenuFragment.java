/*
 * Builds the "me" menu: optional entries first, for routing profile, manager assistant and
 * supervision, each shown only when its condition holds, then four fixed entries. It also fills
 * the MeArea header. Clicks are dispatched by comparing a row's text with string resources.
 * selectMenuEntry takes a string resource id, stores it, and checks the matching row, counting
 * offsets from the number of optional entries. It may be called before the list exists and is
 * replayed in onViewCreated.
 */
package com.lorrero.otc.gui.me_area;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.manager.ManagerAssistantMgr;

import java.util.ArrayList;
import java.util.List;

public class MeAreaMenuFragment extends Fragment implements AdapterView.OnItemClickListener {
	String TAG = "MeAreaSelectionFragment";

	ListView listView;
	RoutingProfile profile;
	ArrayAdapter<String> adapter;
	/**
	 * Holds a string resource id, not a position; 0 matches no case in selectMenuEntry and so
	 * selects row 0.
	 */
	int selectedEntry = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View fragment = inflater.inflate(R.layout.me_area_menu_fragment, container, false);
		// A failed inflate is only logged; the findViewById calls below would then throw.
		if (fragment == null) {
			OLog.getLogger().error(TAG, "Can't inflate Fragment");
		}

		// Order matters: selectMenuEntry assumes the optional entries come first, then presence
		// and mood, user info, change photo and voicemail.
		List<String> menuList = new ArrayList<String>();
		
		if(OtcApplication.getRoutingMgr().dataReceivedFromMW())
		{
			menuList.add(getString(R.string.me_area_routing_profile));
		}
		
		if(OtcApplication.getInstance().getUser_2().getRoleMgrAssistant() != ManagerAssistantMgr.MgrAssistantRole.NONE){
			menuList.add(getString(R.string.manager_assistant));
		}
		
		if (OtcApplication.getSupervisionMgr().isMemberOfASupervisionGroup()) {
			menuList.add(getString(R.string.me_area_supervision_state));
		}
		
		menuList.add(getString(R.string.me_area_presence_and_mood_message));
		menuList.add(getString(R.string.me_area_user_info));
		menuList.add(getString(R.string.me_area_change_photo));
		menuList.add(getString(R.string.me_area_voicemail_box_customization));
		
		// The header is filled while detached, so this registers the user observer; the manager
		// observers follow when the view attaches.
		MeArea meArea = (MeArea) fragment.findViewById(R.id.meArea);
		meArea.updateMeArea(OtcApplication.getInstance().getUser_2());

		listView = (ListView) fragment.findViewById(R.id.listSelect);
		adapter = new MeAreaMenuAdapter(getActivity(), menuList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		selectMenuEntry(selectedEntry);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Matching on the displayed text keeps dispatch correct however many optional rows precede
		// it. Text matching no entry does nothing.
		TextView textView = (TextView) view.findViewById(R.id.me_area_menu_entry);
		if (textView.getText().equals(getString(R.string.me_area_supervision_state))) {
			OtcApplication.getOnScreenDisplayStateContext().onSupervisionStateSelected();
		} else if(textView.getText().equals(getString(R.string.manager_assistant))){
			OtcApplication.getOnScreenDisplayStateContext().onManagerAssistantSelected();
		} else if (textView.getText().equals(getString(R.string.me_area_routing_profile))) {
			OtcApplication.getOnScreenDisplayStateContext()
					.onRoutingProfileSelected(OtcApplication.getRoutingMgr().getCurrentProfile(),
							RoutingProfileDetailsFragment.RoutingProfileAction.EDIT_PROFILE);
		} else if (textView.getText().equals(getString(R.string.me_area_presence_and_mood_message))) {
			OtcApplication.getOnScreenDisplayStateContext().onUserRoutingPresenceSelected();

		} else if (textView.getText().equals(getString(R.string.me_area_change_photo))) {
			OtcApplication.getOnScreenDisplayStateContext().onUserChangePhotoSelected();
		} else if (textView.getText().equals(getString(R.string.me_area_user_info))) {
			OtcApplication.getOnScreenDisplayStateContext().onUserInfoSelected();
		} else if (textView.getText().equals(getString(R.string.me_area_voicemail_box_customization))) {
			OtcApplication.getOnScreenDisplayStateContext().onUserConfigureVoiceMailSelected();
		} 

	}

	public void selectMenuEntry(int id) {

		selectedEntry = id;

		// Before onCreateView the id is only stored, and onViewCreated applies it later.
		if (listView == null) {
			return;
		}
		
		int pos = 0;
		// The number of rows beyond the four fixed ones, from 0 to 3. For example, with routing
		// and supervision present the count is 6, giving 2, so presence is at 2, user info at 3
		// and change photo at 4.
		int optionalCount = adapter.getCount() - 4;
		switch (id) {
		case R.string.me_area_supervision_state:
		case R.string.manager_assistant:
			// getPosition returns -1 for an entry not in the list, and that is clamped to row 0.
			pos = Math.max(0, adapter.getPosition(getString(id)));
			break;
		// Uses the fixed index 4, not offset by the optional entries.
		case R.string.me_area_call_voice_mail:
			pos = 4;
			break;
		case R.string.me_area_change_photo:
			pos = optionalCount + 2;
			break;
		case R.string.me_area_presence:
			pos = optionalCount;
			break;
		case R.string.me_area_user_info: 
			pos = optionalCount + 1;
			break;
		}
		// Has a visible effect only if the list has a choice mode set; an id matching no case
		// checks row 0.
		listView.setItemChecked(pos, true);
	}

	
}
