/*
 * Renders the signed-in user's header: name, presence, mood, avatar, current routing profile name
 * and the supervision, manager-assistant and not-ringing icons. updateMeArea fills every part from
 * the given user and the application managers, and moves the contact observer registration to that
 * user. After that, callbacks from the user, routing, supervision and manager-assistant managers
 * each refresh only the parts they affect. Manager registrations are added in onAttachedToWindow
 * and removed in onDetachedFromWindow, so callbacks only arrive while the view is on screen.
 * Tapping the avatar or profile text opens the routing profile screen, and a long press opens a
 * network info dialog.
 */
package com.lorrero.otc.gui.me_area;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.MaskableSmallAvatar;
import com.lorrero.otc.gui.dialog.NetworkInfoFragment;
import com.lorrero.otc.gui.utils.CheckableImageView;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.data_model.RoutingDestination;
import com.lorrero.otc.infra.data_model.RoutingError;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.RoutingState;
import com.lorrero.otc.infra.data_model.SupervisionMemberInfo;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.infra.manager.ManagerAssistantMgr;
import com.lorrero.otc.infra.manager.RoutingMgr;
import com.lorrero.otc.infra.manager.SipMgr;
import com.lorrero.otc.infra.manager.SupervisionMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.MultiMap;

/**
 * Implements five observer interfaces, so many callbacks below are required by an interface and
 * have empty bodies.
 */
public class MeArea extends RelativeLayout implements Contact.ContactObserver,
		ManagerAssistantMgr.ManagerAssistantMgrObserver, RoutingMgr.RoutingMgrObserver, SipMgr.SipMgrObserver,
		SupervisionMgr.SupervisionMgrObserver {

	private static final String TAG = MeArea.class.getSimpleName();
	private final MaskableSmallAvatar avatar;
	private final TextView profileView;
	private final TextView nameView;
	private final TextView presenceView;
	private final TextView moodView;
	private final CheckableImageView supervisionIcon;
	private final ImageView managerAssistantIcon;
	private final ImageView notRingingIcon;
	private final ImageView clirMask;

	private User user;
	private Typeface boldTypeface;
	private Typeface regularTypeface;
	private Activity activity;

	/**
	 * Set by updateMeArea and kept current by onSipRegisterStateChanged; no view reads it here.
	 */
	private boolean sipRegistered;

	/**
	 * Read from the network manager on each updateMeArea call; not refreshed by any callback here.
	 */
	private boolean networkConnected;

	/**
	 * Starts true and is replaced on each updateMeArea call by whether the stored login status
	 * equals 1.
	 */
	private boolean loginActive = true;

	private NetworkInfoFragment networkInfoFragment;

	public MeArea(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The layout editor supplies a non-Activity context, so the cast and font loading are
		// skipped there, leaving both typefaces null. At runtime the context must be an Activity
		// or the cast throws.
		if (!isInEditMode()) {
			activity = (Activity) context;
			boldTypeface = Typeface.createFromAsset(context.getAssets(),
					getContext().getString(R.string.roboto_bold));
			regularTypeface = Typeface.createFromAsset(context.getAssets(),
					getContext().getString(R.string.roboto_regular));
		}
		// Attaching to this view puts the layout's children directly under it, which is why the
		// findViewById calls below can resolve them.
		LayoutInflater.from(context).inflate(R.layout.me_area, this, true);

		nameView = (TextView) findViewById(R.id.nameMeArea);
		presenceView = (TextView) findViewById(R.id.presenceMeArea);
		avatar = (MaskableSmallAvatar) findViewById(R.id.meAvatar);
		moodView = (TextView) findViewById(R.id.moodMeArea);
		profileView = (TextView) findViewById(R.id.profileMeArea);
		supervisionIcon = (CheckableImageView) findViewById(R.id.supervisionIcon);
		managerAssistantIcon = (ImageView) findViewById(R.id.managerAssistantIcon);
		notRingingIcon = (ImageView) findViewById(R.id.notRingingIcon);
		clirMask = (ImageView) findViewById(R.id.clir_mask);
		avatar.setOnClickListener(new MeAreaOnClickHandler());

		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				// Each long press builds a new dialog fragment and replaces the field; retaining
				// the instance keeps it across configuration changes.
				networkInfoFragment = new NetworkInfoFragment();
				networkInfoFragment.setRetainInstance(true);
				networkInfoFragment.setStyle(DialogFragment.STYLE_NORMAL,
						android.R.style.Theme_Holo_Light_Dialog);
				// show() can throw, for example when the fragment manager has already saved its
				// state. The failure is only logged, and the press is still reported as handled.
				try {
					networkInfoFragment.show(OtcApplication
							.getOnScreenDisplayStateContext()
							.getFragmentManager(), NetworkInfoFragment.class
							.toString());
				} catch (Exception e) {
					OLog.getLogger()
							.warn(TAG,
									"exception when trying to show networkInfoFragment "
											+ e.toString());
				}
				return true;
			}
		});

		// Unlike the avatar, which opens the current profile with EDIT_PROFILE, the profile text
		// opens it with CUSTOM_PROFILE.
		profileView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OLog.getLogger().info(TAG, "<From GUI> edit custom profile");
				OtcApplication
						.getOnScreenDisplayStateContext()
						.onRoutingProfileSelected(
								OtcApplication.getRoutingMgr()
										.getCurrentProfile(),
								RoutingProfileDetailsFragment.RoutingProfileAction.CUSTOM_PROFILE);
			}
		});

	}

	private class MeAreaOnClickHandler implements OnClickListener {

		@Override
		public void onClick(View v) {
			OLog.getLogger().info(TAG,
					"<From GUI> edit routing profile");
			OtcApplication.getOnScreenDisplayStateContext()
					.onRoutingProfileSelected(
							OtcApplication.getRoutingMgr()
									.getCurrentProfile(),
							RoutingProfileDetailsFragment.RoutingProfileAction.EDIT_PROFILE);
		}
	}

	/**
	 * The user must not be null: the observer swap below accepts null, but the presence lookup
	 * dereferences it. Connection, SIP and login flags are read fresh on every call.
	 */
	public void updateMeArea(User user) {
		networkConnected = OtcApplication.getNetworkMgr()
				.isNetworkConnected();
		sipRegistered = OtcApplication.getSipMgr().isSipRegistred();
		loginActive = (OtcApplication.getInstance().getUser_2().getSettings()
				.getLoginStatus() == 1);
		// Uses reference comparison, so the observer moves only when a different User instance
		// arrives. Repeated calls with the same instance leave the registration alone.
		if (this.user != user) {
			if (this.user != null) {
				this.user.deleteObserver(this);
			}
			if (user != null) {
				user.addObserver(this);
			}
		}
		this.user = user;

		nameView.setTypeface(boldTypeface);
		presenceView.setTypeface(regularTypeface);
		profileView.setTypeface(regularTypeface);

		String presence = user.getOtPresence().getTranslationForMeArea(
				getContext());
		presenceView.setText(presence);

		moodView.setText(user.getOtMoodMessage());
		updateAvatar();

		avatar.setPresenceColor(user.getOtPresence().getStatus());
		nameView.setText(user.getDisplayName());

		// The profile text and the not-ringing icon come from the routing manager's current
		// profile, not from the user.
		setProfileNameText(OtcApplication.getRoutingMgr()
				.getCurrentProfile());
		updateSupervisionIcon();
		updateManagerAssistantIcon(OtcApplication.getManagerAssistantMgr()
				.isCallDelegationActivated());
	}

	/**
	 * Mirrors onDetachedFromWindow: the same five subjects gain this observer here and lose it
	 * there.
	 */
	@Override
	protected void onAttachedToWindow() {
		if (user != null) {
			user.addObserver(this);
		}
		OtcApplication.getRoutingMgr().addObserver(this);
		OtcApplication.getSipMgr().addObserver(this);
		OtcApplication.getSupervisionMgr().addObserver(this);
		OtcApplication.getManagerAssistantMgr().addObserver(this);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (user != null) {
			user.deleteObserver(this);
		}
		OtcApplication.getRoutingMgr().deleteObserver(this);
		OtcApplication.getSipMgr().deleteObserver(this);
		OtcApplication.getSupervisionMgr().deleteObserver(this);
		OtcApplication.getManagerAssistantMgr().deleteObserver(this);
		super.onDetachedFromWindow();
	}

	/**
	 * Overloads rather than overrides Object.equals and compares by identity, so only this exact
	 * instance matches.
	 */
	@Override
	public boolean equals(OtcObserver observer) {
		return (this == observer);
	}

	@Override
	public void onPhotoChanged() {
		updateAvatar();
	}

	/**
	 * The avatar receives the thumbnail together with whether the user's clir mode is active.
	 * Nothing is done until a user has been set.
	 */
	private void updateAvatar() {
		if (user != null && avatar != null) {
			avatar.setAvatarPicture(user.getThumbnail(), user.getClirMode()
					.isActive());
		}
	}

	@Override
	public void onIsFavouriteChanged(boolean isFavorite) {
	}

	@Override
	public void onIsLocalChanged(boolean isLocal) {
	}

	/**
	 * Performs the same two presence updates as updateMeArea, using the pushed presence instead of
	 * rereading the user.
	 */
	@Override
	public void onPresenceChanged(Presence newPresence) {
		presenceView.setText(newPresence.getTranslationForMeArea(getContext()));
		avatar.setPresenceColor(newPresence.getStatus());
	}

	@Override
	public void onNbrVMsNotReadChanged(int number) {
	}

	@Override
	public void onNbrMissedCallsNotReadChanged(int number) {
	}

	@Override
	public void onNbrMissedIMsNotReadChanged(int number) {
	}

	/**
	 * Only the user calls this, and it can only be registered once this.user is set, so the field
	 * is non-null here.
	 */
	@Override
	public void onMiscContactChange() {
		moodView.setText(user.getOtMoodMessage());
		nameView.setText(user.getDisplayName());
	}

	/**
	 * A null profile leaves both the icon and the text as they were. The icon shows when
	 * forwarding to voicemail or to another user is active, or when the tablet route is off. For
	 * example, with no forward active and the tablet route on, all three tests fail and the icon
	 * is GONE.
	 */
	private void setProfileNameText(RoutingProfile currentProfile) {
		if (currentProfile != null) {

			if (currentProfile
					.isForwardRouteActivated(RoutingDestination.DestinationType.VOICEMAIL)
					|| currentProfile
							.isForwardRouteActivated(RoutingDestination.DestinationType.OTHER_USER)
					|| !currentProfile
							.isRouteActivated(RoutingDestination.DestinationType.TABLET)) {
				notRingingIcon.setVisibility(VISIBLE);
			} else {
				notRingingIcon.setVisibility(GONE);
			}
			profileView.setText(OtcApplication.getRoutingMgr()
					.getName(currentProfile.getName()));
		}
	}

	/**
	 * Ignores the pushed state and rereads the current profile, as onRoutingProfileUpdate does.
	 */
	@Override
	public void onRoutingStateUpdate(RoutingState routingState) {
		setProfileNameText(OtcApplication.getRoutingMgr()
				.getCurrentProfile());
	}

	@Override
	public void onRoutingProfileUpdate(RoutingProfile profile) {
		setProfileNameText(OtcApplication.getRoutingMgr()
				.getCurrentProfile());
	}

	@Override
	public void onRoutingSuccess(String action) {
	}

	@Override
	public void onRoutingProfileError(RoutingError error) {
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

	@Override
	public void onManagerAssistantCallDelegationActivated(boolean isActivated) {
		updateManagerAssistantIcon(isActivated);
	}

	@Override
	public void onManagerAssistantListChange() {
	}

	@Override
	public void onNetworkQualityChange(final int rating) {
	}

	@Override
	public void onSpeakerActivated(boolean activated) {
	}

	@Override
	public void onSpeakerConfigurationChanged(boolean isBluetoothAvailable,
			boolean isHeadsetPlugged) {
	}

	/**
	 * Only stores the flag; no view changes here.
	 */
	@Override
	public void onSipRegisterStateChanged(boolean isSipRegistered) {
		sipRegistered = isSipRegistered;
	}

	@Override
	public void onSupervisedStateChanged(SupervisionMemberInfo.SupervisionRole role) {
		updateSupervisionIcon();
	}

	/**
	 * The icon is visible and checked only when the user is a group member and logged in; any
	 * other case makes it INVISIBLE, which keeps its layout space. Nothing here clears the checked
	 * state, because the icon is hidden instead.
	 */
	private void updateSupervisionIcon() {
		if (supervisionIcon != null) {
			supervisionIcon.setVisibility(View.VISIBLE);
			if (OtcApplication.getSupervisionMgr()
					.isMemberOfASupervisionGroup()) {
				if (OtcApplication.getSupervisionMgr().isLoggedIn()) {
					supervisionIcon.setChecked(true);
				} else {
					supervisionIcon.setVisibility(View.INVISIBLE);
				}
			} else {
				supervisionIcon.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * INVISIBLE rather than GONE, so the neighbouring views do not shift when delegation is
	 * toggled.
	 */
	private void updateManagerAssistantIcon(boolean isActivated) {
		if (managerAssistantIcon != null) {
			managerAssistantIcon.setVisibility(isActivated ? View.VISIBLE
					: View.INVISIBLE);
		}
	}
}
