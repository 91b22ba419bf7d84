/*
 * Hosts the conversation screen. From the conversation's media status it shows one of four child
 * views: audio/video, presentation sharing, application sharing or IM. It also shows a buttons bar
 * and an upload progress bar. update and the onResume/onPause pair manage its registration as
 * observer of the conversation and its presentation, and update registers only while the fragment
 * is added to an activity. Media-status callbacks re-run displayConversation and presentation
 * callbacks drive the sharing view. Several callbacks call the on-screen display state context to
 * leave full screen or hide the keyboard. A conversation may reach update before onCreateView, and
 * the views are filled once they exist.
 */
package com.lorrero.otc.gui.conversation;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.conversation.app_desk_sharing.ConversationAppSharingView;
import com.lorrero.otc.gui.conversation.data_sharing.ConversationSharingView;
import com.lorrero.otc.gui.conversation.im.ConversationImView;
import com.lorrero.otc.gui.stage.StageFragment;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.MediaStatus;
import com.lorrero.otc.infra.data_model.Presentation;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.List;

/**
 * <li>Fragment displaying the active media of a conversation (audio/video,
 * presentation, application sharing or IM).</li>
 */
public class ConversationFragment extends Fragment implements Presentation.PresentationObserver,
		WallItem.WallItemObserver {

	private final String LOG_TAG = getClass().getSimpleName();
	private View fragmentView;

	private ConversationAudioView audioView;
	private ConversationSharingView sharingView;
	private ConversationButtonsBar buttonBar;
	private ConversationAppSharingView appSharingView;
	private LinearLayout titleBar;
	private ConversationImView imView;
	private ProgressBar scrollbarProgress;

	/**
	 * Assigned from the hosting activity in onResume; the activity must implement
	 * StageFragment.StageListener.
	 */
	StageFragment.StageListener stageListener;
	/**
	 * Last non-null conversation given to update; the observer registrations in onResume and
	 * onPause follow it.
	 */
	Conversation conversation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView()");
		// Inflate the layout for this fragment
		fragmentView = inflater.inflate(R.layout.conversation_fragment, container, false);

		this.audioView = (ConversationAudioView) fragmentView.findViewById(R.id.conversation_audio_view);
		this.sharingView = (ConversationSharingView) fragmentView.findViewById(R.id.conversation_sharing_view);
		this.appSharingView = (ConversationAppSharingView) fragmentView
				.findViewById(R.id.conversation_app_sharing_view);
		this.imView = (ConversationImView) fragmentView.findViewById(R.id.conversation_im_view);

		this.buttonBar = (ConversationButtonsBar) fragmentView.findViewById(R.id.buttonBar);
		// Looked up from the root view, so the title bar may sit outside this fragment's layout;
		// setFullScreenMode checks it for null.
		this.titleBar = (ConversationButtonsBar) fragmentView.getRootView().findViewById(R.id.titleBar);

		scrollbarProgress = (ProgressBar) fragmentView.findViewById(R.id.scrollbar_progress);

		// update may have been called before the child views existed and then stored only the
		// field; re-running it here fills the views.
		if (conversation == null) {
			OLog.getLogger().warn(LOG_TAG, "<lc> onCreateView() conversation is null");
		} else {
			update(conversation);
		}
		return fragmentView;
	}

	/***************************************************************/
	public void hide() {
		// INVISIBLE keeps the fragment's layout space; nothing happens before onCreateView.
		if (fragmentView != null) {
			fragmentView.setVisibility(View.INVISIBLE);
		}
	}

	/***************************************************************/
	public void update(Conversation conversation) {
		// A null conversation is only logged; the stored conversation and registrations stay as
		// they were.
		if (conversation == null) {
			OLog.getLogger().warn(LOG_TAG, "updateGui(conversation: null)");
		} else {
			OLog.getLogger().verbose(LOG_TAG, "updateGui(conversation id: '" + conversation.getId() + "')");

			if (this.conversation != null) {
				OLog.getLogger().verbose(LOG_TAG,
						"<lc> <leak-test>" + this.hashCode()
								+ " update() delete observer from old conversation presentation");
				// Unregisters from both the old presentation and the old conversation before
				// switching, so the old ones stop calling back.
				this.conversation.getPresentation().deleteObserver(this);
				this.conversation.deleteObserver(this);
			}
			// Before the fragment is attached, isAdded is false and onResume does the registration
			// instead.
			if (isAdded()) { // add observer only if attached to
								// activity !!
				OLog.getLogger().verbose(LOG_TAG,
						"<lc> <leak-test>" + this.hashCode() + " update() add observer to new conversation presentation");
				conversation.getPresentation().addObserver(this);
				conversation.addObserver(this);
			}

			this.conversation = conversation;

			// The child views are set only after onCreateView; until then only the field is
			// stored.
			if (sharingView != null && audioView != null && imView != null && appSharingView != null) {
				// A null media status skips displayConversation, but the buttons bar is still
				// updated.
				if (conversation.getMediaStatus() == null) {
					OLog.getLogger().warn(LOG_TAG, "updateGui() conversation.getMediaStatus() is null");
				} else {
					displayConversation(conversation);
				}
				if (buttonBar != null) {
					buttonBar.update(conversation);
				}
			}
			if (scrollbarProgress != null) {
				showHideScrollbarProgress(conversation.isUploadInProgress());
			}
		}
	}

	/***************************************************************/
	@Override
	public void onResume() {
		// Registration here pairs with removal in onPause, so callbacks also arrive while the
		// fragment is resumed.
		if (conversation != null) {
			conversation.addObserver(this);

			// A null presentation is skipped here.
			if (conversation.getPresentation() != null) {
				OLog.getLogger().verbose(LOG_TAG,
						"<lc> <leak-test>" + this.hashCode() + " onResume() add observer to presentation");
				conversation.getPresentation().addObserver(this);
			}
		}

		super.onResume();
		try {
			// Rethrowing with the activity's text names the host that does not implement
			// StageListener; the fragment cannot run in such an activity.
			stageListener = (StageFragment.StageListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement StageListener");
		}
	}

	/***************************************************************/
	@Override
	public void onPause() {
		if (conversation != null) {
			conversation.deleteObserver(this);

			if (conversation.getPresentation() != null) {
				OLog.getLogger().verbose(LOG_TAG,
						"<lc> <leak-test>" + this.hashCode() + " onPause() delete observer from presentation");
				conversation.getPresentation().deleteObserver(this);
			}
		}

		super.onPause();
	}

	/***************************************************************/
	// Inherited from OtcObserver
	@Override
	public boolean equals(OtcObserver observer) {
		// Identity comparison so observer lists match this exact instance.
		return this == observer;
	}

	/***************************************************************/
	// Inherited from PresentationObserver
	@Override
	public void onPageChanged(Document document) {
		// Null documents are ignored, and so are pages that arrive before the sharing view exists.
		if (null != document) {
			if (sharingView != null) {
				// Initialize Presentation currentPage
				conversation.getPresentation().setCurrentDoc(document);
				// Only the page is refreshed here, whereas onDocumentChanged runs a full
				// sharingView.update.
				sharingView.updatePage(conversation);
			}
		}
	}

	/***************************************************************/
	@Override
	public void onDocumentChanged(Document document) {
		if (null != document) {
			if (sharingView != null) {
				// Initialize Presentation currentPage
				conversation.getPresentation().setCurrentDoc(document);

				sharingView.update(conversation);

				// The keyboard is hidden after switching to a new document.
				OtcApplication.getOnScreenDisplayStateContext().hideKeyboard();
			}
		}
	}

	@Override
	public void onDocumentListUpdated(List<Document> documents) {
		// The count comes from the conversation's presentation. When this side started the IM
		// session and the first document arrives (size 1), the presentation is shown; at size 2 or
		// more nothing happens.
		if (conversation.isImSessionInitiator() && conversation.getPresentation().getDocuments().size() == 1) {
			OtcApplication.getOnScreenDisplayStateContext().onShowHidePresentation(conversation);
		}
	}

	/***************************************************************/
	@Override
	public void onPresentationStopped() {
		OLog.getLogger().verbose(LOG_TAG,
				"<lc> <leak-test>" + this.hashCode() + " onPresentationStopped() => Presentation().setCurrentDoc(null)");
		// clear bitmap for all doc
		for (Document document : conversation.getPresentation().getDocuments()) {
			document.clearBitmaps();
		}
		// With no current document, the following sharingView.update clears the shown page.
		conversation.getPresentation().setCurrentDoc(null);
		sharingView.update(conversation); // sharingView MUST be
											// updated !!
		if (OtcApplication.getOnScreenDisplayStateContext().isFullScreenPresentation()) {
			// Leaves full screen when the presentation ends.
			OtcApplication.getOnScreenDisplayStateContext().onShowHideFullScreenPresentation();
		}
	}

	/***************************************************************/
	public void setFullScreenMode(boolean fullScreenMode) {
		// In full screen the buttons bar is hidden, and so is the title bar when it was found.
		buttonBar.setVisibility(fullScreenMode ? View.GONE : View.VISIBLE);
		if (titleBar != null) {
			titleBar.setVisibility(fullScreenMode ? View.GONE : View.VISIBLE);
		}
		// Lets the sharing view switch its full-screen button to match the mode.
		sharingView.updateFullScreenButton(fullScreenMode);
	}

	/***************************************************************/
	@Override
	public void onCommunicationCapabilitiesChanged(Conversation conversation) {

	}

	/***************************************************************/
	@Override
	public void onCallStateChanged(Conversation.CallState state) {

	}

	/***************************************************************/
	@Override
	public void onMediaStatusChanged(Conversation conversation) {
		if (conversation != null) {
			MediaStatus mediaStatus = conversation.getMediaStatus();

			// Full screen is kept while app sharing or presentation is active; it is left once
			// neither is.
			if (OtcApplication.getOnScreenDisplayStateContext().isFullScreenPresentation()
					&& !(mediaStatus.isAppSharing() || mediaStatus.isPresentation())) {
				OtcApplication.getOnScreenDisplayStateContext().onShowHideFullScreenPresentation();
			}

			// The keyboard is hidden and the child view is chosen again from the new media status.
			OtcApplication.getOnScreenDisplayStateContext().hideKeyboard();
			displayConversation(conversation);
		}
	}

	/***************************************************************/
	@Override
	public void onParticipantListChanged(List<Contact> participants) {

	}

	/***************************************************************/
	@Override
	public void onLogListChanged() {

	}

	/***************************************************************/
	@Override
	public void onParticipantStatusUpdate(Contact contact, StatusInformation status) {
		// Only when the contact equals the application's getUser_2() contact does the sharing
		// view's role view follow status.isLeader(); other contacts are ignored.
		if (OtcApplication.getInstance().getUser_2().equals(contact)) {
			sharingView.updateRoleView(status.isLeader());
		}
	}

	/***************************************************************/
	private void displayConversation(Conversation conversation) {

		// Without an activity no resources can be read, so the display is left unchanged.
		if (getActivity() != null) {
			// Inactive background by default; the app-sharing branch overrides it with black.
			OtcApplication.getOnScreenDisplayStateContext().getDisplayHandler()
					.setBackgroundColor(getActivity().getResources().getColor(R.color.BackgroundColorInactive));

			// PRESENTATION MODE
			if (conversation.getMediaStatus().isPresentation()) {
				audioView.setVisibility(View.GONE);
				sharingView.setVisibility(View.VISIBLE);
				imView.setVisibility(View.GONE);
				appSharingView.setVisibility(View.GONE);
				// Without a current document the sharing view is only made visible, not updated.
				if (conversation.getPresentation().getCurrentDoc() != null) {
					sharingView.update(conversation);
				}

			} // APPSHARING MODE
			else if (conversation.getMediaStatus().isAppSharing()) {

				OtcApplication.getOnScreenDisplayStateContext().getDisplayHandler()
						.setBackgroundColor(getActivity().getResources().getColor(R.color.Black));

				audioView.setVisibility(View.GONE);
				sharingView.setVisibility(View.GONE);
				imView.setVisibility(View.GONE);
				appSharingView.setVisibility(View.VISIBLE);
				appSharingView.update(conversation);

			}

			// Session mode : AUDIO, VIDEO or IM
			else if (conversation.getMediaStatus().isAudio() || conversation.getMediaStatus().isVideo()) {
				audioView.setVisibility(View.VISIBLE);
				sharingView.setVisibility(View.GONE);
				imView.setVisibility(View.GONE);
				appSharingView.setVisibility(View.GONE);

				audioView.update(conversation);

			} else if (conversation.getMediaStatus().isIm()) {
				audioView.setVisibility(View.GONE);
				sharingView.setVisibility(View.GONE);
				imView.setVisibility(View.VISIBLE);
				appSharingView.setVisibility(View.GONE);

				imView.update(conversation);
			} else {
				// No media matched, so the child views keep their previous visibility.
				OLog.getLogger().warn(LOG_TAG, "displayConversation : no active media !! ");
			}
		}
	}

	/***************************************************************/
	@Override
	public void onConversationDurationChanged(Conversation conversation) {

	}

	@Override
	public void onPendingStateChanged(boolean state) {

	}

	/**
	 * INVISIBLE rather than GONE keeps the progress bar's space in the layout.
	 */
	public void showHideScrollbarProgress(boolean show) {
		if (scrollbarProgress != null) {
			if (show) {
				scrollbarProgress.setVisibility(View.VISIBLE);
			} else {
				scrollbarProgress.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onDocumentUploadStatusChanged(boolean status) {
		// The upload status from the conversation drives the progress bar.
		showHideScrollbarProgress(status);
	}

	public void setSpinnerState(boolean active) {
		// Ignored until the sharing view exists.
		if (sharingView != null) {
			sharingView.setSpinnerState(active);
		}
	}

	@Override
	public void onReadCall() {

	}

	@Override
	public void onIMLoaded() {

	}

	@Override
	public void onImRead(Conversation conversation) {

	}
}
