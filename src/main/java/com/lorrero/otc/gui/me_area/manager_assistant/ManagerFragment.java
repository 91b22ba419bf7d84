/*
 * A manager-side screen that shows the single assigned assistant as a contact entry, with two
 * radio buttons that turn call delegation on or off. onCreate takes the user object, and
 * onCreateView builds the views, draws the current filtering level and wires the radio group.
 * While resumed, the fragment observes the user so that a changed level redraws the buttons.
 * Choosing a button sends FORWARD_TO_ASSISTANT or NO_FILTER for the assistant to the
 * manager-assistant manager, and every other contact callback is ignored.
 */
package com.lorrero.otc.gui.me_area.manager_assistant;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contact.ContactEntry;
import com.lorrero.otc.gui.contact.data_model.ContactEntryModel;
import com.lorrero.otc.gui.wall.ListHeaderElement;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.infra.manager.ManagerAssistantMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.MultiMap;

import java.util.List;

public class ManagerFragment extends Fragment implements Contact.ContactObserver {

	private final String TAG = getClass().getSimpleName();

	private View rootView;
	RadioButton callDelegationOn;
	RadioButton callDelegationOff;

	/**
	 * Read in onCreate, before onCreateView and onResume use it.
	 */
	User user;
	/**
	 * Set only when exactly one assistant is assigned; otherwise it stays null.
	 */
	Contact assistant;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OLog.getLogger().verbose(TAG, "onCreate()");
		user = OtcApplication.getInstance().getUser_2();
		super.onCreate(savedInstanceState);
	}

	public void hide() {
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		OLog.getLogger().verbose(TAG, "onCreateView()");
		rootView = inflater.inflate(R.layout.manager_fragment, container,
				false);

		// Initialize header
		ListHeaderElement header = (ListHeaderElement) rootView
				.findViewById(R.id.manager_header);
		header.update(String.format(getResources().getString(
				R.string.manager_assistant)));

		header.setBackgroundResource(R.drawable.selector_ms_cell_right_background);

		// Call delegation mode radio buttons
		RadioGroup group = (RadioGroup) rootView
				.findViewById(R.id.radio_group_MgrAss_mode);
		callDelegationOn = (RadioButton) rootView
				.findViewById(R.id.call_delegation_on);
		callDelegationOff = (RadioButton) rootView
				.findViewById(R.id.call_delegation_off);

		// The buttons are drawn before the listener is attached, so setting their initial checked
		// state sends no filtering level back.
		updateCallDelegation();

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A level is sent only when checkedId names a button and that button is checked at
				// that moment.
				if (checkedId == R.id.call_delegation_on && callDelegationOn.isChecked()) {
					OLog.getLogger()
							.verbose(TAG,
									"<From GUI> manager selects 'call delegation ON' ");
					OtcApplication.getManagerAssistantMgr().setFilteringLevel(
							assistant, ManagerAssistantMgr.FilteringLevel.FORWARD_TO_ASSISTANT);
				}

				else if (checkedId == R.id.call_delegation_off && callDelegationOff.isChecked()) {
					OLog.getLogger()
							.verbose(TAG,
									"<From GUI> manager selects 'call delegation OFF' ");
					OtcApplication.getManagerAssistantMgr().setFilteringLevel(
							assistant, ManagerAssistantMgr.FilteringLevel.NO_FILTER);
				}
			}
		});

		// Assistant contact entry
		ContactEntry assistantEntry = (ContactEntry) rootView
				.findViewById(R.id.my_assistant);
		assistantEntry.setBackgroundResource(0);

		// Initialize assistant
		List<Contact> assistants = OtcApplication.getManagerAssistantMgr()
				.getMyAssistants();
		// Zero or several assistants only log an error and leave the entry without a contact
		// model, because the fragment expects exactly one.
		if (assistants.isEmpty()) {
			OLog.getLogger().error(TAG, "I have no assigned assistant!");
		} else if (assistants.size() > 1) {
			OLog.getLogger().error(TAG,
					"I have more than one assigned assistant!");
		} else {
			assistant = assistants.get(0);
			assistantEntry.setContactModel(new ContactEntryModel(
					assistantEntry, assistant));
		}

		return rootView;

	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onResume() {
		// The fragment observes the user, not the assistant: the user's own filtering level drives
		// the buttons, and onMiscContactChange redraws them.
		user.addObserver(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		user.deleteObserver(this);
		super.onPause();
	}

	@Override
	public boolean equals(OtcObserver o) {
		return (this == o);
	}

	// ContactObserver methods

	@Override
	public void onMiscContactChange() {
		updateCallDelegation();
	}

	// useless here but must be implemented nonetheless
	@Override
	public void onPhotoChanged() {
	}

	@Override
	public void onIsFavouriteChanged(boolean isFavorite) {
	}

	@Override
	public void onIsLocalChanged(boolean isLocal) {
	}

	@Override
	public void onPresenceChanged(Presence presence) {
	}

	@Override
	public void onNbrVMsNotReadChanged(int val) {
	}

	@Override
	public void onNbrMissedCallsNotReadChanged(int val) {
	}

	@Override
	public void onNbrMissedIMsNotReadChanged(int val) {
	}

	@Override
	public void addToFavouriteFailed() {
	}

	@Override
	public void deleteFromFavouriteFailed() {
	}

	@Override
	public void onOtPhoneNumbersChanged(
			MultiMap<Contact.PhoneType, String> otPhoneNumbers) {
	}

	// ~ContactObserver methods

	private void updateCallDelegation() {

		// Observer calls can arrive before onCreateView has found the buttons, and they are
		// skipped in that case.
		if (callDelegationOff == null || callDelegationOn == null)
			return;

		ManagerAssistantMgr.FilteringLevel mode = user.getFilteringLevelMgrAssistant();
		switch (mode) {

		// The notification modes count as neither plain on nor off, so both buttons are cleared
		// and the on label names the mode. FORWARD_TO_ASSISTANT checks on and NO_FILTER checks
		// off. The on label always names a mode; when delegation is off it shows the forwarding
		// text, which is the level that button sends.
		case ASSISTANT_NOTIFICATION:
			callDelegationOn.setChecked(false);
			callDelegationOff.setChecked(false);
			callDelegationOn.setText(getString(R.string.call_delegation_on)
					+ " ("
					+ getString(R.string.assistant_notification) + ")");

			break;
		case MANAGER_NOTIFICATION:
			callDelegationOn.setChecked(false);
			callDelegationOff.setChecked(false);
			callDelegationOn.setText(getString(R.string.call_delegation_on)
					+ " ("
					+ getString(R.string.manager_notification) + ")");
			break;

		case FORWARD_TO_ASSISTANT:
			callDelegationOn.setChecked(true);
			callDelegationOff.setChecked(false);
			callDelegationOn.setText(getString(R.string.call_delegation_on)
					+ " ("
					+ getString(R.string.forward_to_assistant) + ")");
			break;

		case NO_FILTER:
			callDelegationOff.setChecked(true);
			callDelegationOn.setChecked(false);
			callDelegationOn.setText(getString(R.string.call_delegation_on)
					+ " ("
					+ getString(R.string.forward_to_assistant) + ")");
			break;

		default:
			OLog.getLogger().error(TAG, "unknown call delegation for manager!!");
			break;
		}

	}

}
