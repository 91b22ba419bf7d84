/*
 * Acts as the on-screen display state while one conversation is shown. It arranges up to three
 * panes: the wall list on the left, the conversation fragment in the center, and a right pane that
 * shows history, search, favourites, participants or documents. Boolean flags record which panes
 * should be visible. setPanesVisibility pushes a layout to the DisplayHandler and the action bar,
 * and rebuildState restores the layout from those flags after an orientation change. The state
 * observes the current conversation from onWallEntrySelected until onStateExit, and moves to
 * StageDisplayed, DashboardDisplayed or SettingsDisplayed through context.setState.
 */
package com.lorrero.otc.gui.state_machine.states;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import com.cyrero.common.numbering.AlcDialRulesItem;
import com.cyrero.common.numbering.AlcNumberingRules;
import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.actionbar.AbAction;
import com.lorrero.otc.gui.animation.DisplayHandler;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.conversation.ConversationFragment;
import com.lorrero.otc.gui.conversation.data_sharing.DocumentListFragment;
import com.lorrero.otc.gui.conversation.im.HistoryLogListFragment;
import com.lorrero.otc.gui.conversation.im.ImSessionLauncher;
import com.lorrero.otc.gui.details.contactlist.ParticipantsFragment;
import com.lorrero.otc.gui.directory.DirectorySearchFragment;
import com.lorrero.otc.gui.favourites.FavouritesGridFragment;
import com.lorrero.otc.gui.favourites.FavouritesListFragment;
import com.lorrero.otc.gui.me_area.RoutingProfileDetailsFragment;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.gui.wall.WallFragment;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.StageWallItem;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.ContactMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.List;

public class ConversationDisplayed extends OnScreenDisplayState implements DirectorySearchFragment.DirectorySearchListener, WallItem.WallItemObserver {

    /**
     * Conversation being displayed. This state is registered as its observer, and
     * onWallEntrySelected moves that registration when another conversation is selected.
     */
    private Conversation conversation;
    /**
     * Fragments are created lazily by the show methods and added under their class's toString as
     * tag. refreshFragments looks them up again by that tag, and onStateExit removes all of them
     * except wallFragment.
     */
    private WallFragment wallFragment;                //left pane
    private ConversationFragment conversationFragment;    //center pane
    private DocumentListFragment documentListFragment;
    private HistoryLogListFragment historyLogFragment;
    FavouritesGridFragment favouritesGridFragment;
    FavouritesListFragment favouritesListFragment;
    /**
     * These are the intended layout flags that rebuildState reads. Entering full screen leaves
     * them unchanged, so leaving full screen in landscape can restore the previous layout.
     */
    boolean leftPaneVisible, conversationPaneVisible; //center pane
    ParticipantsFragment participantsFragment;
    DirectorySearchFragment directorySearchFragment;

    /**
     * While true, onShowLeftPanel and onShowRightPanel do nothing, and a back press first leaves
     * full screen.
     */
    boolean fullScreenPresentation = false;
    /**
     * showRightPaneContent sets this to true. The toggle methods reset it to false before calling
     * onShowRightPanel, because that method returns early when it is already true.
     */
    boolean rightPaneVisible = false;
    /**
     * Kept when the right pane hides, so reopening the pane shows the same content. DEFAULT is
     * rendered as the participants list.
     */
    RightPaneContent rightPaneContent = RightPaneContent.DEFAULT;

    /**
     * Derived from the conversation's media status by getConversationPaneContent. This class only
     * checks for IM, to avoid showing IM history twice.
     */
    public enum ConversationPaneContent {
        AUDIO("audio"),
        VIDEO("video"),
        SHARING("document sharing"),
        IM("instant messaging"),
        UNKNOWN("unknown");

        private String name;

        ConversationPaneContent(String n) {
            name = n;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * The order matters: panes are laid out first, then onWallEntrySelected assigns the
     * conversation field and registers as its observer. wallFragment is kept only when an activity
     * exists.
     */
    public ConversationDisplayed(OnScreenDisplayStateContext context, Conversation conversation, WallFragment wallFragment) {
        super(context);
        if (context.getActivity() != null) {
            this.wallFragment = wallFragment;
            OtcApplication.getActionBarMgr().init(context.getActivity());
        }

        if (context.isPortraitMode()) {
            setPanesVisibility(false, true, false);
            leftPaneVisible = false;
        } else {
            setPanesVisibility(true, true, false);
            leftPaneVisible = true;
        }

        // Update ActionBar
        OtcApplication.getActionBarMgr().setFields(AbAction.SET, 1116, conversation);

        // Uses the same weight that onShowRightPanel applies to every right-pane content except
        // history.
        context.getDisplayHandler().setRightPaneWeight(0.246F);
        conversationPaneVisible = true;
        onWallEntrySelected(conversation);
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * A Conversation becomes the displayed item, is marked read and seen, and its panes are
     * refreshed. Any other wall item hides the right pane and hands over to StageDisplayed.
     */
    @Override
    public void onWallEntrySelected(WallItem wallItem) {
        OLog.getLogger().verbose(TAG, "onWallEntrySelected(" + wallItem + ")");

        // Set the current conversation
        if (wallItem instanceof Conversation) {
            // Unregistering from the previous conversation first stops it from calling back into
            // this state once another one is displayed.
            if (conversation != null) {
                conversation.deleteObserver(this);
            }

            conversation = (Conversation) wallItem;
            conversation.addObserver(this);
        }

        // Without an activity, only the field and observer change. No UI work happens and no state
        // transition occurs, even for a non-conversation item.
        if (context != null && context.getActivity() != null) {
            // Move to front
            if (OtcApplication.getInstance().isApplicationLocked()) {
                DisplayHandler displayHandler = OtcApplication.getOnScreenDisplayStateContext().getDisplayHandler();
                if (displayHandler != null) {
                    // Force left pane to hidden state
                    OLog.getLogger().verbose(TAG, "bring to front activity: skipNextAnimation");
                    displayHandler.skipNextAnimation();

                    final boolean showLeftPanel = false;
                    final boolean showCenterPanel = true;
                    final boolean showRightPanel = false;
                    displayHandler.setVisibility(showLeftPanel, showCenterPanel, showRightPanel);
                    leftPaneVisible = false;
                    rightPaneVisible = false;

                    conversationPaneVisible = true;

                    // Hide the actionBar
                    ActionBar actionBar = context.getActivity().getActionBar();
                    if (actionBar != null) {
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                        }
                    }
                }
            }

            // Conversation
            if (wallItem instanceof Conversation) {

                // Read conversation if needed
                if (!conversation.isImRead()) {
                    conversation.setImRead(true);
                }
                if (!conversation.isSharingSeen()) {
                    conversation.setSharingSeen(true);
                }

                // showWallList also sets leftPaneVisible to true and highlights the new
                // conversation.
                if (leftPaneVisible) {
                    showWallList();
                }
                showConversation();

                // Update ActionBar
                OtcApplication.getActionBarMgr().setFields(AbAction.ADD, 1, conversation);

                // An open right pane stays open, but its fragment is refreshed for the new
                // conversation. In portrait it takes the whole screen; in landscape all three
                // panes are shown.
                if (rightPaneVisible) {
                    // Keep the right pane visible we replace the content by the current conversation
                    showRightPaneContent(false);
                    if (context.isPortraitMode()) {
                        setPanesVisibility(false, false, true);
                    } else {
                        setPanesVisibility(true, true, true);
                    }
                } else {
                    // Hide right pane if required
                    if (context.isPortraitMode()) {
                        setPanesVisibility(false, true, false);
                        leftPaneVisible = false;
                    }
                }
            } else {
                // Non-conversation, switch to StageDisplayed
                onHideRightPanel();
                context.setState(new StageDisplayed(context, wallItem, wallFragment));
            }

        }
    }

    /**
     * Reacts only to messages for the displayed conversation. It opens IM history in the right
     * pane through onShowIM, accepts a pending presentation, and marks the messages read.
     */
    @Override
    public void onImReceived(Conversation conversation) {
        if (context.getActivity() != null) {
            if (this.conversation.equals(conversation)) {
                onShowIM(conversation);

                if (this.conversation.getMediaStatus().isPresentation()) {
                    OtcApplication.getCommunicationMgr().acceptPresentation(this.conversation);
                }

                this.conversation.setImRead(true);
            }
        }
    }

    /**
     * Works as a toggle. If the right pane is hidden, or shows something other than participants,
     * the current rightPaneContent is shown. For example, hidden with DEFAULT gives
     * showParticipants, which sets PARTICIPANTS, so a second call reaches onHideRightPanel.
     */
    @Override
    public void onDetailSelected(WallItem data) {
        OLog.getLogger().verbose(TAG, "onDetailSelected(" + data.toString() + ") [toggle]");
        if (!rightPaneVisible || (rightPaneVisible && rightPaneContent != RightPaneContent.PARTICIPANTS)) {
            context.updateSearchAndFavouritesIcons(false, false);
            showRightPaneContent(false);
            if (context.isPortraitMode()) {
                setPanesVisibility(false, false, true);
                conversationPaneVisible = false;
            } else {
                if (leftPaneVisible) {
                    setPanesVisibility(true, true, true);
                } else {
                    setPanesVisibility(false, true, true);
                }
            }
        } else {
            onHideRightPanel();
        }
    }

    @Override
    public void onRoutingProfileSelected(RoutingProfile routingProfile, RoutingProfileDetailsFragment.RoutingProfileAction action) {
        //Switch to the Settings state and deliver the request to it
        SettingsDisplayed newState = new SettingsDisplayed(context);
        context.setState(newState);
        newState.onRoutingProfileSelected(routingProfile, action);
    }

    @Override
    public void onMsActionClicked(List<IMultiSelectable> items, int actionId) {
        // An empty selection is ignored. Any action, including an unknown id, closes the right
        // pane afterwards; the stage action closes it before leaving for StageDisplayed.
        if (items.size() > 0) {
            if (context.getActivity() != null) {
                switch (actionId) {
                    case R.id.contact_action_im:
                        OLog.getLogger().info(TAG, "<From GUI> Start IM session");
                        new ImSessionLauncher(context.getActivity(), items);
                        break;
                    case R.id.contact_action_add:
                        OLog.getLogger().info(TAG, "<From GUI> Add participants");
                        OtcApplication.getCommunicationMgr().addParticipants(conversation, items);
                        break;
                    case R.id.contact_action_stage:
                        // Only the first item is staged. getAllowedMsActions offers this action
                        // only when exactly one item is selected.
                        OLog.getLogger().info(TAG, "<From GUI> Put Contact on Stage");
                        List<Contact> contacts = new ArrayList<>();
                        contacts.add(OtcApplication.getContactMgr().resolveContact((Contact) items.get(0)));
                        // The pane is hidden here, before the state changes. The onHideRightPanel
                        // call after the switch then finds rightPaneVisible false and does
                        // nothing.
                        onHideRightPanel();
                        context.setState(new StageDisplayed(context, new StageWallItem(contacts), wallFragment));
                        break;
                    default:
                        OLog.getLogger().warn(TAG, "onMsActionClicked() unexpected actionId:" + actionId);
                }

                onHideRightPanel();
            }
        }
    }

    /**
     * Each clicked contact is added straight to the current conversation. Returning false in every
     * case leaves the click result negative for the caller.
     */
    @Override
    public boolean onMsItemClicked(IMultiSelectable data, boolean selected) {
        // Add "data" contact to the current conversation
        if (data instanceof Contact) {
            OtcApplication.getCommunicationMgr().addParticipant(conversation, (Contact) data);
        }

        return false;
    }

    /**
     * IM and add are always offered; stage is added only for a single item. For example, one
     * selected contact yields three action ids and two contacts yield two.
     */
    @Override
    public List<Integer> getAllowedMsActions(List<IMultiSelectable> items) {
        List<Integer> allowedActions = new ArrayList<>();
        allowedActions.add(R.id.contact_action_im);
        allowedActions.add(R.id.contact_action_add);

        if (items.size() == 1) {
            allowedActions.add(R.id.contact_action_stage);
        }

        return allowedActions;
    }

    @Override
    public Class<?> getSelectableItemType(Object data) {
        if (data instanceof Contact) {
            return Contact.class;
        } else {
            return null;
        }
    }

    @Override
    public boolean isMultiSelectAllowed() {
        return true;
    }

    @Override
    public boolean hasActionsOnMultipleSelection(Object data) {
        if (data instanceof Contact) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing when the left pane is already hidden. The flag is cleared even without an
     * activity, so rebuildState later treats the pane as hidden.
     */
    @Override
    public void onHideLeftPanel() {
        if (leftPaneVisible) {
            if (context.getActivity() != null) {
                if (context.isPortraitMode()) {
                    setPanesVisibility(false, true, false);
                } else {
                    if (rightPaneVisible) {
                        setPanesVisibility(false, true, true);
                    } else {
                        setPanesVisibility(false, true, false);
                    }
                }
            }

            leftPaneVisible = false;
        }
    }

    /**
     * Blocked in full screen and while the application is locked. In portrait the wall replaces
     * the other panes, and the current conversation is highlighted in it.
     */
    @Override
    public void onShowLeftPanel() {
        if (!leftPaneVisible && !fullScreenPresentation) {
            if (!OtcApplication.getInstance().isApplicationLocked()) {
                if (context.getActivity() != null) {
                    if (context.isPortraitMode()) {
                        setPanesVisibility(true, false, false);
                        wallFragment.highlightSelectedItem(conversation);
                    } else {
                        if (rightPaneVisible) {
                            setPanesVisibility(true, true, true);
                        } else {
                            setPanesVisibility(true, true, false);
                        }
                    }
                }

                leftPaneVisible = true;
            }
        }
    }

    /**
     * Unlike the show methods, the flag is cleared only when an activity exists. rightPaneContent
     * is kept for the next show, and in portrait the center pane becomes visible again.
     */
    @Override
    public void onHideRightPanel() {
        if (rightPaneVisible) {
            if (context.getActivity() != null) {
                rightPaneVisible = false;

                if (context.isPortraitMode()) {
                    setPanesVisibility(false, true, false);
                    conversationPaneVisible = true;
                } else {
                    if (leftPaneVisible) {
                        setPanesVisibility(true, true, false);
                    } else {
                        setPanesVisibility(false, true, false);
                    }
                }

                // Update UI
                context.updateSearchAndFavouritesIcons(false, false);
            }
        }
    }

    /**
     * Needs a displayed conversation. The fragment is placed before the visibility change so the
     * pane already has content when it appears. History gets a larger weight than the other
     * contents.
     */
    @Override
    public void onShowRightPanel() {
        if (!rightPaneVisible && conversation != null && !fullScreenPresentation) {
            if (!OtcApplication.getInstance().isApplicationLocked()) {

                // show right pane first then the animation is done
                showRightPaneContent(false);
                if (rightPaneContent == RightPaneContent.HISTORY) {
                    context.getDisplayHandler().setRightPaneWeight(0.32F);
                } else {
                    context.getDisplayHandler().setRightPaneWeight(0.246F);
                }

                if (context.getActivity() != null) {
                    if (context.isPortraitMode()) {
                        setPanesVisibility(false, false, true);
                        conversationPaneVisible = false;
                    } else {
                        if (leftPaneVisible) {
                            setPanesVisibility(true, true, true);
                        } else {
                            setPanesVisibility(false, true, true);
                        }
                    }
                }

                rightPaneVisible = true;
            }
        }
    }

    @Override
    public void onShowIM(Conversation conversation) {
        if (context.getActivity() != null) {

            context.updateSearchAndFavouritesIcons(false, false);

            if (getConversationPaneContent() != ConversationPaneContent.IM) { // IM is in the center pane, no need to display in the right pane
                // If history is already showing, nothing changes. Otherwise the flag is forced to
                // false so onShowRightPanel passes its guard and replaces whatever the right pane
                // holds with history.
                if (!rightPaneVisible || rightPaneContent != RightPaneContent.HISTORY) {
                    rightPaneVisible = false;
                    rightPaneContent = RightPaneContent.HISTORY;
                    onShowRightPanel();
                }
            }
        }
    }

    @Override
    public void onShowHideIM(Conversation conversation) {
        if (context.getActivity() != null) {

            context.updateSearchAndFavouritesIcons(false, false);

            if (getConversationPaneContent() != ConversationPaneContent.IM) { // IM is in the center pane, no need to display in the right pane
                if (rightPaneVisible && rightPaneContent == RightPaneContent.HISTORY) {
                    // return to default panel by keeping the same width
                    rightPaneContent = RightPaneContent.DEFAULT;
                    onHideRightPanel();
                } else {
                    rightPaneVisible = false;
                    rightPaneContent = RightPaneContent.HISTORY;
                    onShowRightPanel();
                }
            }
        }
    }

    @Override
    public void onShowHidePresentation(Conversation conversation) {
        if (context.getActivity() != null) {

            context.updateSearchAndFavouritesIcons(false, false);

            if (!conversation.getPresentation().getDocuments().isEmpty()) {
                if (rightPaneVisible && rightPaneContent == RightPaneContent.DOCUMENTS) {
                    rightPaneContent = RightPaneContent.DEFAULT;
                    onHideRightPanel();
                } else {
                    rightPaneVisible = false;
                    rightPaneContent = RightPaneContent.DOCUMENTS;
                    onShowRightPanel();
                }
            }
        }
    }

    /**
     * Entering full screen shows only the center pane but leaves leftPaneVisible and
     * rightPaneVisible untouched. Leaving full screen rebuilds the layout from them: in landscape
     * directly, and in portrait with the right pane taking precedence over the center.
     */
    @Override
    public void onShowHideFullScreenPresentation() {
        if (context.getActivity() != null) {
            if (!fullScreenPresentation) {
                // Switch into full screen mode
                setPanesVisibility(false, true, false);

                // Hide status bar and dim navigation bar
                context.getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);

                // Hide appBar
                OtcApplication.getActionBarMgr().setVisible(false);

                conversationFragment.setFullScreenMode(true);

                fullScreenPresentation = true;

            } else {
                // Exit from full screen mode
                if (context.isPortraitMode()) {
                    if (rightPaneVisible) {
                        setPanesVisibility(false, false, true);
                    } else {
                        setPanesVisibility(false, true, false);
                    }
                    conversationFragment.setFullScreenMode(false);
                } else {
                    setPanesVisibility(leftPaneVisible, true, rightPaneVisible);
                }

                // reshow status/navigation bar
                context.getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE);

                // show actionbar
                OtcApplication.getActionBarMgr().setVisible(true);

                conversationFragment.setFullScreenMode(false);

                fullScreenPresentation = false;
            }
        }
    }

    @Override
    public boolean isFullScreenPresentation() {
        return fullScreenPresentation;
    }

    @Override
    public void onShowHideFavourites() {
        if (context.getActivity() != null) {
            if (rightPaneVisible && rightPaneContent == RightPaneContent.FAVOURITES) {
                // return to default panel by keeping the same width
                rightPaneContent = RightPaneContent.DEFAULT;
                onHideRightPanel();
                context.updateSearchAndFavouritesIcons(false, false);
            } else {
                rightPaneVisible = false;
                rightPaneContent = RightPaneContent.FAVOURITES;
                onShowRightPanel();
            }
        }
    }

    @Override
    public void onShowHideSearchContacts() {
        if (context.getActivity() != null) {

            if (rightPaneVisible && rightPaneContent == RightPaneContent.SEARCH) {
                // return to default panel by keeping the same width
                rightPaneContent = RightPaneContent.DEFAULT;
                onHideRightPanel();

                context.updateSearchAndFavouritesIcons(false, false);
            } else {
                rightPaneVisible = false;
                rightPaneContent = RightPaneContent.SEARCH;
                onShowRightPanel();
            }
        }
    }

    @Override
    public void onShowHideParticipantsList(Conversation conversation) {
        if (context.getActivity() != null) {
            if (rightPaneVisible && rightPaneContent == RightPaneContent.PARTICIPANTS) {
                rightPaneContent = RightPaneContent.DEFAULT;
                onHideRightPanel();
            } else {
                rightPaneVisible = false;
                rightPaneContent = RightPaneContent.PARTICIPANTS;
                onShowRightPanel();
            }
        }
    }

    @Override
    public void onToggleFavouritesDisplayMode(boolean isOnFavouritesFragment) {
        if (context.getActivity() != null && rightPaneVisible && rightPaneContent == RightPaneContent.FAVOURITES) {
            showFavourites2();
        }
    }

    @Override
    public void onStateExit() {
        if (conversation != null) {
            conversation.deleteObserver(this);
        }

        // Update ActionBar
        OtcApplication.getActionBarMgr().setFields(AbAction.REMOVE, 1036);

        if (context.getActivity() != null) {
            OLog.getLogger().verbose(TAG, "<u> onStateExit() removing all fragments from the fragment manager");
            FragmentTransaction ft = context.getFragmentManager().beginTransaction();
            if (conversationFragment != null) {
                ft.remove(conversationFragment);
            }
            if (documentListFragment != null) {
                ft.remove(documentListFragment);
            }
            if (historyLogFragment != null) {
                ft.remove(historyLogFragment);
            }
            if (favouritesGridFragment != null) {
                ft.remove(favouritesGridFragment);
            }
            if (favouritesListFragment != null) {
                ft.remove(favouritesListFragment);
            }
            if (participantsFragment != null) {
                ft.remove(participantsFragment);
            }
            if (directorySearchFragment != null) {
                ft.remove(directorySearchFragment);
            }
            ft.commit();

        }
    }

    @Override
    public void onLandscapeMode() {
        refreshFragments();
    }

    @Override
    public void onPortraitMode() {
        refreshFragments();
    }


    /**
     * Each cached reference is replaced by whatever the manager now holds under that class's tag,
     * or null if nothing is found. A null reference makes the matching show method create a new
     * fragment. The layout is then rebuilt from the flags.
     */
    private void refreshFragments() {
        OLog.getLogger().verbose(TAG, "onOrientationChanged()");

        FragmentManager fm = context.getFragmentManager();

        wallFragment = (WallFragment) fm.findFragmentByTag(WallFragment.class.toString());
        conversationFragment = (ConversationFragment) fm.findFragmentByTag(ConversationFragment.class.toString());
        documentListFragment = (DocumentListFragment) fm.findFragmentByTag(DocumentListFragment.class.toString());
        historyLogFragment = (HistoryLogListFragment) fm.findFragmentByTag(HistoryLogListFragment.class.toString());
        favouritesGridFragment = (FavouritesGridFragment) fm.findFragmentByTag(FavouritesGridFragment.class.toString());
        favouritesListFragment = (FavouritesListFragment) fm.findFragmentByTag(FavouritesListFragment.class.toString());
        participantsFragment = (ParticipantsFragment) fm.findFragmentByTag(ParticipantsFragment.class.toString());
        directorySearchFragment = (DirectorySearchFragment) fm.findFragmentByTag(DirectorySearchFragment.class.toString());

        rebuildState();
    }

    @Override
    public void onAllCallsSelected(WallItem data) {
        context.setState(new DashboardDisplayed(context, 0));
    }

    @Override
    public void onCommunicationDelete(Conversation oldConv, Conversation newConv) {
        // Manage previous state
        if (conversation != null) {
            if (conversation.equals(newConv) || conversation.equals(oldConv)) {
                // If there is a "new" conversation we move to it
                if (newConv != null) {
                    onWallEntrySelected(newConv);
                } else {
                    // Move to default displayed state
                    context.setState(new DashboardDisplayed(context, 0));
                }
            }
        }

        // When the application is locked, exit the application
        if (OtcApplication.getInstance().isApplicationLocked()) {
            if (context.getActivity() != null) {
                context.getActivity().onExit();
            }
        }
    }

    @Override
    public void onMissedCallsSelected(WallItem data) {
        //show the spinner state for missed calls
        context.setSpinnerState(3);
        if (data == null) {
            context.setState(new DashboardDisplayed(context, 3));
        } else {
            context.setState(new StageDisplayed(context, data, null));
        }
    }

    @Override
    public void onMeetingsSelected(WallItem data) {
        context.setState(new DashboardDisplayed(context, 1));
    }

    @Override
    public void onVoiceMessagesSelected(WallItem data) {
        context.setState(new DashboardDisplayed(context, 2));
    }

    @Override
    public void onInstantMessagesSelected(WallItem data) {
        // Mirrors onMissedCallsSelected with the value 4 for both spinner and dashboard.
        context.setSpinnerState(4);
        if (data == null) {
            context.setState(new DashboardDisplayed(context, 4));
        } else {
            context.setState(new StageDisplayed(context, data, null));
        }
    }

    /**
     * Restores the layout with the priority right pane, then center pane, then default. In
     * portrait the left flag is cleared whenever another pane wins. The default case shows only
     * the wall in portrait and wall plus conversation in landscape.
     */
    @Override
    public void rebuildState() {

        // Check for left pane status
        if (leftPaneVisible) {
            showWallList();
        }

        // Check for right pane status
        if (rightPaneVisible) {
            showConversation();
            // Passing true lets a re-added search fragment be refilled with the query and results
            // that ContactMgr kept.
            showRightPaneContent(true);
            if (context.isPortraitMode()) {
                setPanesVisibility(false, false, true);
                leftPaneVisible = false;
            } else {
                setPanesVisibility(leftPaneVisible, true, true);
            }
        }

        // Check for center pane status
        else if (conversationPaneVisible) {

            showConversation();
            if (context.isPortraitMode()) {
                setPanesVisibility(false, true, false);
                leftPaneVisible = false;
            } else {
                setPanesVisibility(leftPaneVisible, true, false);
            }
        }

        // Default status
        else {
            if (context.isPortraitMode()) {
                setPanesVisibility(true, false, false);
                leftPaneVisible = true;
                conversationPaneVisible = false;
            } else {
                showConversation();
                setPanesVisibility(true, true, false);
                leftPaneVisible = true;
                conversationPaneVisible = true;
            }
        }

        // Update ActionBar
        OtcApplication.getActionBarMgr().setFields(AbAction.SET, 1116, conversation);

        // A search or favourites icon is marked active only when that content is actually visible
        // in the right pane.
        context.updateSearchAndFavouritesIcons(rightPaneVisible && rightPaneContent == RightPaneContent.SEARCH, rightPaneVisible && rightPaneContent == RightPaneContent.FAVOURITES);
    }

    @Override
    public void onWallScrollToNowRequested() {
        if (wallFragment != null) {
            wallFragment.scrollToNow();
        }

        // The wall is scrolled first, then this state is left for the dashboard.
        context.setState(new DashboardDisplayed(context, 0));
    }

    /**
     * Each press undoes one level. For example, in landscape with the left pane hidden and the
     * right pane shown: the first press reveals the left pane, the second hides the right pane,
     * and the third returns to the dashboard. When locked, the activity exits instead.
     */
    @Override
    public void onBackPressed() {
        if (!OtcApplication.getInstance().isApplicationLocked()) {
            if (fullScreenPresentation) {
                onShowHideFullScreenPresentation();
            } else if (!leftPaneVisible && !context.isPortraitMode()) {
                if (rightPaneVisible) {
                    setPanesVisibility(true, true, true);
                } else {
                    setPanesVisibility(true, true, false);
                }
                leftPaneVisible = true;
            } else if (rightPaneVisible) {
                if (context.isPortraitMode()) {
                    setPanesVisibility(false, true, false);
                } else {
                    setPanesVisibility(true, true, false);
                }
                rightPaneVisible = false;
            } else {
                // Return to default state
                context.setState(new DashboardDisplayed(context));
            }
        } else {
            context.getActivity().onExit();
        }
    }

    @Override
    public void onSpinnerStateChanged(int type) {
        // Marks the left pane visible and makes sure the wall fragment is attached before
        // refreshing it. The DisplayHandler's pane visibility is not changed here.
        showWallList();
        if (context.getActivity() != null) {
            if (wallFragment != null) {
                wallFragment.update();
            }
        }
    }

    /**
     * Setting the flag before the activity check keeps rebuildState consistent even when no UI
     * exists yet.
     */
    private void showWallList() {
        leftPaneVisible = true;

        if (context.getActivity() != null) {
            if (wallFragment == null) {
                wallFragment = new WallFragment();
            }
            // Running pending transactions first makes isAdded reflect earlier commits, so the
            // same fragment is not added twice. The other show methods do this for the same
            // reason.
            context.getFragmentManager().executePendingTransactions();
            if (!wallFragment.isAdded()) {
                FragmentTransaction ft = context.getFragmentManager().beginTransaction();
                ft.replace(R.id.leftPane, wallFragment, WallFragment.class.toString());
                ft.commit();
            }

            wallFragment.highlightSelectedItem(conversation);

            context.setBackgroundColor();
        }
    }

    private void showConversation() {
        conversationPaneVisible = true;

        if (context.getActivity() != null) {

            // If center pane is not already displayed, then display it before
            ConversationFragment f = (ConversationFragment) context.getActivity().getFragmentManager().findFragmentByTag(ConversationFragment.class.toString());
            if (conversationFragment == null) {
                conversationFragment = new ConversationFragment();
            } else if (f != null && !conversationFragment.equals(f)) {
                OLog.getLogger().error(TAG, "Bad fragment" + conversationFragment.getActivity() + "Current Activity: " + context.getActivity().toString());
            }

            // The fragment receives the conversation before it is attached, so its first display
            // already shows the current conversation.
            conversationFragment.update(conversation);
            context.getFragmentManager().executePendingTransactions();
            if (!conversationFragment.isAdded()) {
                FragmentTransaction ft = context.getFragmentManager().beginTransaction();
                ft.replace(R.id.centerPane, conversationFragment, ConversationFragment.class.toString());
                ft.commit();
            }
        }
    }

    /**
     * Marks the right pane visible, even without an activity, and dispatches on the content.
     * DEFAULT falls through to showParticipants, which rewrites the content as PARTICIPANTS.
     */
    private void showRightPaneContent(boolean fillSearchResult) {
        rightPaneVisible = true;
        switch (rightPaneContent) {
            case HISTORY:
                showHistoryLog();
                break;
            case SEARCH:
                showSearch2(fillSearchResult);
                break;
            case FAVOURITES:
                showFavourites2();
                break;
            case PARTICIPANTS:
                showParticipants();
                break;
            case DOCUMENTS:
                showDocumentList();
                break;
            default:
                showParticipants();
                break;
        }
    }

    /**
     * Unlike the other right-pane methods, this one does not set rightPaneContent. It is reached
     * only through the DOCUMENTS case, so the content is already set.
     */
    private void showDocumentList() {
        if (context.getActivity() != null) {
            if (documentListFragment == null) {
                documentListFragment = new DocumentListFragment();
            }
            documentListFragment.update(conversation);
            context.getFragmentManager().executePendingTransactions();
            if (!documentListFragment.isAdded()) {
                FragmentTransaction ft = context.getFragmentManager().beginTransaction();
                ft.replace(R.id.rightPane, documentListFragment, DocumentListFragment.class.toString());
                ft.commit();
            }
        }
    }

    private void showHistoryLog() {
        rightPaneContent = RightPaneContent.HISTORY;

        if (context.getActivity() != null) {
            if (historyLogFragment == null) {
                historyLogFragment = new HistoryLogListFragment();
            }
            historyLogFragment.update(conversation);
            context.getFragmentManager().executePendingTransactions();
            if (!historyLogFragment.isAdded()) {
                FragmentTransaction ft = context.getFragmentManager().beginTransaction();
                ft.replace(R.id.rightPane, historyLogFragment, HistoryLogListFragment.class.toString());
                ft.commit();
            }
        }
    }

    private void showParticipants() {
        rightPaneContent = RightPaneContent.PARTICIPANTS;

        if (context.getActivity() != null) {
            if (participantsFragment == null) {
                participantsFragment = new ParticipantsFragment();
            }
            participantsFragment.update(conversation);
            context.getFragmentManager().executePendingTransactions();
            if (!participantsFragment.isAdded()) {
                FragmentTransaction ft = context.getFragmentManager().beginTransaction();
                ft.replace(R.id.rightPane, participantsFragment, ParticipantsFragment.class.toString());
                ft.commit();
            }
        }
    }

    /**
     * Chooses between the grid and list fragments from the context's setting each time it runs, so
     * a mode toggle swaps the fragment in place.
     */
    private void showFavourites2() {
        rightPaneContent = RightPaneContent.FAVOURITES;

        if (context.isDisplayFavouritesAsGrid()) {
            if (favouritesGridFragment == null) {
                favouritesGridFragment = new FavouritesGridFragment();
            }

            context.getFragmentManager().executePendingTransactions();

            if (!favouritesGridFragment.isAdded()) {
                FragmentTransaction ft = context.getFragmentManager().beginTransaction();
                ft.replace(R.id.rightPane, favouritesGridFragment, FavouritesGridFragment.class.toString());
                OLog.getLogger().verbose(TAG, "showFavourites() < commit FragmentTransaction: replace(R.id.rightPane, new FavouritesGridFragment()");
                ft.commit();
            }
        } else {
            if (favouritesListFragment == null) {
                favouritesListFragment = new FavouritesListFragment();
            }

            context.getFragmentManager().executePendingTransactions();

            if (!favouritesListFragment.isAdded()) {
                FragmentTransaction ft = context.getFragmentManager().beginTransaction();
                ft.replace(R.id.rightPane, favouritesListFragment, FavouritesListFragment.class.toString());
                OLog.getLogger().verbose(TAG, "showFavourites() < commit FragmentTransaction: replace(R.id.rightPane, new FavouritesListFragment()");
                ft.commit();
            }
        }

        context.updateSearchAndFavouritesIcons(false, true);
    }

    /**
     * The listener is attached only when this method creates the fragment. Saved search results
     * are filled only when the fragment is being added again and the caller asks for it.
     */
    private void showSearch2(boolean fillSearchResult) {
        rightPaneContent = RightPaneContent.SEARCH;

        if (directorySearchFragment == null) {
            directorySearchFragment = new DirectorySearchFragment();
            directorySearchFragment.setListener(this);
        }

        context.getFragmentManager().executePendingTransactions();
        if (!directorySearchFragment.isAdded()) {
            FragmentTransaction ft = context.getFragmentManager().beginTransaction();

            ft.replace(R.id.rightPane, directorySearchFragment, DirectorySearchFragment.class.toString());

            if (fillSearchResult) {
                ContactMgr contactMgr = OtcApplication.getContactMgr();
                String query = contactMgr.getQuery();
                ArrayList<Contact> results = contactMgr.getSearchResults();
                ContactMgr.DirectorySearchType type = contactMgr.getSearchType();

                directorySearchFragment.fillQuery(query, results, type);
            }

            OLog.getLogger().verbose(TAG, "< commit FragmentTransaction: replace(R.id.contactsPane, new DirectorySearchFragment()");
            ft.commit();
        } else {
            OLog.getLogger().verbose(TAG, "showSearch() < no fragment replacement because rebuildState is false and contactsContainsSearch is already true");
        }

        context.updateSearchAndFavouritesIcons(true, false);
    }

    /**
     * Returns null whenever the right pane is hidden, so callers comparing with a content value
     * only match a pane that is actually on screen.
     */
    @Override
    public RightPaneContent getRightPaneContent() {
        if (!rightPaneVisible) {
            return null;
        } else {
            return rightPaneContent;
        }
    }

    /**
     * Priority is sharing, then audio, then IM. For example, an audio call with IM active gives
     * AUDIO, so IM history may still open in the right pane.
     */
    private ConversationPaneContent getConversationPaneContent() {
        if (conversation != null) {
            if (conversation.getMediaStatus().isPresentation() || conversation.getMediaStatus().isAppSharing()) {
                return ConversationPaneContent.SHARING;
            } else if (conversation.getMediaStatus().isAudio()) {
                return ConversationPaneContent.AUDIO;
            } else if (conversation.getMediaStatus().isIm()) {
                return ConversationPaneContent.IM;
            }
        }
        return ConversationPaneContent.UNKNOWN;
    }

    /**
     * Adds or removes action bar field 1 in step with the left pane. The pane flags are not
     * changed here; callers keep them in line.
     */
    private void setPanesVisibility(boolean showLeftPanel, boolean showCenterPanel, boolean showRightPanel) {
        if (showLeftPanel) {
            OtcApplication.getActionBarMgr().setFields(AbAction.ADD, 1);
        } else {
            OtcApplication.getActionBarMgr().setFields(AbAction.REMOVE, 1);
        }

        context.getDisplayHandler().setVisibility(showLeftPanel, showCenterPanel, showRightPanel);
    }

    // --- Observer callbacks ---

    @Override
    public void onReadCall() {
    }

    @Override
    public void onIMLoaded() {

    }

    @Override
    public void onCommunicationCapabilitiesChanged(Conversation conv) {

    }

    /**
     * During an audio-capable call that is not in the CONVERSATION state, a visible search pane is
     * replaced by the participants list.
     */
    @Override
    public void onCallStateChanged(final Conversation.CallState state) {

        if (conversation != null) {
            if (conversation.getCapabilities().isAudioCall()) {
                // If the call is not in conversation state and the right pane shows the search
                if (state != Conversation.CallState.CONVERSATION && getRightPaneContent() == RightPaneContent.SEARCH) {
                    rightPaneContent = RightPaneContent.PARTICIPANTS;
                    showRightPaneContent(false);
                }
            }
        }
    }

    /**
     * When IM becomes the center content, a visible history pane would show the same messages, so
     * it is hidden and reset to DEFAULT.
     */
    @Override
    public void onMediaStatusChanged(final Conversation conv) {
        switch (getConversationPaneContent()) {

            case IM:
                if (getRightPaneContent() == RightPaneContent.HISTORY) {    // Conversation is currently visible, so hide the history panel
                    rightPaneContent = RightPaneContent.DEFAULT;
                    onHideRightPanel();
                }
                break;


            default:
                break;
        }
    }

    @Override
    public void onParticipantListChanged(List<Contact> participants) {

    }

    @Override
    public void onLogListChanged() {

    }

    /**
     * Any participant status update refreshes the action bar's speaker from the displayed
     * conversation.
     */
    @Override
    public void onParticipantStatusUpdate(Contact contact, StatusInformation status) {
        if (conversation != null) {
            OtcApplication.getActionBarMgr().updateSpeaker(conversation.getSpeaker());
        }
    }

    @Override
    public void onImRead(Conversation conv) {

    }

    @Override
    public void onPendingStateChanged(boolean isPending) {

    }

    @Override
    public void onConversationDurationChanged(Conversation conv) {
        OtcApplication.getActionBarMgr().updateTimer();
    }

    @Override
    public void onDocumentUploadStatusChanged(boolean isUploading) {

    }

    /**
     * Clears the center fragment's spinner when the main activity regains focus; nothing happens
     * if that fragment has not been created.
     */
    @Override
    public void onMainActivityFocusGained() {
        // Remove "connecting" progressbar
        if (conversationFragment != null) {
            conversationFragment.setSpinnerState(false);
        }
    }


    /**
     * The typed query is turned into a phone number with the current dialing rule. A non-empty
     * result is shown as a single work-number contact in the search fragment, under the LOCAL
     * search type. An IllegalArgumentException is logged as information and any other exception as
     * an error; neither is rethrown.
     */
    @Override
    public void onSearchTextQuerySubmit(String query) {
        try {
            // try to build a phone number from the query
            // take the country dialing prefix into account
            final AlcDialRulesItem rule = OtcApplication.getInstance().getDialingRule();
            final String phoneNumber = AlcNumberingRules.getInstance().makePhoneNumber(rule, query);
            // A null or empty number leaves the search results unchanged.
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                Contact contact = new Contact();
                contact.addOtPhoneNumber(phoneNumber, Contact.PhoneType.WORK);
                ArrayList<Contact> phoneNumberList = new ArrayList<>();
                phoneNumberList.add(contact);
                // fill the result directory fragment with this fake result
                directorySearchFragment.fillQuery(query, phoneNumberList, ContactMgr.DirectorySearchType.LOCAL);
            }
        } catch (IllegalArgumentException e) {
            OLog.getLogger().info(TAG, "skip to add the participant to the conversation because " + query + " is not a valid phone number");
        } catch (Exception e) {
            OLog.getLogger().error(TAG, "can not add the participant (" + query + ") to the conversation: " + e.toString());
        }
    }

    @Override
    public void showHideScrollbarProgress(boolean isVisible) {
        conversationFragment.showHideScrollbarProgress(isVisible);
    }

    /**
     * Observers compare by identity, so only this exact state instance matches.
     */
    @Override
    public boolean equals(OtcObserver otcObserver) {
        return this == otcObserver;
    }
}
