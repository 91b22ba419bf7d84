/*
 * Edits one routing profile. A working profile is built from the incoming one, its dial-from
 * device, route and forward flags are shown in a spinner and check boxes, and every user change is
 * written straight back into that working profile. An apply button appears once anything is
 * touched. It hands the profile to the routing manager, either as a custom profile or under the
 * typed name. While resumed, the fragment observes the routing manager and re-runs update() on
 * state, profile and error events, so changes from outside replace edits that have not been
 * applied.
 */
package com.lorrero.otc.gui.me_area;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.dialer.FillInPhoneNumberDialpadFragment;
import com.lorrero.otc.gui.directory.DirectorySearchFragment;
import com.lorrero.otc.gui.wall.ListHeaderElement;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.RoutingDestination;
import com.lorrero.otc.infra.data_model.RoutingDestination.DestinationType;
import com.lorrero.otc.infra.data_model.RoutingError;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.RoutingState;
import com.lorrero.otc.infra.manager.RoutingMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

/**
 * The observer callbacks at the end of the class route every manager event back through update(),
 * the same path used by callers outside the class.
 */
public class RoutingProfileDetailsFragment extends Fragment implements RoutingMgr.RoutingMgrObserver{

	String TAG = RoutingProfileDetailsFragment.class.getSimpleName();

	private View rootView;
	private Activity activity;
	private RoutingMgr routingMgr;

	private EditText profileNameField;
	private EditText otherNumberField;	
	private EditText otherUserField;
	private Spinner dialFromSpinner;
	/**
	 * Positions in this adapter are found by label string, so the dial-from type's toString() must
	 * match an entry of the user's dial-from device list.
	 */
	ArrayAdapter<String> dialFromAdapter;


	private CheckedTextView deskphoneCheck;
	private CheckedTextView pcCheck;
	private CheckedTextView tabletCheck;
	private CheckedTextView mobileCheck;
	private CheckedTextView videoCheck;
	private CheckedTextView homePhoneCheck;
	private CheckedTextView otherNumberCheck;
	private CheckedTextView voicemailCheck;
	private CheckedTextView otherUserCheck;
	private ListHeaderElement headerElement;
	private Button applyButton;

	/**
	 * Working profile edited by all check boxes; set directly by setContent or replaced by
	 * setupProfile. Click handlers dereference it, so it must be non-null before the user
	 * interacts.
	 */
	RoutingProfile profile = null;
	RoutingProfileAction action = RoutingProfileAction.EDIT_PROFILE;
	/**
	 * Last profile passed to update(); onCreateView feeds it to setupProfile, so a profile
	 * delivered before the view existed is still shown.
	 */
	RoutingProfile pendingProfile = null;
	/**
	 * Set before a programmatic setSelection so the resulting onItemSelected callback does not
	 * reveal the apply button; that callback clears it after one use.
	 */
	private boolean ignoreSpinnerSelection = false;

	/**
	 * Call before onCreateView for the profile to be shown: onCreateView populates only when
	 * profile is non-null, and setupProfile keeps this value unless a pending profile exists or
	 * the action is NEW_PROFILE.
	 */
	public void setContent(RoutingProfile profile, RoutingProfileAction action) {
		this.profile = profile;
		this.action = action;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OLog.getLogger().verbose(TAG, "onCreate()");
		// Cached for observer registration; onResume and onPause skip registration while it is
		// null.
		routingMgr = OtcApplication.getRoutingMgr();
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
		OLog.getLogger().verbose(TAG, " onCreateView()");
		rootView = inflater.inflate(R.layout.routing_profile_details_fragment, null);
		activity = getActivity();

		headerElement = (ListHeaderElement) rootView.findViewById(R.id.routing_profile_details_header);
		headerElement.setBackgroundResource(0);

		profileNameField = (EditText) rootView.findViewById(R.id.routing_profile_name);
		// Any press on the name field counts as an edit; returning false lets the EditText still
		// handle the touch for focus and typing.
		profileNameField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					setApplyVisibility(View.VISIBLE);
				}
				return false;
			}
		});

		dialFromSpinner = (Spinner) rootView.findViewById(R.id.dial_from_spinner);

		dialFromAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, OtcApplication.getInstance().getUser_2().getDialFromDeviceList());
		dialFromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dialFromSpinner .setAdapter(dialFromAdapter); 
		dialFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				// The label is read from the row view, so nothing happens when no view is
				// supplied.
				if (view != null) {
					TextView tv = (TextView) view;
					if (!ignoreSpinnerSelection) {
						setApplyVisibility(View.VISIBLE);
					}else{
						ignoreSpinnerSelection = false; //we ignore only once
					}
					if (profile != null) {
						// The spinner label is mapped back to a destination type, and only types
						// that allow dialing from them are stored in the profile.
						RoutingDestination.DestinationType destType = RoutingDestination.DestinationType.fromString(tv.getText().toString());
						if (destType.canDialFrom()) {
							profile.setDialFrom(destType);
						}
					}					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		deskphoneCheck = (CheckedTextView) rootView.findViewById(R.id.deskphone_check_button);
		// Each route box flips its own checked state by hand and pushes the new value into the
		// working profile with no target number; the same pattern repeats for the device boxes
		// below.
		deskphoneCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setApplyVisibility(View.VISIBLE);
				deskphoneCheck.setChecked(!deskphoneCheck.isChecked());
				profile.setActivateRoute(RoutingDestination.DestinationType.OFFICE, deskphoneCheck.isChecked(), null);
			}
		});

		pcCheck = (CheckedTextView) rootView.findViewById(R.id.pc_check_button);
		pcCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setApplyVisibility(View.VISIBLE);
				pcCheck.setChecked(!pcCheck.isChecked());
				profile.setActivateRoute(RoutingDestination.DestinationType.PC, pcCheck.isChecked(), null);
			}
		});

		tabletCheck = (CheckedTextView) rootView.findViewById(R.id.tablet_check_button);
		tabletCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setApplyVisibility(View.VISIBLE);
				tabletCheck.setChecked(!tabletCheck.isChecked());
				profile.setActivateRoute(RoutingDestination.DestinationType.TABLET, tabletCheck.isChecked(), null);
			}
		});

		mobileCheck = (CheckedTextView) rootView.findViewById(R.id.mobile_check_button);
		mobileCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setApplyVisibility(View.VISIBLE);
				mobileCheck.setChecked(!mobileCheck.isChecked());
				profile.setActivateRoute(RoutingDestination.DestinationType.MOBILE, mobileCheck.isChecked(), null);
			}
		});

		videoCheck = (CheckedTextView) rootView.findViewById(R.id.video_equipment_check_button);
		videoCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setApplyVisibility(View.VISIBLE);
				videoCheck.setChecked(!videoCheck.isChecked());
				profile.setActivateRoute(RoutingDestination.DestinationType.VIDEO, videoCheck.isChecked(), null);
			}
		});

		homePhoneCheck = (CheckedTextView) rootView.findViewById(R.id.home_phone_check_button);
		homePhoneCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setApplyVisibility(View.VISIBLE);
				homePhoneCheck.setChecked(!homePhoneCheck.isChecked());
				profile.setActivateRoute(RoutingDestination.DestinationType.HOME, homePhoneCheck.isChecked(), null);
			}
		});

		otherNumberCheck = (CheckedTextView) rootView.findViewById(R.id.other_number_check_button);
		otherNumberCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The other-number route carries the number currently in the text field as its
				// target.
				if (otherNumberField != null) {
					setApplyVisibility(View.VISIBLE);
					otherNumberCheck.setChecked(!otherNumberCheck.isChecked());
					profile.setActivateRoute(RoutingDestination.DestinationType.OTHER_NUMBER, otherNumberCheck.isChecked(), otherNumberField.getText().toString());
				}
			}
		});

		voicemailCheck = (CheckedTextView) rootView.findViewById(R.id.vm_check_button);
		voicemailCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setApplyVisibility(View.VISIBLE);
				voicemailCheck.setChecked(!voicemailCheck.isChecked());
				profile.setForwardRoute(RoutingDestination.DestinationType.VOICEMAIL, voicemailCheck.isChecked(), null);
				// Voicemail and other-user forwarding exclude each other: checking one clears the
				// other in both view and profile, then updateEnabledStates disables the device
				// routes while either is on.
				if (voicemailCheck.isChecked()) {
					otherUserCheck.setChecked(false);
					profile.setForwardRoute(RoutingDestination.DestinationType.OTHER_USER, false, null);
				}
				updateEnabledStates();
			}
		});

		otherUserCheck = (CheckedTextView) rootView.findViewById(R.id.other_user_check_button);
		otherUserCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setApplyVisibility(View.VISIBLE);
				otherUserCheck.setChecked(!otherUserCheck.isChecked());
				// The forward target is the phone number of the contact currently held in the
				// profile, set earlier through setOtherUser.
				profile.setForwardRoute(RoutingDestination.DestinationType.OTHER_USER, otherUserCheck.isChecked(), profile.getUser().getPhoneNumber());
				if (otherUserCheck.isChecked()) {
					voicemailCheck.setChecked(false);
					profile.setForwardRoute(RoutingDestination.DestinationType.VOICEMAIL, false, null);
				}
				updateEnabledStates();
			}
		});
		otherNumberField = (EditText) rootView.findViewById(R.id.other_number);

		// A single tap on the other-number field opens a dialpad dialog preloaded with the
		// profile's number rather than editing the text in place.
		final GestureDetector otherPhoneDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			public boolean onSingleTapUp(MotionEvent e) {
				FillInPhoneNumberDialpadFragment fragment = new FillInPhoneNumberDialpadFragment();
				fragment.setDigits(profile.getOtherNumber());
				// Keeps the dialog instance across configuration changes instead of recreating it.
				fragment.setRetainInstance(true); //for config change prevent recreate
				fragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
				fragment.show(getFragmentManager(), FillInPhoneNumberDialpadFragment.class.toString());
				setApplyVisibility(View.VISIBLE);
				return super.onSingleTapUp(e);
			}

		});


		otherNumberField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Touches on the field are passed only to the gesture detector, whose result
				// decides whether the field still handles them.
				return otherPhoneDetector.onTouchEvent(arg1);
			}
		});

		otherUserField = (EditText) rootView.findViewById(R.id.other_user);

		final GestureDetector otherUserDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			public boolean onSingleTapUp(MotionEvent e) {
				FragmentManager fm = activity.getFragmentManager();
				// A search dialog already registered under its class-name tag is reused; otherwise
				// a new cancelable one is created.
				DirectorySearchFragment dsf = (DirectorySearchFragment) fm.findFragmentByTag(DirectorySearchFragment.class.toString());
				if ( dsf == null) {
					dsf = new DirectorySearchFragment();
					dsf.setCancelable(true);
				}
				dsf.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
				dsf.show(fm, DirectorySearchFragment.class.toString());
				setApplyVisibility(View.VISIBLE);
				return super.onSingleTapUp(e);
			}

		});


		otherUserField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return otherUserDetector.onTouchEvent(arg1);
			}
		});

		applyButton = (Button) rootView.findViewById(R.id.apply_button);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A custom profile is applied with the custom label set by setApplyVisibility; any
				// other action first copies the typed name into the profile.
				switch (action) {
				case CUSTOM_PROFILE:
					OLog.getLogger().info(TAG, "<From GUI> activate custom profile");
					OtcApplication.getRoutingMgr().applyCustomProfile(profile);
					break;
				default:				
					profile.setName(getProfileName());
					OLog.getLogger().info(TAG, "<From GUI> activate profile :" + getProfileName());
					OtcApplication.getRoutingMgr().applyProfile(profile);
					break;
				}
				// Once submitted, the edit is no longer pending, so apply is hidden.
				setApplyVisibility(View.INVISIBLE);
			}
		});
		// Applies a profile delivered by update() before the view existed; with no pending
		// profile, only NEW_PROFILE replaces the profile given to setContent.
		setupProfile(pendingProfile, action);
		// Set before the first setSelection so the initial spinner callback does not count as a
		// user edit.
		ignoreSpinnerSelection = true;
		if (profile != null) {
			dialFromSpinner.setSelection(dialFromAdapter.getPosition(profile.getDialFrom().toString()));
			populateFields();
			// Runs after populateFields because the enabled states depend on the check states it
			// has just set.
			updateEnabledStates();
		}		
		return rootView;
	}

	@Override
	public void onResume() {
		if (routingMgr != null) {
			// Events are received only while resumed; onPause removes the registration.
			routingMgr.addObserver(this);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (routingMgr != null) {
			routingMgr.deleteObserver(this);
		}
		super.onPause();
	}

	/**
	 * Null profiles are ignored. Profile and action are always stored, but widgets are refreshed
	 * only when isAdded() is true; otherwise onCreateView uses pendingProfile later.
	 */
	public void update(RoutingProfile updatedProfile, RoutingProfileAction updatedAction) {
		OLog.getLogger().verbose(TAG,"update(" + updatedProfile + "," + updatedAction.toString() +")");
		if (updatedProfile == null) {
			//nothing can be done
			return;
		}

		action = updatedAction;
		pendingProfile = updatedProfile;
		if (isAdded()) {			
			setupProfile(pendingProfile, action);
			if (profile != null) {
				// Syncs the spinner before populateFields so a callback it may trigger is already
				// marked to be ignored.
				syncDialFromSelection();
			}
			populateFields();
			updateEnabledStates();
		}
	}

	/**
	 * Builds the working profile according to the action. Custom and edit resolve the incoming
	 * profile's user contact and pass it through RoutingProfile.newCustomProfile or newInstance.
	 * New asks the manager for a fresh profile. An invalid or missing result is only logged;
	 * execution continues.
	 */
	private void setupProfile(RoutingProfile updatedProfile, RoutingProfileAction updatedAction) {
		switch (updatedAction) {
		case CUSTOM_PROFILE:
			if (updatedProfile != null) {
				updatedProfile.setUser(OtcApplication.getContactMgr().resolveContact(updatedProfile.getUser()));
				profile = RoutingProfile.newCustomProfile(updatedProfile);
			}
			// A custom profile always carries the fixed custom label, so its name field is locked
			// to that text.
			profileNameField.setEnabled(false);
			profileNameField.setText(getResources().getString(R.string.custom_profile));
			headerElement.update(String.format(getResources().getString(R.string.edit_active_profile_temporarily)));
			setApplyVisibility(View.INVISIBLE);
			break;	
		case NEW_PROFILE:
			profile = OtcApplication.getRoutingMgr().createNewProfile(null);
			// A new profile has not been saved yet, so apply is shown immediately.
			setApplyVisibility(View.VISIBLE);
			headerElement.update(String.format(getResources().getString(R.string.edit_new_profile)));
			break;		
		default:
			if (updatedProfile != null) {
				updatedProfile.setUser(OtcApplication.getContactMgr().resolveContact(updatedProfile.getUser()));
				profile = RoutingProfile.newInstance(updatedProfile);
			}
			headerElement.update(String.format(getResources().getString(R.string.edit_profile)));
			setApplyVisibility(View.INVISIBLE);
			break;
		}

		if (profile == null || !profile.isValid()) {
			OLog.getLogger().error(TAG,"Not a valid profile ");
		}				
	}

	/**
	 * Marks the next spinner callback as programmatic. When the target equals the current
	 * position, setSelection fires no callback to clear the flag, so it is cleared here. Example:
	 * current 2, target 2 gives flag false; current 0, target 2 gives flag true until the callback
	 * resets it.
	 */
	private void syncDialFromSelection() {
		ignoreSpinnerSelection = true;
		if (dialFromSpinner.getSelectedItemPosition() == dialFromAdapter.getPosition(profile.getDialFrom().toString())) {
			ignoreSpinnerSelection = false; //selection doesn't change, so no callback will reset the flag
		}
		//even when value didn't change, we may need to sync it
		dialFromSpinner.setSelection(dialFromAdapter.getPosition(profile.getDialFrom().toString()));		
	}

	/**
	 * Copies the working profile into every widget. For voicemail and other user, the
	 * forward-route state is set after the plain route state, so the forward flag is what the box
	 * ends up showing. The name colour returns to black, undoing the red set for pending custom
	 * edits.
	 */
	private void populateFields() {
		profileNameField.setText(OtcApplication.getRoutingMgr().getName(profile));
		deskphoneCheck.setChecked(profile.isRouteActivated(RoutingDestination.DestinationType.OFFICE));
		pcCheck.setChecked(profile.isRouteActivated(RoutingDestination.DestinationType.PC));
		tabletCheck.setChecked(profile.isRouteActivated(RoutingDestination.DestinationType.TABLET));
		mobileCheck.setChecked(profile.isRouteActivated(RoutingDestination.DestinationType.MOBILE));
		videoCheck.setChecked(profile.isRouteActivated(RoutingDestination.DestinationType.VIDEO));
		homePhoneCheck.setChecked(profile.isRouteActivated(RoutingDestination.DestinationType.HOME));
		otherNumberCheck.setChecked(profile.isRouteActivated(RoutingDestination.DestinationType.OTHER_NUMBER));
		voicemailCheck.setChecked(profile.isRouteActivated(RoutingDestination.DestinationType.VOICEMAIL));
		voicemailCheck.setChecked(profile.isForwardRouteActivated(RoutingDestination.DestinationType.VOICEMAIL));
		otherUserCheck.setChecked(profile.isRouteActivated(RoutingDestination.DestinationType.OTHER_USER));
		otherUserCheck.setChecked(profile.isForwardRouteActivated(RoutingDestination.DestinationType.OTHER_USER));
		profileNameField.setTextColor(Color.BLACK);
		otherNumberField.setText(profile.getOtherNumber());
		otherUserField.setText(profile.getUser().getDisplayName());
	}


	/**
	 * Forwarding takes precedence: while voicemail or other user is checked, every device route
	 * and the other-number field are disabled. Otherwise each is enabled according to
	 * isRouteCheckable. Reads the current check states, so callers run it after populating or
	 * toggling.
	 */
	private void updateEnabledStates() {
		profileNameField.setEnabled(profile.isRenameable());
		dialFromSpinner.setEnabled(profile.isUpdatable());
		voicemailCheck.setEnabled(profile.isForwardRouteCheckable(DestinationType.VOICEMAIL));
		otherUserCheck.setEnabled(profile.isForwardRouteCheckable(DestinationType.OTHER_USER));
		otherUserField.setEnabled(profile.isForwardRouteCheckable(DestinationType.OTHER_USER));
		if (voicemailCheck.isChecked() || otherUserCheck.isChecked()){
			deskphoneCheck.setEnabled(false);
			pcCheck.setEnabled(false);
			tabletCheck.setEnabled(false);
			mobileCheck.setEnabled(false);
			videoCheck.setEnabled(false);
			homePhoneCheck.setEnabled(false);
			otherNumberCheck.setEnabled(false);
			otherNumberField.setEnabled(false);

		}else{
			deskphoneCheck.setEnabled(profile.isRouteCheckable(DestinationType.OFFICE));
			pcCheck.setEnabled(profile.isRouteCheckable(DestinationType.PC));
			tabletCheck.setEnabled(profile.isRouteCheckable(DestinationType.TABLET));
			mobileCheck.setEnabled(profile.isRouteCheckable(DestinationType.MOBILE));
			videoCheck.setEnabled(profile.isRouteCheckable(DestinationType.VIDEO));
			homePhoneCheck.setEnabled(profile.isRouteCheckable(DestinationType.HOME));
			otherNumberCheck.setEnabled(profile.isRouteCheckable(DestinationType.OTHER_NUMBER));
			otherNumberField.setEnabled(profile.isRouteCheckable(DestinationType.OTHER_NUMBER));
		}
	}

	/**
	 * Shows or hides apply, and does nothing before onCreateView has found the button. For a
	 * custom profile, showing it also renames the profile to the custom label and paints the name
	 * red.
	 */
	private void setApplyVisibility(int visibility) {
		if(applyButton != null) {
			applyButton.setVisibility(visibility);
			if (action == RoutingProfileDetailsFragment.RoutingProfileAction.CUSTOM_PROFILE) {
				if (visibility == View.VISIBLE) {
					if (profile != null) {
						profile.setName(OtcApplication.getInstance().getResources().getString(R.string.custom_profile));
					}
					profileNameField.setText(profile.getName());
					profileNameField.setTextColor(Color.RED);
				} 
			}
		}	
	}

	/**
	 * True while apply is visible, that is after any edit or for a new profile until applied.
	 * Needs the view to exist.
	 */
	public boolean isInCreateMode() {	
		return (applyButton.getVisibility() == View.VISIBLE);
	}	

	/**
	 * An empty number unchecks the box, so the route is written as inactive. A non-empty number
	 * keeps the current check state and becomes the route's target. Ignored until the views exist.
	 */
	public void setOtherPhoneNumber(String otherPhoneNumber) {
		if (otherNumberField != null && otherNumberCheck != null) {
			otherNumberField.setText(otherPhoneNumber);
			if (otherPhoneNumber.isEmpty()) {
				otherNumberCheck.setChecked(false);
			}
			profile.setActivateRoute(RoutingDestination.DestinationType.OTHER_NUMBER, otherNumberCheck.isChecked(), otherPhoneNumber);
		}
	}

	/**
	 * Sets the forward target contact in both the field and the profile; a null contact is
	 * ignored.
	 */
	public void setOtherUser(Contact user) {
		if (otherUserField != null && user != null) {
			otherUserField.setText(user.getDisplayName());
			profile.setUser(user);
			profile.setUserNumber(user);
		}
	}

	/**
	 * For custom profiles this is the fixed custom label written by setupProfile or
	 * setApplyVisibility.
	 */
	public String getProfileName() {
		return profileNameField.getText().toString();
	}

	/**
	 * toString gives the readable label used in update's log line.
	 */
	public enum RoutingProfileAction {
		NEW_PROFILE("new routing profile"),
		CUSTOM_PROFILE("custom routing profile"),
		EDIT_PROFILE("edit profile");
		private final String name;
		RoutingProfileAction(String s) {
			name = s;
		}
		public String toString() {
			return this.name;
		}
	}

	@Override
	public boolean equals(OtcObserver anObserver) {
		// Matches only this same instance, by reference.
		return this == anObserver;
	}

	@Override
	public void onRoutingStateUpdate(RoutingState arg0) {
		// Any routing state change reloads the manager's current profile in edit mode, replacing
		// whatever is being edited.
		update(routingMgr.getCurrentProfile(), RoutingProfileAction.EDIT_PROFILE);	
	}

	@Override
	public void onRoutingProfileUpdate(RoutingProfile updatedProfile) {
		// Only updates for the profile being shown, matched by id ignoring case, are taken. A new
		// profile switches to edit mode once the manager reports it back.
		if (profile != null) {
			if (profile.getId().equalsIgnoreCase(updatedProfile.getId())) {
				update(updatedProfile, action == RoutingProfileAction.NEW_PROFILE ? RoutingProfileAction.EDIT_PROFILE : action);		
			}
		}
	}

	@Override
	public void onRoutingSuccess(String arg0) {
	}

	@Override
	public void onRoutingProfileError(RoutingError error) {
		if (profile != null) {
			RoutingProfile oldProfile = OtcApplication.getRoutingMgr().getRoutingProfileById(profile.getId());
			if (oldProfile  != null) {
				//revert to old profile
				profile = oldProfile;
				update(profile, action);	
			}			
		}
	}
}
