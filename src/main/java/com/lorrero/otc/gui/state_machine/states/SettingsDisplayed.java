/*
 * Drives the settings ("me area") screen of the on-screen state machine across three panes: a menu
 * fragment on the left, a content fragment in the center and routing-profile details on the right.
 * Menu callbacks set meAreaContent, put the matching fragment into the center pane and choose
 * which panes are visible for the current orientation. Fragments are added under their class-name
 * tag, so after a rotation restoreFragmentReferences finds them again and rebuildState redraws
 * from meAreaContent and the pane flags. Leaving goes to DashboardDisplayed or
 * ConversationDisplayed, and onStateExit removes the content fragments in one transaction.
 */
package com.lorrero.otc.gui.state_machine.states;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.actionbar.AbAction;
import com.lorrero.otc.gui.animation.DisplayHandler;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.directory.DirectorySearchFragment;
import com.lorrero.otc.gui.me_area.ChangeUserPhotoFragment;
import com.lorrero.otc.gui.me_area.ConfigureVoicemailFragment;
import com.lorrero.otc.gui.me_area.MeAreaMenuFragment;
import com.lorrero.otc.gui.me_area.RoutingProfileDetailsFragment;
import com.lorrero.otc.gui.me_area.RoutingProfileDetailsFragment.RoutingProfileAction;
import com.lorrero.otc.gui.me_area.RoutingProfileListFragment;
import com.lorrero.otc.gui.me_area.SupervisionStateFragment;
import com.lorrero.otc.gui.me_area.UserInfoFragment;
import com.lorrero.otc.gui.me_area.UserPresenceFragment;
import com.lorrero.otc.gui.me_area.manager_assistant.AssistantFragment;
import com.lorrero.otc.gui.me_area.manager_assistant.ManagerFragment;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.ManagerAssistantMgr;

import java.util.ArrayList;
import java.util.List;

public class SettingsDisplayed extends OnScreenDisplayState {

    /**
     * Kinds of content the center pane can hold. Only USER_PROFILES, USER_INFORMATION, USER_PHOTO
     * and USER_PRESENCE are handled in showCurrentContent, so only those are re-shown by
     * rebuildState.
     */
    public enum MeAreaContent {
	DEFAULT("default content"),

	USER_PHOTO("change user photo"),

	USER_PRESENCE("manage user presence"),

	USER_INFORMATION("user information"),

	USER_PROFILES("routing profile list"),

	SUPERVISION_STATE("supervision state"),

	CONFIGURE_VOICEMAIL("configure Voicemail"),

	MANAGER_ASSISTANT("manager/assistant configuration");

	/**
	 * Readable label given to each constant, returned by toString instead of the constant name.
	 */
	private String name;

	private MeAreaContent(final String name) {
	    this.name = name;
	}

	@Override
	public String toString() {
	    return name;
	}
    }

    /**
     * Fragment references stay null until a show method creates them or restoreFragmentReferences
     * finds them by tag. The tag is Class.toString(), which is "class " followed by the full class
     * name.
     */
    MeAreaMenuFragment menuFragment = null;
    DirectorySearchFragment directorySearchFragment = null;
    RoutingProfileDetailsFragment routingProfileDetailsFragment = null;
    RoutingProfileListFragment routingProfileListFragment = null;
    UserInfoFragment userInfoFragment = null;
    ChangeUserPhotoFragment changeUserPhotoFragment = null;
    UserPresenceFragment userPresenceFragment = null;
    SupervisionStateFragment supervisionStateFragment = null;

    AssistantFragment assistantFragment = null;
    ManagerFragment managerFragment = null;
    ConfigureVoicemailFragment configureVoicemailFragment = null;

    /**
     * Which content the center pane holds. Each show method sets it, and rebuildState,
     * onBackPressed and showCurrentContent read it.
     */
    MeAreaContent meAreaContent = MeAreaContent.DEFAULT;
    /**
     * Profile given to the list fragment for highlighting and to the details fragment for display.
     * It may be null when no profile has been picked.
     */
    RoutingProfile routingProfile = null;

    /**
     * Mode the details fragment opens in. onBackPressed resets it to EDIT_PROFILE to leave create
     * mode.
     */
    RoutingProfileAction routingProfileAction = RoutingProfileAction.EDIT_PROFILE;

    /**
     * These flags mirror what setPaneVisibility last sent to the DisplayHandler. rebuildState and
     * onBackPressed use them to decide the next layout.
     */
    boolean leftPaneVisible = false;
    boolean centerPaneVisible = false;
    boolean rightPaneVisible = false;

    /**
     * The action bar is initialised only when an activity exists, but its fields and the
     * right-pane weight are set either way. Only the left flag is set here and the DisplayHandler
     * is not told about it.
     */
    public SettingsDisplayed(final OnScreenDisplayStateContext context) {
	super(context);

	if (context.getActivity() != null) {
	    OtcApplication.getActionBarMgr().init(context.getActivity());
	}
	OtcApplication.getActionBarMgr().setFields(AbAction.SET, 32);

	context.getDisplayHandler().setRightPaneWeight(0.539f);
	leftPaneVisible = true;
	// Adds the menu into the left pane when an activity is present.
	ensureMenuFragment();
    }

    @Override
    public void onPortraitMode() {
	// Both orientations take the same path: re-fetch the fragments, then rebuild.
	restoreFragmentReferences();
    }

    @Override
    public void onLandscapeMode() {
	restoreFragmentReferences();
    }

    /**
     * After a rotation the fragment manager holds fragment instances that differ from those in the
     * fields, so each field is re-read by its tag. A tag that is not found leaves the field null,
     * and the matching show method then creates a new fragment.
     */
    private void restoreFragmentReferences() {
	OLog.getLogger().verbose(TAG, "onOrientationChanged()");
	// Restore fragment references that the state machine needs
	final FragmentManager fragmentManager = context.getFragmentManager();
	menuFragment = (MeAreaMenuFragment) fragmentManager
		.findFragmentByTag(MeAreaMenuFragment.class.toString());
	directorySearchFragment = (DirectorySearchFragment) fragmentManager
		.findFragmentByTag(DirectorySearchFragment.class.toString());
	routingProfileDetailsFragment = (RoutingProfileDetailsFragment) fragmentManager
		.findFragmentByTag(RoutingProfileDetailsFragment.class
			.toString());
	routingProfileListFragment = (RoutingProfileListFragment) fragmentManager
		.findFragmentByTag(RoutingProfileListFragment.class.toString());
	userInfoFragment = (UserInfoFragment) fragmentManager
		.findFragmentByTag(UserInfoFragment.class.toString());
	changeUserPhotoFragment = (ChangeUserPhotoFragment) fragmentManager
		.findFragmentByTag(ChangeUserPhotoFragment.class.toString());
	userPresenceFragment = (UserPresenceFragment) fragmentManager
		.findFragmentByTag(UserPresenceFragment.class.toString());
	supervisionStateFragment = (SupervisionStateFragment) fragmentManager
		.findFragmentByTag(SupervisionStateFragment.class.toString());
	managerFragment = (ManagerFragment) fragmentManager
		.findFragmentByTag(ManagerFragment.class.toString());
	assistantFragment = (AssistantFragment) fragmentManager
		.findFragmentByTag(AssistantFragment.class.toString());
	configureVoicemailFragment = (ConfigureVoicemailFragment) fragmentManager
		.findFragmentByTag(ConfigureVoicemailFragment.class.toString());

	// Must run after the lookups so the show methods reuse the fragments found above and do not
	// add duplicates.
	rebuildState();
    }

    @Override
    public void rebuildState() {
	// Puts fragments back first and then picks the panes from the deepest pane that was visible.
	// In portrait only that pane is shown. For example, center visible and right hidden gives
	// (false, true, false). In landscape with USER_PROFILES all three panes are shown.
	ensureMenuFragment();
	showCurrentContent();
	showProfileDetailsIfNeeded();

	if (rightPaneVisible) {
	    if (context.isPortraitMode()) {
		setPaneVisibility(false, false, true);
	    } else {
		setPaneVisibility(true, true, true);
	    }
	} else if (centerPaneVisible) {
	    if (context.isPortraitMode()) {
		setPaneVisibility(false, true, false);
	    } else {
		// In landscape the right pane stays open for routing profiles because their details
		// fragment lives there.
		if (meAreaContent == MeAreaContent.USER_PROFILES) {
		    setPaneVisibility(true, true, true);
		} else {
		    setPaneVisibility(true, true, false);
		}
	    }
	} else {
	    if (context.isPortraitMode()) {
		setPaneVisibility(true, false, false);
	    } else {
		if (meAreaContent == MeAreaContent.USER_PROFILES) {
		    setPaneVisibility(true, true, true);
		} else {
		    setPaneVisibility(true, true, false);
		}
	    }
	}

	// Repeats the constructor's action bar and pane-weight setup, because a rebuild can follow an
	// activity recreation.
	if (context.getActivity() != null) {
	    OtcApplication.getActionBarMgr().init(context.getActivity());
	}
	OtcApplication.getActionBarMgr().setFields(AbAction.SET, 32);

	context.getDisplayHandler().setRightPaneWeight(0.539f);

    }

    /**
     * Keeps the three flags and the DisplayHandler in step. Changing visibility through the
     * handler directly would leave rebuildState and onBackPressed reading stale flags.
     */
    private void setPaneVisibility(final boolean left, final boolean center,
	    final boolean right) {
	leftPaneVisible = left;
	centerPaneVisible = center;
	rightPaneVisible = right;
	context.getDisplayHandler().setVisibility(left, center, right);
    }

    @Override
    public void onBackPressed() {
	// The first case cancels profile creation. It shows the user's current profile in edit mode
	// again and stays in this state.
	if (meAreaContent == MeAreaContent.USER_PROFILES
		&& routingProfileDetailsFragment != null
		&& routingProfileDetailsFragment.isInCreateMode()) {
	    routingProfile = OtcApplication.getRoutingMgr().getCurrentProfile();
	    routingProfileAction = RoutingProfileAction.EDIT_PROFILE;
	    routingProfileDetailsFragment.update(routingProfile, routingProfileAction);
	} else if (context.isPortraitMode()) {
	    if (rightPaneVisible) {
		setPaneVisibility(false, true, false);
	    } else if (centerPaneVisible) {
		setPaneVisibility(true, false, false);
	    } else {
		context.setState(new DashboardDisplayed(context));
	    }
	} else {
	    context.setState(new DashboardDisplayed(context));
	}

    }

    @Override
    public void onUserPresenceSelected() {
	// Nothing happens without an activity, and meAreaContent is left unchanged. The next animation
	// is skipped before the fragment swap. Portrait shows only the center pane, while landscape
	// keeps the menu beside it.
	if (context.getActivity() != null) {
	    final DisplayHandler displayHandler = context.getDisplayHandler();
	    if (displayHandler != null) {
		displayHandler.skipNextAnimation();
	    }
	    showUserPresence();
	    if (context.isPortraitMode()) {
		setPaneVisibility(false, true, false);
	    } else {
		setPaneVisibility(true, true, false);
	    }
	}
    }

    @Override
    public void onUserChangePhotoSelected() {
	// Same flow as onUserPresenceSelected, with the photo fragment.
	if (context.getActivity() != null) {
	    final DisplayHandler displayHandler = context.getDisplayHandler();
	    if (displayHandler != null) {
		displayHandler.skipNextAnimation();
	    }
	    showChangeUserPhoto();
	    if (context.isPortraitMode()) {
		setPaneVisibility(false, true, false);
	    } else {
		setPaneVisibility(true, true, false);
	    }
	}
    }

    @Override
    public void onUserInfoSelected() {
	// Same flow as onUserPresenceSelected, with the user info fragment.
	if (context.getActivity() != null) {
	    final DisplayHandler displayHandler = context.getDisplayHandler();
	    if (displayHandler != null) {
		displayHandler.skipNextAnimation();
	    }
	    showUserInfo();
	    if (context.isPortraitMode()) {
		setPaneVisibility(false, true, false);
	    } else {
		setPaneVisibility(true, true, false);
	    }
	}
    }

    @Override
    public void onUserConfigureVoiceMailSelected() {
	// Same flow as onUserPresenceSelected, with the voicemail fragment.
	if (context.getActivity() != null) {
	    final DisplayHandler displayHandler = context.getDisplayHandler();
	    if (displayHandler != null) {
		displayHandler.skipNextAnimation();
	    }
	    showConfigureVoicemail();
	    if (context.isPortraitMode()) {
		setPaneVisibility(false, true, false);
	    } else {
		setPaneVisibility(true, true, false);
	    }
	}
    }

    @Override
    public void onSupervisionStateSelected() {
	// Same flow as onUserPresenceSelected, with the supervision fragment.
	if (context.getActivity() != null) {
	    final DisplayHandler displayHandler = context.getDisplayHandler();
	    if (displayHandler != null) {
		displayHandler.skipNextAnimation();
	    }
	    showSupervisionState();
	    if (context.isPortraitMode()) {
		setPaneVisibility(false, true, false);
	    } else {
		setPaneVisibility(true, true, false);
	    }
	}
    }

    @Override
    public void onManagerAssistantSelected() {
	// Same flow as onUserPresenceSelected. The fragment shown depends on the user's manager or
	// assistant role.
	if (context.getActivity() != null) {
	    final DisplayHandler displayHandler = context.getDisplayHandler();
	    if (displayHandler != null) {
		displayHandler.skipNextAnimation();
	    }

	    showManagerAssistant();
	    if (context.isPortraitMode()) {
		setPaneVisibility(false, true, false);
	    } else {
		setPaneVisibility(true, true, false);
	    }
	}
    }

    @Override
    public void onRoutingProfileSelected(final RoutingProfile routingProfile,
	    final RoutingProfileAction routingProfileAction) {
	// The content kind, profile and action are stored before the activity check. A later
	// rebuildState still shows this profile even if no activity exists now.
	meAreaContent = MeAreaContent.USER_PROFILES;
	this.routingProfile = routingProfile;
	this.routingProfileAction = routingProfileAction;
	if (context.getActivity() != null) {
	    final DisplayHandler displayHandler = context.getDisplayHandler();
	    if (displayHandler != null) {
		displayHandler.skipNextAnimation();
	    }
	    OtcApplication.getActionBarMgr().setMeAreaButtonVisibility(
		    this.meAreaContent);
	    if (menuFragment != null) {
		// Highlights the routing profile entry in the menu, since this call can come from outside
		// the menu.
		menuFragment.selectMenuEntry(R.string.me_area_routing_profile);
	    }

	    // The list goes in the center pane, then the details go in the right pane. In portrait
	    // only the center is made visible.
	    showCurrentContent();
	    showProfileDetailsIfNeeded();

	    if (context.isPortraitMode()) {
		setPaneVisibility(false, true, false);
	    } else {
		setPaneVisibility(true, true, true);
	    }
	}
    }

    @Override
    public void onPhoneNumberSelected(final String phoneNumber) {
	// The number is forwarded to the details fragment and is dropped if no details fragment
	// exists.
	if (routingProfileDetailsFragment != null) {
	    routingProfileDetailsFragment.setOtherPhoneNumber(phoneNumber);
	}
    }

    @Override
    public void onStateExit() {
	// The add button is hidden, and each content fragment this state holds is removed in one
	// transaction. The menu fragment is not in the removal list.
	super.onStateExit();
	OtcApplication.getActionBarMgr().setButtonVisibilty(false,
		R.id.action_add);
	if (context.getActivity() != null) {
	    OLog.getLogger()
		    .verbose(TAG,
			    "<u> onStateExit() removing all fragments from the fragment manager");
	    final FragmentTransaction transaction = context.getFragmentManager()
		    .beginTransaction();
	    if (routingProfileDetailsFragment != null) {
		transaction.remove(routingProfileDetailsFragment);
	    }
	    if (routingProfileListFragment != null) {
		transaction.remove(routingProfileListFragment);
	    }
	    if (userInfoFragment != null) {
		transaction.remove(userInfoFragment);
	    }
	    if (changeUserPhotoFragment != null) {
		transaction.remove(changeUserPhotoFragment);
	    }
	    if (userPresenceFragment != null) {
		transaction.remove(userPresenceFragment);
	    }
	    if (directorySearchFragment != null) {
		transaction.remove(directorySearchFragment);
	    }
	    if (supervisionStateFragment != null) {
		transaction.remove(supervisionStateFragment);
	    }

	    if (managerFragment != null) {
		transaction.remove(managerFragment);
	    }

	    if (assistantFragment != null) {
		transaction.remove(assistantFragment);
	    }

	    if (configureVoicemailFragment != null) {
		transaction.remove(configureVoicemailFragment);
	    }
	    // A single commit covers all removals. When there is no activity, nothing is removed.
	    transaction.commit();
	}
    }

    @Override
    public void onWallEntrySelected(final WallItem item) {
	OLog.getLogger().verbose(TAG, "onWallEntrySelected(" + item + ")");

	// Only conversations are acted on. The spinner is reset to 0 before switching to
	// ConversationDisplayed with a null third argument.
	if (item instanceof Conversation) {
	    context.setSpinnerState(0);
	    context.setState(new ConversationDisplayed(context,
		    (Conversation) item, null));
	}
    }

    /**
     * user has selected an item that is selectable for multi-selection mode.
     * called immediately when item is clicked. not when an action in multi-
     * select mode is requested.
     *
     * The method must return whether the implementation has handled the event
     * or not. If it has handled the action, it must return true, otherwise
     * false to allow the system to perform fallback behavior.
     *
     * @param item
     *            the item that was clicked
     * @param checked
     *            true if item is now checked/selected/activated
     * @return true if this item has been handled completely
     */
    @Override
    public boolean onMsItemClicked(final IMultiSelectable item,
	    final boolean checked) {
	// A routing profile opens in edit mode in the right pane. In portrait the right pane is the
	// only one shown, and the panes are set before the details are filled in.
	if (item instanceof RoutingProfile) {
	    routingProfile = (RoutingProfile) item;
	    routingProfileAction = RoutingProfileAction.EDIT_PROFILE;
	    if (context.isPortraitMode()) {
		setPaneVisibility(false, false, true);
	    } else {
		setPaneVisibility(true, true, true);
	    }
	    showRoutingProfileDetails();
	}
	// A contact comes from the directory search fragment, which is looked up by tag rather than
	// through the field. The resolved contact becomes the details fragment's other user, and the
	// search fragment is dismissed. If the search fragment is not found, the click is ignored.
	if (item instanceof Contact) {
	    final Contact contact = (Contact) item;
	    final DirectorySearchFragment fragment = (DirectorySearchFragment) context
		    .getFragmentManager().findFragmentByTag(
			    DirectorySearchFragment.class.toString());
	    if (fragment != null) {
		if (routingProfileDetailsFragment != null) {
		    routingProfileDetailsFragment
			    .setOtherUser(OtcApplication.getContactMgr()
				    .resolveContact(contact));
		}
		fragment.dismiss();
	    }
	}
	// Returns true for every item, including types matched by neither branch.
	return true;
    }

    /**
     * user has selected multiple items and selected a contextual action to be
     * executed through the action mode. this event will be called when the user
     * clicks an action button.
     *
     * @param items
     *            all selected items in list
     * @param actionId
     *            the clicked actions resid
     */
    @Override
    public void onMsActionClicked(final List<IMultiSelectable> items,
	    final int actionId) {
	// An empty selection does nothing. Items that are not RoutingProfile are filtered out, so
	// deleteProfiles may receive an empty list.
	if (items.size() > 0) {
	    switch (actionId) {
	    case R.id.ms_action_delete:
		OLog.getLogger().info(TAG, "<From GUI> Delete a profile list");

		final List<RoutingProfile> profiles = new ArrayList<RoutingProfile>();
		for (final IMultiSelectable item : items) {
		    if (item instanceof RoutingProfile) {
			profiles.add((RoutingProfile) item);
		    }
		}
		OtcApplication.getRoutingMgr().deleteProfiles(profiles);
		break;

	    default:
		OLog.getLogger().warn(TAG,
			"onMsItemsSelected() unexpected actionId:" + actionId);
		break;
	    }
	}

    }

    /**
     * return the ids of the contextual actions allowed for this group of
     * selected items. Only routing profiles can be deleted.
     */
    @Override
    public List<Integer> getAllowedMsActions(final List<IMultiSelectable> items) {
	final ArrayList<Integer> list = new ArrayList<Integer>();

	// Only the first selected item is checked. For example, a selection of [RoutingProfile,
	// Contact] still allows delete.
	if (items.size() > 0) {
	    final IMultiSelectable selectedItem = items.get(0);
	    if (selectedItem instanceof RoutingProfile) {
		list.add(R.id.ms_action_delete);
	    }

	}
	return list;
    }

    /**
     * return the type of item, you want to multiselect.
     */
    @Override
    public Class<?> getSelectableItemType(final Object item) {
	// Returns null for items that are neither Contact nor RoutingProfile.
	Class<?> classType = null;
	if (item instanceof Contact) {
	    classType = Contact.class;
	} else if (item instanceof RoutingProfile) {
	    classType = RoutingProfile.class;
	}
	return classType;

    }

    /**
     * whether this state supports multi-selection through the contextual
     * action bar.
     */
    @Override
    public boolean isMultiSelectAllowed() {
	return true;
    }

    /**
     * return false, if no contextual actions should appear for the selected
     * item.
     */
    @Override
    public boolean hasActionsOnMultipleSelection(final Object item) {
	// Only routing profiles get contextual actions, which matches getAllowedMsActions offering
	// delete only for them.
	return item instanceof RoutingProfile;
    }

    /**
     * A new menu is created only if none is held. executePendingTransactions runs first so isAdded
     * also sees transactions that are committed but not yet run. Without it, two quick calls could
     * both add the fragment.
     */
    private void ensureMenuFragment() {
	if (context.getActivity() != null) {
	    if (menuFragment == null) {
		menuFragment = new MeAreaMenuFragment();
	    }
	    context.getFragmentManager().executePendingTransactions();
	    if (!menuFragment.isAdded()) {
		final FragmentTransaction transaction = context
			.getFragmentManager().beginTransaction();
		// Uses replace rather than add, so whatever was in the left pane is swapped out. The class
		// tag lets restoreFragmentReferences find this fragment later.
		transaction
			.replace(R.id.leftPane, menuFragment,
				MeAreaMenuFragment.class.toString());
		transaction.commit();
	    }
	}
    }

    private void showCurrentContent() {
	// DEFAULT and every kind not listed fall through, and the center pane is left as the fragment
	// manager has it.
	switch (meAreaContent) {
	case USER_PROFILES:
	    showRoutingProfileList();
	    break;
	case USER_INFORMATION:
	    showUserInfo();
	    break;
	case USER_PHOTO:
	    showChangeUserPhoto();
	    break;
	case USER_PRESENCE:
	    showUserPresence();
	    break;
	default:
	    break;
	}
    }

    private void showProfileDetailsIfNeeded() {
	// Only routing profiles use the right pane, so other content kinds add nothing there.
	switch (meAreaContent) {
	case USER_PROFILES:
	    showRoutingProfileDetails();
	    break;
	default:
	    break;
	}
    }

    private void showRoutingProfileList() {
	// meAreaContent is set even when there is no activity. Unlike the other center-pane show
	// methods, this one does not update the action bar buttons.
	meAreaContent = MeAreaContent.USER_PROFILES;
	if (context.getActivity() != null) {
	    if (routingProfileListFragment == null) {
		routingProfileListFragment = new RoutingProfileListFragment();
	    }
	    // Called before the isAdded check, so the highlight applies whether the fragment is new or
	    // already shown.
	    routingProfileListFragment.highlightProfile(routingProfile);
	    context.getFragmentManager().executePendingTransactions();
	    if (!routingProfileListFragment.isAdded()) {
		final FragmentTransaction transaction = context
			.getFragmentManager().beginTransaction();
		transaction.replace(R.id.centerPane, routingProfileListFragment,
			RoutingProfileListFragment.class.toString());
		transaction.commit();
	    }
	}
    }

    private void showRoutingProfileDetails() {
	// The details are updated before the fragment is attached, so a newly added fragment shows
	// routingProfile with routingProfileAction from the start.
	meAreaContent = MeAreaContent.USER_PROFILES;
	if (context.getActivity() != null) {
	    if (routingProfileDetailsFragment == null) {
		routingProfileDetailsFragment = new RoutingProfileDetailsFragment();
	    }
	    routingProfileDetailsFragment
		    .update(routingProfile, routingProfileAction);
	    context.getFragmentManager().executePendingTransactions();
	    if (!routingProfileDetailsFragment.isAdded()) {
		final FragmentTransaction transaction = context
			.getFragmentManager().beginTransaction();
		transaction.replace(R.id.rightPane,
			routingProfileDetailsFragment,
			RoutingProfileDetailsFragment.class.toString());
		transaction.commit();
	    }
	}
    }

    private void showUserInfo() {
	// The action bar buttons are updated for the new content kind even when there is no activity
	// to show a fragment in.
	meAreaContent = MeAreaContent.USER_INFORMATION;
	OtcApplication.getActionBarMgr().setMeAreaButtonVisibility(
		this.meAreaContent);
	if (context.getActivity() != null) {
	    if (userInfoFragment == null) {
		userInfoFragment = new UserInfoFragment();
	    }
	    context.getFragmentManager().executePendingTransactions();
	    if (!userInfoFragment.isAdded()) {
		final FragmentTransaction transaction = context
			.getFragmentManager().beginTransaction();
		transaction.replace(R.id.centerPane, userInfoFragment,
			UserInfoFragment.class.toString());
		transaction.commit();
	    }
	}
    }

    private void showConfigureVoicemail() {
	// Same pattern as showUserInfo, with the voicemail fragment in the center pane.
	meAreaContent = MeAreaContent.CONFIGURE_VOICEMAIL;
	OtcApplication.getActionBarMgr().setMeAreaButtonVisibility(
		this.meAreaContent);
	if (context.getActivity() != null) {
	    if (configureVoicemailFragment == null) {
		configureVoicemailFragment = new ConfigureVoicemailFragment();
	    }
	    context.getFragmentManager().executePendingTransactions();
	    if (!configureVoicemailFragment.isAdded()) {
		final FragmentTransaction transaction = context
			.getFragmentManager().beginTransaction();
		transaction.replace(R.id.centerPane, configureVoicemailFragment,
			ConfigureVoicemailFragment.class.toString());
		transaction.commit();
	    }
	}
    }

    private void showSupervisionState() {
	// Same pattern as showUserInfo, with the supervision fragment in the center pane.
	meAreaContent = MeAreaContent.SUPERVISION_STATE;
	OtcApplication.getActionBarMgr().setMeAreaButtonVisibility(
		this.meAreaContent);
	if (context.getActivity() != null) {
	    if (supervisionStateFragment == null) {
		supervisionStateFragment = new SupervisionStateFragment();
	    }
	    context.getFragmentManager().executePendingTransactions();
	    if (!supervisionStateFragment.isAdded()) {
		final FragmentTransaction transaction = context
			.getFragmentManager().beginTransaction();
		transaction.replace(R.id.centerPane, supervisionStateFragment,
			SupervisionStateFragment.class.toString());
		transaction.commit();
	    }
	}
    }

    private void showManagerAssistant() {
	// meAreaContent is set before the role is checked, so it reads MANAGER_ASSISTANT even when no
	// fragment can be shown.
	meAreaContent = MeAreaContent.MANAGER_ASSISTANT;
	OtcApplication.getActionBarMgr().setMeAreaButtonVisibility(
		this.meAreaContent);
	if (context.getActivity() != null) {
	    final ManagerAssistantMgr.MgrAssistantRole roleMgrAssistant = OtcApplication.getInstance().getUser_2()
		    .getRoleMgrAssistant();
	    // The user's manager or assistant role picks the fragment. Any other role only logs an
	    // error and leaves the center pane as it was.
	    switch (roleMgrAssistant) {
	    case MANAGER:
		if (managerFragment == null) {
		    managerFragment = new ManagerFragment();
		}
		context.getFragmentManager().executePendingTransactions();
		if (!managerFragment.isAdded()) {
		    final FragmentTransaction transaction = context
			    .getFragmentManager().beginTransaction();
		    transaction.replace(R.id.centerPane, managerFragment,
			    ManagerFragment.class.toString());
		    transaction.commit();
		}
		break;
	    case ASSISTANT:
		if (assistantFragment == null) {
		    assistantFragment = new AssistantFragment();
		}
		context.getFragmentManager().executePendingTransactions();
		if (!assistantFragment.isAdded()) {
		    final FragmentTransaction transaction = context
			    .getFragmentManager().beginTransaction();
		    transaction.replace(R.id.centerPane, assistantFragment,
			    AssistantFragment.class.toString());
		    transaction.commit();
		}
		break;
	    default:
		OLog.getLogger().error(TAG,
			"can not display manager or assistant fragment because I am not one of them!");
		break;
	    }

	}
    }

    private void showChangeUserPhoto() {
	// Same pattern as showUserInfo, with the photo fragment in the center pane.
	meAreaContent = MeAreaContent.USER_PHOTO;
	OtcApplication.getActionBarMgr().setMeAreaButtonVisibility(
		this.meAreaContent);
	if (context.getActivity() != null) {
	    if (changeUserPhotoFragment == null) {
		changeUserPhotoFragment = new ChangeUserPhotoFragment();
	    }
	    context.getFragmentManager().executePendingTransactions();
	    if (!changeUserPhotoFragment.isAdded()) {
		final FragmentTransaction transaction = context
			.getFragmentManager().beginTransaction();
		transaction.replace(R.id.centerPane, changeUserPhotoFragment,
			ChangeUserPhotoFragment.class.toString());
		transaction.commit();
	    }
	}
    }

    private void showUserPresence() {
	// Same pattern as showUserInfo, with the presence fragment in the center pane.
	meAreaContent = MeAreaContent.USER_PRESENCE;
	OtcApplication.getActionBarMgr().setMeAreaButtonVisibility(
		this.meAreaContent);
	if (context.getActivity() != null) {
	    if (userPresenceFragment == null) {
		userPresenceFragment = new UserPresenceFragment();
	    }
	    context.getFragmentManager().executePendingTransactions();
	    if (!userPresenceFragment.isAdded()) {
		final FragmentTransaction transaction = context
			.getFragmentManager().beginTransaction();
		transaction.replace(R.id.centerPane, userPresenceFragment,
			UserPresenceFragment.class.toString());
		transaction.commit();
	    }
	}
    }

    /**
     * request for scroll to now button clicks in wall view.
     */
    @Override
    public void onWallScrollToNowRequested() {
	// Leaves for DashboardDisplayed with 0 as its second argument.
	context.setState(new DashboardDisplayed(context, 0));
    }

}
