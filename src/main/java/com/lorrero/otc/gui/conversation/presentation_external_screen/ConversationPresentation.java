/*
 * Mirrors a conversation's shared media on a secondary display as an Android Presentation dialog,
 * observing both the conversation and its presentation data while PresentationExternalScreen adds
 * and removes it as observer. showMedia makes either the document-sharing view or the app-sharing
 * view visible according to the media status. update may run before onCreate: it stores the
 * conversation but touches views only once onCreate has found them, and onCreate then replays
 * update for the stored conversation.
 */
package com.lorrero.otc.gui.conversation.presentation_external_screen;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.conversation.app_desk_sharing.ConversationAppSharingView;
import com.lorrero.otc.gui.conversation.data_sharing.ConversationSharingView;
import com.lorrero.otc.gui.stage.StageFragment;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.MediaStatus;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class  ConversationPresentation extends Presentation implements com.lorrero.otc.infra.data_model.Presentation.PresentationObserver, WallItem.WallItemObserver {
	private final String LOG_TAG = getClass().getSimpleName();
	private MainActivity                  mainActivity;
	private ConversationSharingView       sharingView;
	private ConversationAppSharingView    appSharingView;
	private View                          contentView;
	Conversation                          conversation;
	StageFragment.StageListener           stageListener;
	private Display                       externalDisplay;
	
	public ConversationPresentation(Context outerContext, Display display) {
		super(outerContext, display);
		// mainActivity is kept only when the context is a MainActivity; otherwise it stays null
		// and onPresentationStopped cannot hide the dialog through it.
		if (outerContext instanceof MainActivity)
			mainActivity = (MainActivity)outerContext;
		externalDisplay = display;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_presentation);
		
		// The casts require the layout to hold views of these types under these ids; until this
		// runs both fields are null, which update and several callbacks check for.
		sharingView = (ConversationSharingView)findViewById(R.id.conversation_sharing_view);
		appSharingView = (ConversationAppSharingView)findViewById(R.id.conversation_app_sharing_view);
		
		// The conversation is normally stored by an update call made before show(); that call
		// skipped the views because they were still null, so it is replayed here.
		if (conversation == null) {
			OLog.getLogger().warn(LOG_TAG,"<lc> onCreateView() conversation is null");
		} else {
			appSharingView.setDisplayExternalScreen(externalDisplay);
			update(conversation);
		}
	}

	@Override
	public void hide() {
		if (contentView != null) {
			contentView.setVisibility(View.INVISIBLE);
		}
		super.hide();
	}

	/**
	 * Updates the displayed media according to the conversation
	 */
	public void update(Conversation conversation) {
		if (conversation == null) {
			OLog.getLogger().warn(LOG_TAG, "updateGui(conversation: null)");
		} else {
			OLog.getLogger().verbose(LOG_TAG, "updateGui(conversation id: '" + conversation.getId() + "')");
			// Stored even when the views are missing, so onCreate can apply it later.
			this.conversation = conversation;
			if ((sharingView != null) && (appSharingView != null)) {
				// showMedia reads the media status without a null check, so a missing status is
				// only logged here.
				if (conversation.getMediaStatus() == null) {
					OLog.getLogger().warn(LOG_TAG, "updateGui() conversation.getMediaStatus() is null");
				} else {
					showMedia(conversation);
				}
			}
		}
	}

	/* OtcObserver */
	@Override
	public boolean equals(OtcObserver otherObserver) {
		// Observers are equal only when they are the same instance.
		return this == otherObserver;
	}

	@Override
	public void onPageChanged(Document doc) {
		if (doc != null && sharingView != null) {
			// The page's document becomes current before the view redraws, and only the page is
			// refreshed rather than the whole sharing view.
			conversation.getPresentation().setCurrentDoc(doc);
			sharingView.updatePage(conversation);
		}
	}

	/*
	 * Sets the new current document, refreshes the document view and hides
	 * the keyboard
	 */
	@Override
	public void onDocumentChanged(Document doc) {
		if (doc != null && sharingView != null) {
			// Unlike onPageChanged, a new document triggers a full sharing-view update.
			conversation.getPresentation().setCurrentDoc(doc);
			sharingView.update(conversation);
			OtcApplication.getOnScreenDisplayStateContext().hideKeyboard();
		}
	}

	@Override
	public void onDocumentListUpdated(List<Document> list) {
		// Acts only when this user initiated the IM session and the presentation holds exactly one
		// document; it then asks the display state context to show or hide the presentation for
		// this conversation.
		if (conversation.isImSessionInitiator() && conversation.getPresentation().getDocuments().size() == 1) {
			OtcApplication.getOnScreenDisplayStateContext().onShowHidePresentation(conversation);
		}
	}

	@Override
	public void onPresentationStopped() {
		OLog.getLogger().verbose(LOG_TAG, "<lc> <leak-test>"+hashCode()+" onPresentationStopped() => Presentation().setCurrentDoc(null)");
		// Bitmaps of every document are released, the current document is cleared and the sharing
		// view is refreshed without one, in that order.
		for (Document doc : conversation.getPresentation().getDocuments())
			doc.clearBitmaps();
		conversation.getPresentation().setCurrentDoc(null);
		sharingView.update(conversation);
		// The toggle is called only while in full screen, so here it leaves full screen.
		if (OtcApplication.getOnScreenDisplayStateContext().isFullScreenPresentation())
			OtcApplication.getOnScreenDisplayStateContext().onShowHideFullScreenPresentation();
		
		// Hiding goes through the owning manager, which also removes this object as observer of
		// the conversation and its presentation and dismisses the dialog.
		if (mainActivity != null && mainActivity.getPresentationExternalScreen() != null)
			mainActivity.getPresentationExternalScreen().hide(conversation);
	}

	@Override
	public void onReadCall() {
		// nothing to do here
	}

	@Override
	public void onIMLoaded() {
		// nothing to do here
	}

	@Override
	public void onCommunicationCapabilitiesChanged(Conversation modifiedConversation) {
		// nothing to do here
	}

	@Override
	public void onCallStateChanged(Conversation.CallState callState) {
		// nothing to do here
	}

	/*
	 * Leaves full screen if needed, hides the keyboard and shows the active media
	 */
	@Override
	public void onMediaStatusChanged(Conversation modifiedConversation) {
		if (modifiedConversation != null) {
			MediaStatus mediaStatus = modifiedConversation.getMediaStatus();
			if (OtcApplication.getOnScreenDisplayStateContext().isFullScreenPresentation()) {
				// Full screen is left only when neither app sharing nor presentation is still
				// active; if one of them stays active, full screen is kept and only the shown
				// media is switched.
				if (!mediaStatus.isAppSharing() && !mediaStatus.isPresentation())
					OtcApplication.getOnScreenDisplayStateContext().onShowHideFullScreenPresentation();
			}
			OtcApplication.getOnScreenDisplayStateContext().hideKeyboard();
			showMedia(modifiedConversation);
		}
	}

	@Override
	public void onParticipantListChanged(List<Contact> participants) {
		// nothing to do here
	}

	@Override
	public void onLogListChanged() {
		// nothing to do here
	}

	@Override
	public void onParticipantStatusUpdate(Contact participant, StatusInformation status) {
		// update leader status information
		// change should affect only current user
		if (OtcApplication.getInstance().getUser_2().equals(participant)) {
			// refresh the view
			sharingView.updateRoleView(status.isLeader());
		}
	}

	@Override
	public void onImRead(Conversation conv) {
		// nothing to do here
	}
	
	/**
	 * Shows the conversation media
	 */
	private void showMedia(Conversation conversation)  {
		// Presentation wins over app sharing when both flags are set; the other view is set to
		// GONE so it takes no layout space.
		if (conversation.getMediaStatus().isPresentation()) {
			
			sharingView.setVisibility(View.VISIBLE);
			appSharingView.setVisibility(View.GONE);
			// Without a current document the sharing view is made visible but not refreshed.
			if (conversation.getPresentation().getCurrentDoc() != null)
				sharingView.update(conversation);
			
		} else if (conversation.getMediaStatus().isAppSharing()) {
			sharingView.setVisibility(View.GONE);
			appSharingView.setVisibility(View.VISIBLE);
			appSharingView.update(conversation);
		} else {
			// With no active media both views keep their last visibility.
			OLog.getLogger().warn(LOG_TAG, "displayConversation : no active media !! ");
		}
	}

	@Override
	public void onConversationDurationChanged(Conversation modifiedConversation) {
		// nothing to do here
	}

	@Override
	public void onPendingStateChanged(boolean isPending) {
		// nothing to do here
	}

	@Override
	public void onDocumentUploadStatusChanged(boolean isUploadingDocument) {
		// nothing to do here
	}

	public void setSpinnerState(boolean state)  {
        // Calls made before onCreate are dropped.
        if (sharingView != null) {
            sharingView.setSpinnerState(state);
        }
	}

}
