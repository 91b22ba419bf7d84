/*
 * Builds a notification view for an incoming conversation and places it on an OtcToastStack. After
 * wiring the views it picks content by media type: a read presentation with IM shows the document
 * name, an IM shows the last message and sender, and anything else shows the avatar model's main
 * text. Read messages lose the buttons, and IM cases post a delayed removal. Answer and reject
 * remove the toast and pass the conversation to CommunicationMgr.
 */
package com.lorrero.otc.gui.conversation.incoming;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.Avatar;
import com.lorrero.otc.gui.avatar.data_model.CommunicationAvatarDataModel;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.utils.OtcToastStack;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.manager.CommunicationMgr;

public class IncomingCallToast extends RelativeLayout {

    private static final String TAG = IncomingCallToast.class.getSimpleName();
    Button answerButton;
    Button rejectButton;
    TextView avatarNameText;
    TextView debugText;
    TextView imMessageText;
    Typeface typeface;
    Conversation conversation;
    Context context;
    OtcToastStack toastStack;
    Avatar avatar;
    CommunicationMgr communicationMgr;
    /**
     * Delays in milliseconds for Handler.postDelayed: 3 seconds for read messages, 10 seconds for
     * unread ones.
     */
    final int shortDelay = 3000;
    final int longDelay = 10000;
    Handler handler;

    public IncomingCallToast(Context context) {
        super(context);
        // With only a context, stack, conversation and manager are null: the views are built but
        // left empty, and the buttons only log and, for answer, open MainActivity.
        initialize(context, null, null, null);
    }

    public IncomingCallToast(Context context, OtcToastStack toastStack, Conversation conversation, CommunicationMgr communicationMgr) {
        super(context);
        initialize(context, toastStack, conversation, communicationMgr);
    }

    private void initialize(Context context, OtcToastStack toastStack, Conversation conversation, CommunicationMgr communicationMgr) {

        this.context = context;
        this.toastStack = toastStack;
        this.conversation = conversation;
        this.communicationMgr = communicationMgr;

        if (conversation != null) {
            OLog.getLogger().verbose(TAG, "<lc> init() conversation=" + conversation.toString());
        } else {
            OLog.getLogger().verbose(TAG, "<lc> init() conversation is null");
        }
        // Order matters: findViews needs the inflated layout, and setListeners needs the buttons
        // that findViews found.
        inflateLayout();
        findViews();
        setListeners();

        if (conversation != null) {
            CommunicationAvatarDataModel communicationAvatarDataModel = new CommunicationAvatarDataModel(conversation, false);
            communicationAvatarDataModel.setAvatar(avatar);

            this.avatar.setDataModel(communicationAvatarDataModel);

            debugText.setText(conversation.getCallIds().getCallID());
           
            this.avatarNameText.setText(communicationAvatarDataModel.getMainText());
            
            // Presentation with IM already read: the buttons are hidden, the current document's
            // name replaces the caller text and the toast goes after the short delay.
            if (conversation.getMediaStatus().isPresentation() && conversation.getMediaStatus().isIm() && conversation.isImRead()) {
                answerButton.setVisibility(View.INVISIBLE);
                rejectButton.setVisibility(View.INVISIBLE);
                this.avatarNameText.setText(conversation.getPresentation().getCurrentDoc().getName());
                scheduleRemoval(shortDelay);
            } else if (conversation.getMediaStatus().isIm()) {
                int delay;
                // An unread IM keeps the answer and reject buttons and stays 10 seconds; a read
                // one loses them and goes after 3.
                if (conversation.isImRead()) {
                    answerButton.setVisibility(View.INVISIBLE);
                    rejectButton.setVisibility(View.INVISIBLE);
                    delay = shortDelay;
                } else {
                    delay = longDelay;
                }
                this.imMessageText.setText(conversation.getLastIMItem().getMessage());
                this.avatarNameText.setText(conversation.getLastIMItem().getSender().getDisplayName());
                scheduleRemoval(delay);
            } else { // Call or Presentation

                // Calls and other media get no scheduled removal, so the toast stays until a
                // button is pressed or removeFromToastStack is called from elsewhere.
                this.avatarNameText.setText(communicationAvatarDataModel.getMainText());
            }
        }
    }

    private void inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.incoming_toaster, this);
    }

    private void findViews() {
        answerButton = (Button) findViewById(R.id.answer);
        rejectButton = (Button) findViewById(R.id.reject);
        avatar = (Avatar) findViewById(R.id.avatar);
        avatarNameText = (TextView) findViewById(R.id.avatar_name);
        imMessageText = (TextView) findViewById(R.id.im_message);
        debugText = (TextView) findViewById(R.id.debug);

        // In the layout editor typeface stays null and no font asset is loaded.
        if (!isInEditMode()) {
            typeface = Typeface.createFromAsset(context.getAssets(), getContext().getString(R.string.roboto_bold));
        }

        avatarNameText.setTypeface(typeface);
        avatarNameText.setTextColor(getResources().getColor(R.color.Black));
        imMessageText.setTypeface(typeface);
        imMessageText.setTextColor(getResources().getColor(R.color.Black));

    }

    private void setListeners() {
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OLog.getLogger().info(TAG, "<From GUI> answer incomming call Button clicked");
                // The toast is taken off the stack first, then the activity opens and the
                // conversation is accepted.
                removeFromToastStack();
                openMainActivity();
                acceptCall();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OLog.getLogger().info(TAG, "<From GUI> decline incoming call clicked");
                removeFromToastStack();
                declineCall();
            }
        });
    }


    public void addToToastStack() {
        if (toastStack != null) {
            toastStack.addView(this);
        }
    }

    public void removeFromToastStack() {
        if (toastStack != null) {
            toastStack.removeView(this);
        }
    }

    public Conversation getConversation() {
        return this.conversation;
    }

    private void acceptCall() {
        if (communicationMgr != null) {
            communicationMgr.acceptConversation(conversation);
        }
    }

    private void declineCall() {
        if (communicationMgr != null) {
            communicationMgr.declineConversation(conversation);
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets the start succeed from a context that is not an Activity; REORDER_TO_FRONT
        // brings a running MainActivity forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    private void scheduleRemoval(long delay) {
        // Only the first call posts: once handler exists later calls are ignored, so a toast has
        // at most one pending removal. The no-argument Handler binds to the calling thread's
        // Looper.
        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(removeRunnable, delay);
        }
    }

    /**
     * Field initialisers run before the constructor body calls initialize, so this is already set
     * when scheduleRemoval posts it.
     */
    private Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            removeFromToastStack();
        }
    };
}
