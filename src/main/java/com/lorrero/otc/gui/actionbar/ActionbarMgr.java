/*
 * Drives the activity's action bar from a bit mask of AbField flags. setFields merges new flags
 * into displayFlags according to an AbAction, then update shows or hides each custom-view element
 * and options-menu item to match. init must run first so the custom layout and wall filter exist,
 * and onCreateOptionsMenu supplies the menu; while either is missing, the matching parts of update
 * are skipped. The current conversation is shared state read by the timer, speaker, quality
 * indicator and conversation buttons. The button-state helpers run after the menu pass in update
 * and override item visibility using application-wide managers.
 */
package com.lorrero.otc.gui.actionbar;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.meeting_edition.MeetingEditionTabFragment;
import com.lorrero.otc.gui.state_machine.states.SettingsDisplayed;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;

public class ActionbarMgr {
	
	private static final String TAG = ActionbarMgr.class.getSimpleName();

	/**
	 * Bit mask of AbField values for the elements to show. It starts at 0, so no flagged element
	 * is shown until setFields runs.
	 */
	private int							displayFlags;
	/**
	 * Set by init and onCreateOptionsMenu. While it is null, update skips all of its work.
	 */
	private Activity					activity;
	/**
	 * Options menu from onCreateOptionsMenu. Menu-item changes are skipped while it is null.
	 */
	private Menu 						menu;
	private final WallFilter 			wallFilter;
	/**
	 * Conversation whose duration, speaker, quality and capabilities feed the bar. It may be null,
	 * and then those elements are skipped or hidden.
	 */
	private Conversation				conversation;
	private boolean 					favouritesAsGrid		= true;
	/**
	 * Requested visibility, kept so applyVisibility can apply it again later; init sets it to
	 * true.
	 */
	private boolean						visible					= false;
	private boolean						searchChecked;
	private boolean						favouritesChecked;

	private MeetingEditionTabFragment.MeetingEditionContent       meetingEditionContent   = MeetingEditionTabFragment.MeetingEditionContent.SETTINGS;

	public ActionbarMgr() {
		wallFilter = new WallFilter();
	}


	/**
	 * Must run before update can find any element, because it installs custom_actionbar as the
	 * custom view and then shows the bar.
	 */
	public void init(final Activity activity) {
		OLog.getLogger().verbose(TAG, "<lc> init() ");
		this.activity = activity;

		ActionBar ab = activity.getActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Applies options 0 under the DISPLAY_SHOW_TITLE mask, which turns the built-in title off;
		// the custom view's abTitle shows the title instead.
		ab.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setCustomView(R.layout.custom_actionbar);

		wallFilter.init(activity);

		visible = true;
		ab.show();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		applyVisibility();
	}

	/**
	 * Pushes the stored flag to the ActionBar, and does nothing when there is no activity or no
	 * action bar.
	 */
	public void applyVisibility () {
		if (activity != null) {
			ActionBar ab = activity.getActionBar();
			if (ab != null) {
				if (visible) ab.show();
				else ab.hide();
			}
		}
	}

	public void setSpinnerState(int spinnerNewState) {
		wallFilter.setSpinnerState(spinnerNewState);
	}

	/**
	 * Keeps the menu so later flag changes can edit its items. The update call makes the freshly
	 * inflated items match the current flags.
	 */
	public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
		OLog.getLogger().info(TAG, "<lc> onCreateOptionsMenu()");
		this.activity = activity;
		this.menu = menu;
		
		// Inflate the menu; this adds items to the action bar if it is present.
		activity.getMenuInflater().inflate(R.menu.activity_menu, menu);
		
		update();

		return true;
	}
	
	public void onOptionsMenuClosed(Menu menu) {
		
	}

	/**
	 * Stores the checked states in fields, then applies them to the search and favourites items.
	 */
	public void updateSearchAndFavouritesIcons(boolean search, boolean favourites) {
		searchChecked = search;
		favouritesChecked = favourites;
		updateFavouriteSearchIcons();
	}


	private void updateFavouriteSearchIcons() {
		// A missing menu is skipped silently; only a missing activity is logged.
		if (activity != null) {
			if (menu != null) {
				OLog.getLogger().verbose(TAG, "updateActionBarFavouriteSearchIcons()");
				menu.findItem(R.id.action_search).setChecked(searchChecked);
				menu.findItem(R.id.action_favourites).setChecked(favouritesChecked);
			}
		} else {
			OLog.getLogger().warn(TAG, "updateActionBarIcons() : no activity !!!!");
		}
	}



	/** Set the visibility of a particular button on action bar(top menu) */
	public void setButtonVisibilty(boolean visible, int menuItemId) {
		// Calls are ignored until both activity and menu exist, and ids that are not in the menu
		// are also ignored.
		if (activity != null && menu != null) {
			MenuItem mi = menu.findItem(menuItemId);
			if ( mi != null )
				mi.setVisible(visible);
		}
	}

	// updates the action bar with the <fields> specified by the <flags> parameter
	public void setFields(AbAction action, int flags, Conversation conversation) {
		// Stored before the redraw so that update reads the new conversation.
		this.conversation = conversation;
		setFields(action, flags);
	}

	// updates the action bar with the <fields> specified by the <flags> parameter
	public void setFields(AbAction action, int flags) {
		OLog.getLogger().verbose(TAG, "setFields(" + action.toString() + ", " + flags + ")");
		int oldDisplayFlags = displayFlags;
		// Example: with displayFlags 3 (FILTER|TITLE), REMOVE 2 gives 3 & ~2 = 1, ADD 8 gives 9,
		// and SET 8 gives 8.
		switch (action) {
			case SET : displayFlags = flags; break;
			case REMOVE : displayFlags &= ~flags; break;
			case ADD : displayFlags |= flags; break;
		}
		// Redraws every time, even when the flags did not change.
		update();
	}

	/** redraw action bar with elements corresponding to current <displayFlags> **/
	private void update() {
		if (activity != null) {
			// Assumes init has installed the custom view. Each element lookup below may still
			// return null, and each is checked before use.
			View customView = activity.getActionBar().getCustomView();
			View spinner = customView.findViewById(R.id.abSpinner);
			View abTotalCounter = customView.findViewById(R.id.abTotalCounter);
			View abTitle = customView.findViewById(R.id.abTitle);
			View abTimer = customView.findViewById(R.id.abTimer);
			View abQualityIndicator = customView.findViewById(R.id.abQualityIndicator);
			View abSpeaker = customView.findViewById(R.id.abSpeaker);

			// One flag drives both the spinner and its total counter together.
			if ((displayFlags & AbField.AB_FILTER) != 0) {
				if (spinner != null) spinner.setVisibility(View.VISIBLE);
				if (abTotalCounter != null) abTotalCounter.setVisibility(View.VISIBLE);
			}
			else {
				if (spinner != null) spinner.setVisibility(View.GONE);
				if (abTotalCounter != null) abTotalCounter.setVisibility(View.GONE);
			}

			if (abTitle != null) {
				if ((displayFlags & AbField.AB_TITLE) != 0) abTitle.setVisibility(View.VISIBLE);
				else abTitle.setVisibility(View.GONE);
			}

			if (abTimer != null) {
				// INVISIBLE, unlike GONE, keeps the timer's layout space while it is hidden.
				if ((displayFlags & AbField.AB_TIMER) != 0) abTimer.setVisibility(View.VISIBLE);
				else abTimer.setVisibility(View.INVISIBLE);
				// Called even while the timer is hidden, but updateTimer only writes text when the
				// timer flag is set.
				updateTimer();
			}

            // The quality indicator also depends on this user preference, which defaults to off.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance());
            Boolean qualityIndicatorEnabled = preferences.getBoolean("pref_enable_call_quality_indicator", false);

			if (abQualityIndicator != null) {
				// All four conditions must hold for the icon to show; otherwise it is removed with
				// GONE.
				if (qualityIndicatorEnabled && (displayFlags & AbField.AB_QUALITY_INDICATOR) != 0 && conversation != null && conversation.getCapabilities().isAudioCall()) {
					// The argument is passed, but updateQualityIndicator reads the level from the
					// conversation itself to choose the icon.
					updateQualityIndicator(conversation.getQualityIndicator());
					abQualityIndicator.setVisibility(View.VISIBLE);
				} else {
					abQualityIndicator.setVisibility(View.GONE);
				}
			}

			if (abSpeaker != null) {
				if ((displayFlags & AbField.AB_SPEAKER) != 0) abSpeaker.setVisibility(View.VISIBLE);
				else abSpeaker.setVisibility(View.GONE);
				// Speaker text is refreshed only when there is a conversation, and updateSpeaker
				// writes nothing unless the speaker flag is set.
				if (conversation != null) {
					updateSpeaker(conversation.getSpeaker());
				}
			}

			ConversationTopButtonsBar mConversationTopButtonBar =
					(ConversationTopButtonsBar) customView.findViewById(R.id.conversationTopButtons);
			// The conversation, possibly null, is passed only while the conversation-buttons flag
			// is set. Otherwise null is passed.
			if( mConversationTopButtonBar != null) {
				if ((displayFlags & AbField.AB_CONVERSATION_BUTTONS) != 0) {
					mConversationTopButtonBar.update(conversation);
				} else {
					// update buttons to hide them
					mConversationTopButtonBar.update(null);
				}
			}

			updateMeetingEditionBar();

			updateCopyImClipboardBar();

			// The menu pass runs only after onCreateOptionsMenu has supplied the menu.
			if (menu != null) {
				boolean offlineActionsEnabled, offlineActionsInBar;
				// AB_OFFLINE_ACTIONS is 32|64 = 96, so either bit enables the items, and only bit
				// 32 places them in the bar. Example: flags 64 give enabled true and inBar false,
				// so SHOW_AS_ACTION_NEVER puts the items in the overflow menu.
				offlineActionsEnabled = (displayFlags & AbField.AB_OFFLINE_ACTIONS) != 0;
				offlineActionsInBar = (displayFlags & AbField.AB_OFFLINE_ACTIONS_IN_BAR) != 0;
				int showAsAction = offlineActionsInBar ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER;
				menu.findItem(R.id.action_hunting_group).setVisible(offlineActionsEnabled).setShowAsAction(showAsAction);
				menu.findItem(R.id.action_vm).setVisible(offlineActionsEnabled).setShowAsAction(showAsAction);
				// The unread-voicemail item is always hidden here; updateVMButtonState below shows
				// it when it is needed.
				menu.findItem(R.id.action_vm_unread).setVisible(false).setShowAsAction(showAsAction);
				menu.findItem(R.id.action_meeting).setVisible(offlineActionsEnabled).setShowAsAction(showAsAction);
				menu.findItem(R.id.action_dialer).setVisible(offlineActionsEnabled).setShowAsAction(showAsAction);
				menu.findItem(R.id.action_search).setVisible(offlineActionsEnabled).setShowAsAction(showAsAction);
				menu.findItem(R.id.action_favourites).setVisible(offlineActionsEnabled).setShowAsAction(showAsAction);
			}

			// These calls come after the menu pass and override the visibility it set for the
			// meeting, voicemail and hunting-group items. Moving them before the pass would let
			// the pass's values win.
			updateMeetingButtonState();
			updateVMButtonState();
			updateHuntingGroupButtonVisibility();
			updateHuntingGroupsButtonState();

			// When the help-buttons flag is set, the help and delete-all-log items are hidden;
			// when it is clear, they are shown.
			if ((displayFlags & AbField.AB_HELP_BUTTONS) != 0) {
				setButtonVisibilty(false, R.id.action_help);
				setButtonVisibilty(false, R.id.menu_delete_all_log);
			} else {
				setButtonVisibilty(true, R.id.action_help);
				setButtonVisibilty(true, R.id.menu_delete_all_log);
			}
		}
	}

	/**
	 * Shows the copy-IM clipboard bar only while AB_COPY_IM_CLIPBOARD is set, and hides it with
	 * GONE otherwise.
	 */
	private void updateCopyImClipboardBar(){
		if (activity != null) {
			View customView = activity.getActionBar().getCustomView();
			CopyIMClipboardTopButtonBar bar = (CopyIMClipboardTopButtonBar) customView.findViewById(R.id.copyImClipboardTopButton);
			if (bar != null) {
				if ((displayFlags & AbField.AB_COPY_IM_CLIPBOARD) != 0) {
					bar.setVisibility(View.VISIBLE);
				} else {
					bar.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * Can be called on its own without a full update, as setMeetingEditionContent does, and
	 * toggles only the meeting edition bar from its flag.
	 */
	private void updateMeetingEditionBar() {
		if (activity != null) {
			View customView = activity.getActionBar().getCustomView();
			MeetingEditionButtonsBar bar = (MeetingEditionButtonsBar) customView.findViewById(R.id.abMeetingEdition);
			if (bar != null) {
				if ((displayFlags & AbField.AB_MEETING_EDITION_BUTTONS) != 0) {
					bar.setVisibility(View.VISIBLE);
				} else {
					bar.setVisibility(View.GONE);
				}
			}
		}
	}

	/** updates the timer in the action bar with conversation's duration */
	public void updateTimer() {
		if (activity != null) {
			View abTimer = activity.getActionBar().getCustomView().findViewById(R.id.abTimer);
			// Writes only while the timer flag is set and a conversation exists. Audio calls get
			// the duration, and any other conversation gets empty text.
			if (abTimer != null && (displayFlags & AbField.AB_TIMER) != 0 && conversation != null) {
				if( conversation.getCapabilities() != null && conversation.getCapabilities().isAudioCall() ) {
                    ((TextView)abTimer).setText(conversation.getDuration());
				}
				else {
					((TextView)abTimer).setText("");
				}
            }
		}
	}

    /**
     * Levels 0 to 5 each select one icon, and any other level makes the view INVISIBLE. A level of
     * -1, a non-audio call, no conversation or the preference turned off removes it with GONE.
     * Without the quality flag, the view is left as it is.
     */
    public void updateQualityIndicator(int newQualityState) {
        if (activity != null) {
            ImageView abQualityIndicator = (ImageView) activity.getActionBar().getCustomView().findViewById(R.id.abQualityIndicator);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance());
            Boolean qualityIndicatorEnabled = preferences.getBoolean("pref_enable_call_quality_indicator", false);

            if (abQualityIndicator != null && (displayFlags & AbField.AB_QUALITY_INDICATOR) != 0) {
                if (conversation != null && qualityIndicatorEnabled){
                    if (conversation.getCapabilities() != null && conversation.getCapabilities().isAudioCall() &&
						conversation.getQualityIndicator() != -1) {
                        abQualityIndicator.setVisibility(View.VISIBLE);
                        // Default icon, replaced by the switch for levels 0 to 4 and re-set for
                        // level 5.
                        abQualityIndicator.setImageResource(R.drawable.network_call_quality_5);
                        switch (conversation.getQualityIndicator()){
                            case 0:
                                abQualityIndicator.setImageResource(R.drawable.network_call_quality_0);
                                break;
                            case 1:
                                abQualityIndicator.setImageResource(R.drawable.network_call_quality_1);
                                break;
                            case 2:
                                abQualityIndicator.setImageResource(R.drawable.network_call_quality_2);
                                break;
                            case 3:
                                abQualityIndicator.setImageResource(R.drawable.network_call_quality_3);
                                break;
                            case 4:
                                abQualityIndicator.setImageResource(R.drawable.network_call_quality_4);
                                break;
                            case 5:
                                abQualityIndicator.setImageResource(R.drawable.network_call_quality_5);
                                break;
                            default:
                                // An unknown level keeps the layout space but shows no icon.
                                abQualityIndicator.setVisibility(View.INVISIBLE);
                                break;
                            }
                    } else {
                        abQualityIndicator.setVisibility(View.GONE);
                    }
                }
                else {
                    abQualityIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

	/** updates the speaker name in the action bar
	 * @param contact : the current speaker */
	public void updateSpeaker(Contact contact) {
		if (activity != null) {
			View abSpeaker = activity.getActionBar().getCustomView().findViewById(R.id.abSpeaker);
			// Text is left untouched while the speaker flag is clear, and a null contact clears
			// it.
			if (abSpeaker != null && (displayFlags & AbField.AB_SPEAKER) != 0) {
				if (contact != null) ((TextView) abSpeaker).setText(contact.getDisplayName());
				else ((TextView) abSpeaker).setText("");
			}
		}
	}

	/** changes the title shown in the action bar */
	public void updateTitle(String title) {
		// Sets the text whatever the title flag is, so a title set while hidden appears as soon as
		// AB_TITLE is shown.
		if (activity != null) {
			View abTitle = activity.getActionBar().getCustomView().findViewById(R.id.abTitle);
			if (abTitle != null) {
				((TextView) abTitle).setText(title);
			}
		}
	}

	/**
	 * Hides every offline-action item and the add-meeting item, and shows the add item only for
	 * USER_PROFILES. displayFlags is not changed, so a later update restores the items from the
	 * flags.
	 */
	public void setMeAreaButtonVisibility(SettingsDisplayed.MeAreaContent content) {
		if (menu != null) {
			menu.findItem(R.id.action_hunting_group).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.action_vm).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.action_vm_unread).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.action_meeting).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.action_dialer).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.action_search).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.action_favourites).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		switch (content) {
			case USER_PROFILES :
				setButtonVisibilty(true, R.id.action_add);
				break;
			default :
				setButtonVisibilty(false, R.id.action_add);
				break;

		}
		setButtonVisibilty(false, R.id.action_add_meeting);
	}

	public void setDisplayFavouritesAsGrid(boolean fromGrid) {
		OLog.getLogger().verbose(TAG, "setDisplayFavouritesAsGrid(" + fromGrid + ")");
		this.favouritesAsGrid = fromGrid;
	}


	/** sets the conversation whose data the action bar displays */
	public void setConversation(Conversation conv) {
		// Does not redraw; the new conversation is used at the next update or by the next
		// per-field update call.
		conversation = conv;
	}


	/**
	 * Stores the content, then refreshes only the meeting edition bar's visibility from the flags.
	 */
	public void setMeetingEditionContent(MeetingEditionTabFragment.MeetingEditionContent content) {
		this.meetingEditionContent = content;
		updateMeetingEditionBar();
	}

	public WallFilter getWallFilterSpinner() {
		return wallFilter;
	}

	public void updateMeetingButtonState(){
        // With offline actions enabled, spinner state 1 swaps the meeting item for the add-meeting
        // item. The add item is hidden in both branches.
        boolean isVoiceAddMeetingFlow = OtcApplication.getOnScreenDisplayStateContext().getSpinnerState() == 1;
		if ((displayFlags & AbField.AB_OFFLINE_ACTIONS) != 0) {
			setButtonVisibilty(isVoiceAddMeetingFlow, R.id.action_add_meeting);
			setButtonVisibilty(isVoiceAddMeetingFlow ? false : true, R.id.action_meeting);
            setButtonVisibilty(false, R.id.action_add);
		} else {
			setButtonVisibilty(false, R.id.action_add_meeting);
			setButtonVisibilty(false, R.id.action_meeting);
            setButtonVisibilty(false, R.id.action_add);
        }
	}

	public void updateVMButtonState(){
		// While offline actions are enabled, exactly one of the two voicemail items is shown: the
		// unread one when the voice messaging manager reports that a bubble is needed.
		boolean hasUnreadVoiceMessages = OtcApplication.getVoiceMessagingMgr().isVMBubbleNeeded();
		if ((displayFlags & AbField.AB_OFFLINE_ACTIONS) != 0) {
			setButtonVisibilty(hasUnreadVoiceMessages ? false : true, R.id.action_vm);
			setButtonVisibilty(hasUnreadVoiceMessages ? true : false, R.id.action_vm_unread);
		} else {
			setButtonVisibilty(false, R.id.action_vm);
			setButtonVisibilty(false, R.id.action_vm_unread);
		}
	}

	public void updateHuntingGroupButtonVisibility() {
		// The hunting-group item shows only when offline actions are enabled and at least one
		// group exists.
		boolean hasHuntingGroups = OtcApplication.getHuntingGroupMgr().hasAtLeastOneHuntingGroup();
		if ((displayFlags & AbField.AB_OFFLINE_ACTIONS) != 0) {
			setButtonVisibilty(hasHuntingGroups, R.id.action_hunting_group);
		}
		else {
			setButtonVisibilty(false, R.id.action_hunting_group);
		}
	}

    public void updateHuntingGroupsButtonState() {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_hunting_group);
            // The icon reflects whether the hunting group manager reports a login; visibility is
            // left to updateHuntingGroupButtonVisibility.
            if (OtcApplication.getHuntingGroupMgr().isLogged()) {
                menuItem.setIcon(R.drawable.bt_hd_active);
            }
            else {
                menuItem.setIcon(R.drawable.bt_nohd_active);
            }
        }
    }
}
