/*
 * A horizontal bar of conversation action buttons (audio, video, messaging, document sharing, add
 * participant, participant list), whose visibility and highlight are recomputed from the current
 * conversation's capabilities, media status and call state, and from the right pane currently
 * shown. update switches to a new conversation and moves observer registration to it, but
 * registration happens only while the view is attached to a window; onAttachedToWindow and
 * onDetachedFromWindow keep that in step. Clicks are passed to the communication manager or the
 * on-screen display state context. Each handled click, and each capability, call state,
 * participant list or document list notification, ends in updateButtons, which gives every button
 * a MediaState through setButtonState.
 */
package com.lorrero.otc.gui.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;
import com.lorrero.otc.gui.utils.MultistateImageView;
import com.lorrero.otc.infra.data_model.CommunicationCapabilities;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.Presentation;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.List;

/**
 * Observes both the conversation and its presentation, so every register or unregister step below
 * is done on the two objects together.
 */
public class ConversationTopButtonsBar extends LinearLayout implements Presentation.PresentationObserver , WallItem.WallItemObserver {

    /**
     * Tag taken from the runtime class, so a subclass logs under its own name.
     */
    private final String LOG_TAG = getClass().getSimpleName();
    private final View rootView;
    private final View.OnClickListener clickListener;
    private Conversation conversation;

    /**
     * True between onAttachedToWindow and onDetachedFromWindow; update registers observers only
     * while it is set, so a bar that is off screen only stores the conversation.
     */
    private boolean attached;

    /*----------------------------------------------------------------------------------*/
    private enum MediaState {
        /**
         * UNAVAILABLE hides the button, AVAILABLE shows it neither active nor displayed, ACTIVE
         * shows it active only, and DISPLAYED shows it both active and displayed (see
         * setButtonState).
         */
        UNAVAILABLE("Unavailable"), AVAILABLE("Available"), ACTIVE("Active"), DISPLAYED("Displayed");
        @Override public String toString() {    return name;   }
        private MediaState(String name) {       this.name = name;   }
        private String name;
    };

    /*----------------------------------------------------------------------------------*/
    public ConversationTopButtonsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.conversation_top_button_bar, this);
        if (!isInEditMode())
        {
            OLog.getLogger().verbose(LOG_TAG, "<lc> ConversationButtonsBar constructor");
        }

        // With no conversation yet, updateButtons takes the null-capabilities branch and hides
        // every button; the loop at the end of the constructor also hides them and attaches the
        // shared listener.
        update(null);

        clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch(v.getId())
                {
                case R.id.btnAudio:
                    // A displayed audio button means this conversation already has audio, so the
                    // click returns early and also skips the final updateButtons refresh.
                    if (((MultistateImageView) v).isDisplayed())
                    {
                        OLog.getLogger().info(LOG_TAG, "<From GUI> click Audio button : no action because audio media already active");
                        return;
                    }
                    else
                    {
                        OLog.getLogger().info(LOG_TAG, "<From GUI> click Audio button");
                        if (conversation != null)
                        {
                            // A conference is joined through its call ID, while a two-party
                            // conversation has audio added to it; with no conversation the click
                            // only leads to a refresh.
                            if (conversation.isConference())
                            {
                                OtcApplication.getCommunicationMgr().joinMeetingWithAudio(conversation.getCallIds().getCallID());
                            }
                            else
                            {
                                OtcApplication.getCommunicationMgr().addAudioMedia(conversation);
                            }
                        }
                    }
                    break;
                case R.id.btnVideo:
                    // Only logged; updateButtons keeps this button hidden in every state.
                    OLog.getLogger().info(LOG_TAG, "<From GUI> click video button");
                    break;
                case R.id.btnMessaging:
                    OLog.getLogger().info(LOG_TAG, "<From GUI> click IM button");
                    OtcApplication.getOnScreenDisplayStateContext().onShowHideIM(conversation);
                    break;
                case R.id.btnShare:
                    // Sharing needs the activity for the file chooser; without one the click is
                    // logged and falls through to the refresh.
                    if(OtcApplication.getOnScreenDisplayStateContext().getActivity()==null)
                    {
                        OLog.getLogger().error(LOG_TAG, "<From GUI> click document sharing button without activity => do nothing");
                        break;
                    }
                    else
                        OLog.getLogger().info(LOG_TAG, "<From GUI> click document sharing button");
                        // With no documents yet the camera/file chooser is opened so one can be
                        // added; otherwise the presentation pane listing them is shown or hidden.
                        if(conversation.getPresentation().getDocuments().isEmpty())
                        {
                            OtcApplication.getOnScreenDisplayStateContext().getActivity().openCameraAndFileChooser();
                        }
                        else
                        {
                            OtcApplication.getOnScreenDisplayStateContext().onShowHidePresentation(conversation);
                        }
                    break;
                case R.id.btnAddParticipant:
                    OLog.getLogger().info(LOG_TAG, "<From GUI> click AddParticipant button");
                    OtcApplication.getOnScreenDisplayStateContext().onShowHideSearchContacts();
                    break;
                case R.id.btnDisplayParticipants:
                    OLog.getLogger().info(LOG_TAG, "<From GUI> click DisplayParticipants button");
                    OtcApplication.getOnScreenDisplayStateContext().onShowHideParticipantsList(conversation);
                    break;
                default:
                    OLog.getLogger().warn(LOG_TAG, "<From GUI> click an unexpected button");
                    break;
                }
                // Refreshing after the action lets the button of a newly shown pane switch to
                // DISPLAYED, since updateButtons reads the current right pane.
                updateButtons();
            }
        };

        // Only MultistateImageView children get the listener and start as GONE; other children of
        // the bar are left as the layout defines them.
        ViewGroup groupView = (ViewGroup) rootView.findViewById(R.id.topButtonBar);

        for(int i=0; i < groupView.getChildCount(); i++)
        {
            View view = groupView.getChildAt(i);
            if (view instanceof MultistateImageView)
            {
                view.setOnClickListener(clickListener);
                view.setVisibility(View.GONE);
            }
        }
    }

    /*----------------------------------------------------------------------------------*/
    /**
     * switch to the given conversation and refresh the buttons
     */
    public void update(Conversation conv) {
        OLog.getLogger().info(LOG_TAG, "update(Conversation)");
        // The old conversation and its presentation are unregistered before the field is
        // overwritten, so callbacks about the old conversation stop.
        if (conversation != null)
        {
            conversation.deleteObserver(this);
            OLog.getLogger().verbose(LOG_TAG, "<lc> <leak-test> update() delete observer from old conversation presentation");
            conversation.getPresentation().deleteObserver(this);
        }
        // When detached, the new conversation is only stored and onAttachedToWindow registers it
        // later; passing null clears the field, so updateButtons hides every button.
        if(conv!=null && attached)
        {
            conv.addObserver(this);
            OLog.getLogger().verbose(LOG_TAG, "<lc> <leak-test> update() add observer to new conversation presentation");
            conv.getPresentation().addObserver(this);
        }

        conversation = conv;

        updateButtons();
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public boolean equals(OtcObserver other) {
        // Equality with another observer is plain identity, not a field comparison.
        return this == other;
    }
    /*----------------------------------------------------------------------------------*/
    private void updateButtons()
    {
        // Without a conversation, or when it reports no capabilities, all six buttons are hidden.
        CommunicationCapabilities capabilities = (conversation == null)? null : conversation.getCapabilities();
        if (capabilities == null)
        {
            OLog.getLogger().info(LOG_TAG, "updateButtons(null)");
            setButtonState(R.id.btnMessaging, MediaState.UNAVAILABLE);
            setButtonState(R.id.btnAudio, MediaState.UNAVAILABLE);
            setButtonState(R.id.btnVideo, MediaState.UNAVAILABLE);
            setButtonState(R.id.btnShare, MediaState.UNAVAILABLE);
            setButtonState(R.id.btnAddParticipant, MediaState.UNAVAILABLE);
            setButtonState(R.id.btnDisplayParticipants, MediaState.UNAVAILABLE);
        }
        else
        {
            OLog.getLogger().info(LOG_TAG, "updateButtons() capabilities:" + capabilities.toString());

            // Messaging is hidden when IM is not allowed; with IM media on it is DISPLAYED while
            // the history pane is shown and ACTIVE otherwise; in all other cases it is AVAILABLE.
            if (!OtcApplication.getCommunicationMgr().isIMallowed())
            {
                setButtonState(R.id.btnMessaging, MediaState.UNAVAILABLE);
            }
            else if (conversation.getMediaStatus().isIm())
            {
                OnScreenDisplayState.RightPaneContent rightPane = getRightPaneContent();
                if (OnScreenDisplayState.RightPaneContent.HISTORY.equals(rightPane))
                    setButtonState(R.id.btnMessaging, MediaState.DISPLAYED);
                else
                    setButtonState(R.id.btnMessaging, MediaState.ACTIVE);
            }
            else
            {
                setButtonState(R.id.btnMessaging, MediaState.AVAILABLE);
            }

            // The order matters. Audio already on in this conversation gives DISPLAYED, which
            // makes clicks no-ops. Another ongoing audio conversation hides the button. After that
            // the escalation capability decides: a conference whose meeting item is not joinable
            // is hidden, while one with no meeting item, or a joinable one, is AVAILABLE.
            if(conversation.getMediaStatus().isAudio())
            {
                setButtonState(R.id.btnAudio, MediaState.DISPLAYED);
            }
            else if(OtcApplication.getCommunicationMgr().isAudioConversationOngoing())
            {
                setButtonState(R.id.btnAudio, MediaState.UNAVAILABLE);
            }
            else if(conversation.getLocalParticipantCapabilities().isAbleToMakeAudioEscalation())
            {
                // check if joinable
                if (conversation.isConference() && conversation.getMeetingItem() != null && !conversation.getMeetingItem().isJoinable()) {
                    setButtonState(R.id.btnAudio, MediaState.UNAVAILABLE);
                }
                else {
                    setButtonState(R.id.btnAudio, MediaState.AVAILABLE);
                }

            }
            else
            {
                setButtonState(R.id.btnAudio, MediaState.UNAVAILABLE);
            }

            // video is never offered
            setButtonState(R.id.btnVideo, MediaState.UNAVAILABLE);

            // Share is DISPLAYED while the documents pane is up. When IM is allowed it is
            // AVAILABLE whatever the documents. Otherwise it is AVAILABLE with no documents and
            // ACTIVE once the presentation holds at least one.
            OnScreenDisplayState.RightPaneContent rightPane = getRightPaneContent();
            if (OnScreenDisplayState.RightPaneContent.DOCUMENTS.equals(rightPane))
            {
                setButtonState(R.id.btnShare, MediaState.DISPLAYED);
            }
            else if(OtcApplication.getCommunicationMgr().isIMallowed())
            {
                setButtonState(R.id.btnShare, MediaState.AVAILABLE);
            }
            else if(conversation.getPresentation().getDocuments().isEmpty())
            {
                setButtonState(R.id.btnShare, MediaState.AVAILABLE);
            }
            else
            {
                setButtonState(R.id.btnShare, MediaState.ACTIVE);
            }

            // Adding participants is blocked only during audio, when the call is not in
            // CONVERSATION state or the local participant cannot add audio participants. For
            // example, audio on, state CONVERSATION and the capability true give AVAILABLE, or
            // DISPLAYED while the search pane is shown.
            if (conversation.getMediaStatus().isAudio() &&
                    (conversation.getCallState() != Conversation.CallState.CONVERSATION || !conversation.getLocalParticipantCapabilities().isAbleToAddAudioParticipant()))
            {
                setButtonState(R.id.btnAddParticipant, MediaState.UNAVAILABLE);
            }
            else
            {
                setButtonState(R.id.btnAddParticipant, OnScreenDisplayState.RightPaneContent.SEARCH.equals(getRightPaneContent()) ? MediaState.DISPLAYED : MediaState.AVAILABLE);
            }

            // The participants button stays visible whenever capabilities exist, and is DISPLAYED
            // while the participants pane is shown.
            setButtonState(R.id.btnDisplayParticipants, (OnScreenDisplayState.RightPaneContent.PARTICIPANTS.equals(getRightPaneContent())) ? MediaState.DISPLAYED : MediaState.AVAILABLE);
        }
    }
    /*----------------------------------------------------------------------------------*/
    private OnScreenDisplayState.RightPaneContent getRightPaneContent()
    {
        // Read fresh on every call, so button states follow pane changes made by the click
        // handlers.
        return OtcApplication.getOnScreenDisplayStateContext().getCurrentState().getRightPaneContent();
    }
    /*----------------------------------------------------------------------------------*/
    private void setButtonState(int id, MediaState state) {
        // An id missing from the inflated layout is skipped with no error.
        MultistateImageView view = (MultistateImageView) rootView.findViewById(id);
        if(view==null)
            return;
        // GONE rather than INVISIBLE, so hidden buttons take no layout space.
        if ( state == MediaState.UNAVAILABLE ) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            switch (state) {
            case DISPLAYED:
                view.setActive(true);
                view.setDisplayed(true);
                break;
            case ACTIVE:
                view.setActive(true);
                view.setDisplayed(false);
                break;
            case AVAILABLE:
            default:
                view.setActive(false);
                view.setDisplayed(false);
                break;
            }
            }
    }

    /*----------------------------------------------------------------------------------*/
    @Override
    protected void onAttachedToWindow() {
        // The flag is set before registering, so a later update call registers on its own; this
        // mirrors onDetachedFromWindow.
        attached = true;

        if(conversation!=null){
            conversation.addObserver(this);
            OLog.getLogger().verbose(LOG_TAG, "<lc> <leak-test> onAttachedToWindow() add observer to presentation");
            conversation.getPresentation().addObserver(this);
        }
        super.onAttachedToWindow();
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    protected void onDetachedFromWindow()
    {
        // Unregistering on detach stops callbacks to a view that is off screen; the conversation
        // field is kept, so reattaching registers again.
        attached = false;
        if(conversation!=null)
        {
            conversation.deleteObserver(this);
            OLog.getLogger().verbose(LOG_TAG, "<lc> <leak-test> onDetachedFromWindow() delete observer from presentation");
            conversation.getPresentation().deleteObserver(this);
        }

        super.onDetachedFromWindow();
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onCommunicationCapabilitiesChanged(Conversation conversation)
    {
        // A capability change can show or hide any button, so all states are recomputed.
        updateButtons();
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onMediaStatusChanged(Conversation conversation)
    {
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onCallStateChanged(Conversation.CallState callState)
    {
        // The call state feeds the add-participant rule, so states are recomputed.
        updateButtons();
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onParticipantListChanged(List<Contact> participants) {
        // Participant changes can alter the local capabilities read by the audio and
        // add-participant rules.
        updateButtons();
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onLogListChanged()
    {
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onReadCall()
    {
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onIMLoaded()
    {
    }
    @Override
    public void onParticipantStatusUpdate(Contact contact, StatusInformation newStatus){}
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onImRead(Conversation conversation) {
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onPageChanged(Document doc) {
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onDocumentChanged(Document doc) {
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onDocumentListUpdated(List<Document> docs) {
        // When IM is not allowed, a document list change can move share between AVAILABLE and
        // ACTIVE.
        updateButtons();
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onPresentationStopped() {
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onConversationDurationChanged(Conversation conversation) {
    }
    /*----------------------------------------------------------------------------------*/
    @Override
    public void onPendingStateChanged(boolean b) {
    }

    @Override
    public void onDocumentUploadStatusChanged(boolean uploading) {
    }
}
