/*
 * Shows instant-message history in a list, taken either from a live Conversation, with an input
 * bar for sending, or from a stored IMWallItem, shown read-only with a spinner while its logs
 * load. The two update overloads switch the source: each stops observing the previous source,
 * observes the new one only when the fragment is added, and nulls the other source field. onResume
 * and onPause add and remove this fragment as observer, so callbacks arrive only while it is
 * resumed. Those callbacks refresh the adapter, the typing indicator and the input bar, and
 * emoticon picks return through onEmoticonSelected into the input.
 */
package com.lorrero.otc.gui.conversation.im;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.conversation.im.emoticon.EmoticonFragment;
import com.lorrero.otc.gui.conversation.im.emoticon.EmoticonTranslator;
import com.lorrero.otc.gui.conversation.im.widgets.IsTypingView;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.IMHistoryLog;
import com.lorrero.otc.infra.data_model.IMWallItem;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.List;

public class HistoryLogListFragment extends Fragment implements EmoticonFragment.EmoticonFragmentListener, WallItem.WallItemObserver{
    /****************** PRIVATE FIELDS ******************/
    private final String        LOG_TAG         = getClass().getSimpleName();

    private View                rootView;
    private RelativeLayout      addImLayout;
    /**
     * Replaced by reference with the current source's log list on each update and in onIMLoaded;
     * this initial empty list is what getIMHistoryLogs returns before any source is set.
     */
    private List<IMHistoryLog>  historyLogs     = new ArrayList<IMHistoryLog>();
    private HistoryLogListAdapter logsAdapter;
    private ListView            logsListView;
    private IsTypingView        isTypingView;
    private EditText            messageInput;
    private ProgressBar         spinner;
    private TextView            sessionClosedText;

    private EmoticonFragment    emoticonFragment;
    private ImageView           emoticonsButton;
    private ImageView           sendButton;

    /**
     * Source of the shown history: each update overload with a non-null argument sets one of these
     * two fields and nulls the other, so at most one is non-null afterwards.
     */
    private IMWallItem          imWallItem;
    private Conversation        conversation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OLog.getLogger().verbose(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }


    /***************** OVERRIDE METHODS *****************/
    public List<IMHistoryLog> getIMHistoryLogs() {
        return historyLogs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        OLog.getLogger().verbose(LOG_TAG, " onCreateView()");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // parent itself.
        View view = inflater.inflate(R.layout.history_log_list_fragment, parent, false);
        rootView = view;
        spinner   = (ProgressBar) view.findViewById(R.id.spinner_circle);
        logsListView  = (ListView) view.findViewById(R.id.logsListView);
        // The adapter starts empty and is filled when onViewCreated reapplies the current source
        // through update.
        logsAdapter = new HistoryLogListAdapter(view.getContext());
        logsListView.setAdapter(logsAdapter);
        isTypingView = (IsTypingView) view.findViewById(R.id.isTypingList);

        addImLayout = (RelativeLayout) view.findViewById(R.id.layoutAddIM);
        if(addImLayout != null){

            sendButton = (ImageView) addImLayout.findViewById(R.id.btnSendIM);
            if(sendButton != null){
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OLog.getLogger().info(LOG_TAG, "click send IM button");

                        // Sending needs non-empty text and a live conversation; with a wall item
                        // as source the input bar is GONE and conversation is null, so nothing is
                        // sent.
                        if(messageInput != null &&
                                !messageInput.getText().toString().isEmpty() &&
                                conversation != null){

                            String message = messageInput.getText().toString();
                            OLog.getLogger().verbose(LOG_TAG, "<LC> IM send button pressed. Text:" + message);
                            OtcApplication.getCommunicationMgr().sendIM(conversation, message);
                            // Clearing the field re-runs the TextWatcher below, whose
                            // afterTextChanged sees empty text and resets the user-is-typing flag.
                            messageInput.setText("");
                        }
                    }
                });
            }

            /* initialize emoticon fragment */
            emoticonFragment = new EmoticonFragment();
            // Retaining the instance keeps the same dialog object and its fields across activity
            // re-creation.
            emoticonFragment.setRetainInstance(true);
            emoticonFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
            emoticonsButton = (ImageView)view.findViewById(R.id.btnEmoticons);
            if(emoticonsButton != null){
                emoticonsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OLog.getLogger().info(LOG_TAG, "<From GUI> click emoticons button");

                        // The picker opens only while the fragment's view is not GONE.
                        if(rootView.getVisibility() != View.GONE) {

                            // The listener is set again before every show because
                            // onEmoticonSelected removes it after each pick.
                            emoticonFragment.setListener(HistoryLogListFragment.this);
                            emoticonFragment.show(OtcApplication.getOnScreenDisplayStateContext().
                                    getFragmentManager(), EmoticonFragment.class.toString());
                        }
                    }
                });
            }
        }

        messageInput = (EditText)addImLayout.findViewById(R.id.editTextIM);
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // s is the text before the edit, so the flag goes true only on the first character
                // typed into an empty field: typing "h" into "" reports typing, typing "i" after
                // it does not.
                if(s.length() == 0){
                    if(conversation != null){
                        conversation.setUserIsTyping(true);
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String sStr = s.toString();
                // Text made only of newlines is not sent: pressing Enter in an empty field gives
                // "\n", which is "" after stripping.
                if(!sStr.replaceAll("\n", "").isEmpty()){

                    // A newline anywhere acts as the send key and the whole field is sent as it
                    // is, newline included, so Enter after "hi" sends "hi\n".
                    if(sStr.contains("\n")) {
                        /* new line added => send message */

                        String message = messageInput.getText().toString();
                        OLog.getLogger().verbose(LOG_TAG, "<From GUI> IM contains \n => send. Text:" + message);
                        OtcApplication.getCommunicationMgr().sendIM(conversation, message);
                        // This setText re-enters the watcher with empty text: the nested
                        // onTextChanged does nothing and afterTextChanged clears the typing flag.
                        messageInput.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs when the field becomes empty, by sending or by deleting every character,
                // and reports the user as no longer typing.
                if(s.length() == 0){

                    if(conversation != null){
                        conversation.setUserIsTyping(false);
                    }
                }
            }
        });

        sessionClosedText = (TextView) view.findViewById(R.id.sessionClosedText);
        sessionClosedText.setText(R.string.no_other_participant);
        // With no conversation, or one whose contact list is empty, the input bar is hidden but
        // keeps its space and the no-participant notice shows; a null contact list counts as
        // having participants. update recomputes this later.
        if(conversation == null ||
                ((conversation != null) && ((conversation.getContacts() != null) && conversation.getContacts().size() == 0))){
            addImLayout.setVisibility(View.INVISIBLE);
            sessionClosedText.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Runs after onCreateView, so the views exist, and reapplies whichever source was set before
     * the view was created; if neither is set, update(null) does nothing.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(conversation != null){
            update(conversation);
        } else {
            update(imWallItem);
        }

    }

    /**
     * INVISIBLE keeps the fragment's layout space, unlike GONE.
     */
    public void hide() {
        if(rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches to a stored IM wall item shown read-only, so the input bar, typing indicator and
     * notice become GONE; a null item is ignored. If the item's logs are not filled yet, the
     * history manager is asked to fill them and the spinner shows until onIMLoaded.
     */
    public void update(IMWallItem item)
    {
        if(item != null) {
            if (conversation != null) {
                conversation.deleteObserver(this);
            }
            if (imWallItem != null) {
                imWallItem.deleteObserver(this);
            }
            // Registering only when added matches onResume, which registers the current source
            // once the fragment comes back to the foreground.
            if (isAdded()) {
                item.addObserver(this);
            }
            if(!item.isIMHistoryLogFilled()) {
                // ask for filling IM logs
                OtcApplication.getHistoryMgr().getIMHistory(item);
                if(spinner != null) {
                    // show spinner to wait for load
                    spinner.setVisibility(View.VISIBLE);
                }
            } else if(spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            conversation = null;
            imWallItem = item;
            // Until the item is filled this list may be partial or empty; onIMLoaded reads it
            // again.
            historyLogs = item.getHistoryLogs();
            if(logsAdapter != null) {
                logsAdapter.updateLogs(historyLogs);
            }

            if(isTypingView != null) {
                isTypingView.setText((List<Contact>)null);
                isTypingView.setVisibility(View.GONE);
            }
            if(addImLayout != null) {
                addImLayout.setVisibility(View.GONE);
            }
            if(sessionClosedText != null) {
                sessionClosedText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches to a live conversation: stops observing both previous sources, observes cc when
     * added, hides the spinner and shows the input bar unless the contact list is empty. A null cc
     * is ignored.
     */
    public void update(Conversation cc)
    {
        if(cc != null) {
            if (conversation != null) {
                conversation.deleteObserver(this);
            }

            conversation = cc;
            if (isAdded()) {
                conversation.addObserver(this);
            }

            if (imWallItem != null) {
                imWallItem.deleteObserver(this);
            }
            imWallItem = null;
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            if (addImLayout != null && sessionClosedText != null) {
                // A null contact list counts as having participants and keeps the input bar
                // visible; an empty list hides it and shows the notice, as in onCreateView and
                // onParticipantListChanged.
                boolean noContacts = conversation.getContacts() != null && conversation.getContacts().size() == 0;
                addImLayout.setVisibility(noContacts ? View.INVISIBLE : View.VISIBLE);
                sessionClosedText.setVisibility(noContacts ? View.VISIBLE : View.INVISIBLE);
            }
            historyLogs = conversation.getIMHistoryLog();
            if (logsAdapter != null) {
                logsAdapter.updateLogs(historyLogs);
            }

            if (isTypingView != null) {
                // conversation was just set to the non-null cc, so this always takes the else
                // branch.
                if (conversation == null) {
                    isTypingView.setText((List<Contact>) null);
                } else {
                    isTypingView.setText((List<Contact>) conversation.getIsTypingList());
                }
            }
        }
    }

    /**
     * onResume adds the current source's observer and onPause removes it, so no callbacks reach a
     * paused fragment.
     */
    @Override
    public void onResume() {
        if(conversation != null) {
            conversation.addObserver(this);
        }
        if(imWallItem != null) {
            imWallItem.addObserver(this);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if(conversation != null) {
            conversation.deleteObserver(this);
        }
        if(imWallItem != null) {
            imWallItem.deleteObserver(this);
        }
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * @return true if intern object is extern object
     */
    @Override
    public boolean equals(final OtcObserver otherObserver) {
        return (this == otherObserver);
    }

    @Override
    public void onCommunicationCapabilitiesChanged(Conversation conversation) {

    }

    @Override
    public void onCallStateChanged(Conversation.CallState newState) {

    }

    @Override
    public void onParticipantStatusUpdate(Contact ct, StatusInformation statusInfo) {

    }

    @Override
    public void onParticipantListChanged(List<Contact> contactList) {

        // Same rule as update(Conversation): any participant shows the input bar, none shows the
        // notice.
        if(addImLayout != null && sessionClosedText != null){
            if(contactList.size() > 0){
                addImLayout.setVisibility(View.VISIBLE);
                sessionClosedText.setVisibility(View.INVISIBLE);
            } else {
                //no more contacts in conversation
                addImLayout.setVisibility(View.INVISIBLE);
                sessionClosedText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onMediaStatusChanged(Conversation conv) {

    }

    @Override
    public void onDocumentUploadStatusChanged(boolean isUploading) {

    }

    @Override
    public void onPendingStateChanged(boolean arePendingEvents) {

    }

    @Override
    public void onLogListChanged() {

        // Logs are refreshed only from a conversation; with a wall item as source only the typing
        // indicator is cleared here, and that item's logs are refreshed in onIMLoaded.
        if(logsAdapter != null && conversation != null){
            logsAdapter.updateLogs(conversation.getIMHistoryLog());
        }

        if(isTypingView != null){
            if(conversation == null){
                isTypingView.setText((List<Contact>)null);
            }
            else {
                isTypingView.setText((List<Contact>)conversation.getIsTypingList());
            }
        }
    }

    @Override
    public void onReadCall() {

    }

    @Override
    public void onIMLoaded() {
        // Runs once the wall item's history is filled: hides the spinner and reloads the item's
        // logs. Whenever imWallItem is set, update has nulled conversation, so the typing
        // indicator is always cleared here.
        if(imWallItem != null) {

            if (spinner != null) {
                // hide spinner
                spinner.setVisibility(View.GONE);
            }

            historyLogs = imWallItem.getHistoryLogs();
            if (logsAdapter != null) {
                logsAdapter.updateLogs(historyLogs);
            }

            if (isTypingView != null) {
                if (conversation == null) {
                    isTypingView.setText((List<Contact>) null);
                } else {
                    isTypingView.setText((List<Contact>) conversation.getIsTypingList());
                }
            }
        }
    }

    @Override
    public void onImRead(Conversation conv) {

    }

    @Override
    public void onConversationDurationChanged(Conversation conv) {

    }

    /**
     * emoticonId is a drawable resource id from EmoticonFragment. The dialog is dismissed and its
     * listener removed, then the emoticon's text key is appended to the input and every key in the
     * text becomes an image 1.5 times the text size, e.g. 20 px text gives 30 px images, truncated
     * by the int cast.
     */
    @Override
    public void onEmoticonSelected(int emoticonId) {

        OLog.getLogger().verbose(LOG_TAG, "onEmoticonSelected( " + String.valueOf(emoticonId) + " )");

        if(emoticonFragment != null){
            emoticonFragment.removeListener();
            emoticonFragment.dismiss();
        }

        // Only the plain string is passed, so earlier image spans are rebuilt from their text keys
        // rather than kept.
        SpannableStringBuilder spStriBld = EmoticonTranslator.getSpannableString
                (messageInput.getText().toString(), getResources(),
                        emoticonId, (int) (messageInput.getTextSize() * 1.5));
        if(spStriBld != null) {
            messageInput.setText(spStriBld);
            messageInput.setSelection(messageInput.getText().length());
        }
        // keep the virtual keyboard shown once the dialog is closed
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);



    }


}
