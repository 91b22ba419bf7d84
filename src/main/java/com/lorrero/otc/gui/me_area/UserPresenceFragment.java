/*
 * Lets the user pick a presence status and edit a mood message. onCreateView reads the user and
 * links a large avatar to a one-contact CallAvatarDataModel. It also sets up four SmallAvatar
 * buttons, each showing the user's thumbnail marked with one status color, and the mood EditText.
 * Choosing a status or submitting the mood is sent to ContactMgr. The status highlight, thumbnails
 * and mood text are kept current by Contact observer callbacks, which arrive only between onResume
 * and onPause; onViewCreated shows the current status and mood once.
 */
package com.lorrero.otc.gui.me_area;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.LargeAvatar;
import com.lorrero.otc.gui.avatar.SmallAvatar;
import com.lorrero.otc.gui.avatar.data_model.CallAvatarDataModel;
import com.lorrero.otc.gui.wall.ListHeaderElement;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.MultiMap;

import java.util.ArrayList;
import java.util.List;

public class UserPresenceFragment extends Fragment implements Contact.ContactObserver
{
    private User user;
    private View rootView;
    private LargeAvatar largeAvatar;
    private ListHeaderElement headerElement;
    private EditText moodMessageEdit;
    private SmallAvatar availableButton;
    private SmallAvatar busyButton;
    private SmallAvatar beRightBackButton;
    private SmallAvatar offlineButton;
    private LinearLayout availableLayout;
    private LinearLayout busyLayout;
    private LinearLayout beRightBackLayout;
    private LinearLayout offlineLayout;
    String TAG = "UserPresenceFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.user_presence_fragment, container, false);

        if (rootView == null)
        {
            OLog.getLogger().error(TAG, "Can't inflate Fragment");
        }

        // The user is read here rather than in onCreate, so onViewCreated, onResume and the
        // callbacks all rely on onCreateView having run first.
        user = OtcApplication.getInstance().getUser_2();

        CallWallItem callWallItem = new CallWallItem();
        List<Contact> contactList = new ArrayList<>();
        contactList.add(user);
        callWallItem.setContacts(contactList);
        largeAvatar = (LargeAvatar) rootView.findViewById(R.id.user_presence_avatar);
        CallAvatarDataModel callAvatarDataModel = new CallAvatarDataModel(callWallItem, false);
        callAvatarDataModel.setAvatar(largeAvatar);
        largeAvatar.setDataModel(callAvatarDataModel);


        headerElement = (ListHeaderElement) rootView.findViewById(R.id.user_presence_header);
        headerElement.update(String.format(getResources().getString(R.string.presence_mood_message)));

        // Each status pairs a SmallAvatar, which shows the thumbnail and status color and takes
        // the click, with a LinearLayout whose activated state marks the current status.
        availableButton = (SmallAvatar)rootView.findViewById(R.id.available_prensence_button);
        availableButton.setAvatarPicture(OtcApplication.getInstance().getUser_2().getThumbnail());
        availableButton.setPresenceColor(Presence.PresenceStatus.ONLINE);
        availableLayout = (LinearLayout) rootView.findViewById(R.id.available_prensence_layout);
        availableButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setPresence(Presence.PresenceStatus.ONLINE);
            }
        });
        busyButton = (SmallAvatar)rootView.findViewById(R.id.busy_prensence_button);
        busyButton.setAvatarPicture(OtcApplication.getInstance().getUser_2().getThumbnail());
        busyButton.setPresenceColor(Presence.PresenceStatus.BUSY);
        busyLayout = (LinearLayout) rootView.findViewById(R.id.busy_prensence_layout);
        busyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setPresence(Presence.PresenceStatus.BUSY);
            }
        });
        beRightBackButton = (SmallAvatar)rootView.findViewById(R.id.be_right_back_prensence_button);
        beRightBackButton.setAvatarPicture(OtcApplication.getInstance().getUser_2().getThumbnail());
        beRightBackButton.setPresenceColor(Presence.PresenceStatus.COMING_SOON);
        beRightBackLayout = (LinearLayout) rootView.findViewById(R.id.be_right_back_prensence_layout);
        beRightBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setPresence(Presence.PresenceStatus.COMING_SOON);
            }
        });
        offlineButton = (SmallAvatar)rootView.findViewById(R.id.offline_prensence_button);
        offlineButton.setAvatarPicture(OtcApplication.getInstance().getUser_2().getThumbnail());
        offlineButton.setPresenceColor(Presence.PresenceStatus.OFFLINE);
        offlineLayout = (LinearLayout) rootView.findViewById(R.id.offline_prensence_layout);
        offlineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setPresence(Presence.PresenceStatus.OFFLINE);
            }
        });

        moodMessageEdit = (EditText) rootView.findViewById(R.id.mood_message);
        moodMessageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Submits on a hardware Enter key or the keyboard's Done action; other editor
                // actions don't send the text.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    OtcApplication.getContactMgr().setMood(moodMessageEdit.getText().toString());
                }
                // Returning false lets the editor continue with its default handling of the
                // action.
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated  (View view, Bundle savedInstanceState)
    {
        // Shows the status and mood stored on the user, before any observer callback has arrived.
        updatePresenceHighlight(user.getOtPresence().getStatus());
        moodMessageEdit.setText(user.getOtMoodMessage());
        super.onViewCreated(view, savedInstanceState);
    }

    public void hide()
    {
        if (rootView != null)
        {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    private void setPresence(Presence.PresenceStatus status)
    {
        OLog.getLogger().info(TAG, "<From GUI> change presence status to :" + status.toString());
        OtcApplication.getContactMgr().setPresence(status);
        // The highlight moves at once instead of waiting for onPresenceChanged; a later callback
        // with the same status just sets the same highlight again.
        updatePresenceHighlight(status);
    }

    private void updatePresenceHighlight(Presence.PresenceStatus status)
    {
        // All four are cleared first, so at most one layout stays activated; any status other than
        // the four handled below leaves none highlighted.
        if(availableLayout.isActivated()) availableLayout.setActivated(false);
        if(busyLayout.isActivated()) busyLayout.setActivated(false);
        if(beRightBackLayout.isActivated()) beRightBackLayout.setActivated(false);
        if(offlineLayout.isActivated()) offlineLayout.setActivated(false);

        switch (status)
        {
            case ONLINE:
                availableLayout.setActivated(true);
                break;

            case BUSY:
                busyLayout.setActivated(true);
                break;

            case COMING_SOON:
                beRightBackLayout.setActivated(true);
                break;

            case OFFLINE:
                offlineLayout.setActivated(true);
                break;
        }
    }

    @Override
    public void onResume() {
        // Registered only while resumed and removed in onPause; changes made while paused aren't
        // read again here, only by onViewCreated when the view is rebuilt.
        user.addObserver(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        user.deleteObserver(this);
        super.onPause();
    }

    /**
     * Identity comparison: only this exact instance counts as equal when observers are matched.
     */
    @Override
    public boolean equals(OtcObserver theObserver)
    {
        return   (   this == theObserver);
    }


    @Override
    public void onPhotoChanged()
    {
        // All four buttons get the new thumbnail; the null checks make this a no-op until
        // onCreateView has found them.
        if(availableButton!=null && busyButton!=null && beRightBackButton!=null && offlineButton!=null)
        {
            availableButton.setAvatarPicture(user.getThumbnail());
            busyButton.setAvatarPicture(user.getThumbnail());
            beRightBackButton.setAvatarPicture(user.getThumbnail());
            offlineButton.setAvatarPicture(user.getThumbnail());
        }
    }

    /**
     * Favourites, counters and failures don't affect anything shown here, so these notifications
     * are ignored.
     */
    @Override
    public void onIsFavouriteChanged(boolean newIsFavourite){}

    @Override
    public void onIsLocalChanged(boolean newIsLocal){}

    @Override
    public void onPresenceChanged(Presence presence)
    {
        if(availableLayout!=null && busyLayout!=null && beRightBackLayout!=null && offlineLayout!=null)
        {
            // Uses the same routine as a click, so a change made elsewhere is highlighted the same
            // way as a local one.
            updatePresenceHighlight(presence.getStatus());
        }
    }

    @Override
    public void onNbrVMsNotReadChanged(int nbrVMsNotRead){}

    @Override
    public void onNbrMissedCallsNotReadChanged(int nbrMissedCallsNotRead){}

    @Override
    public void onNbrMissedIMsNotReadChanged(int nbrMissedIMsNotRead){}


    @Override
    public void addToFavouriteFailed(){}

    @Override
    public void deleteFromFavouriteFailed(){}

    @Override
    public void onMiscContactChange()
    {
        if (moodMessageEdit != null)
        {
            // Replaces the field with the stored mood, overwriting any text that was typed but not
            // yet submitted.
            moodMessageEdit.setText(user.getOtMoodMessage());
        }
    }

    /**
     * Phone numbers aren't shown on this screen.
     */
    @Override
    public void onOtPhoneNumbersChanged(MultiMap<Contact.PhoneType, String> phoneNumbers)
    {}


}
