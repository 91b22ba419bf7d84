/*
 * Shows whether the user is logged in to supervision, with a button that toggles it, and shows the
 * user's avatar. onCreateView builds the header, state text and button, fills them once through
 * updateStateViews, and links the avatar to a CallAvatarDataModel for a one-contact CallWallItem.
 * A click only asks SupervisionMgr to change state. The texts are redrawn when SupervisionMgr
 * calls onSupervisedStateChanged, which reaches this fragment only between onResume and onPause
 * while it is registered as an observer.
 */
package com.lorrero.otc.gui.me_area;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.Avatar;
import com.lorrero.otc.gui.avatar.data_model.CallAvatarDataModel;
import com.lorrero.otc.gui.wall.ListHeaderElement;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.SupervisionMemberInfo;
import com.lorrero.otc.infra.manager.SupervisionMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.List;

public class SupervisionStateFragment extends Fragment implements SupervisionMgr.SupervisionMgrObserver
{
    private View rootView;
    private ListHeaderElement headerElement;
    private Contact user;
    private final String TAG = "MeAreaUserInfoFragment";
    private Button changeStateButton;
    private TextView stateText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read once here and reused for the avatar built in onCreateView.
        user = OtcApplication.getInstance().getUser_2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.supervision_state_fragment, container, false);

        if (rootView == null)
        {
            OLog.getLogger().error(TAG, "Can't inflate Fragment");
            return null;
        }
        headerElement = (ListHeaderElement) rootView.findViewById(R.id.supervision_info_header);
        headerElement.update(String.format(getResources().getString(R.string.supervision_info)));
        stateText = (TextView) rootView.findViewById(R.id.supervision_state);
        changeStateButton = (Button) rootView.findViewById(R.id.change_state);
        changeStateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
            // The views aren't touched here; the new state appears when SupervisionMgr calls
            // onSupervisedStateChanged.
            OtcApplication.getSupervisionMgr().changeSupervisionState();
            }
        });

        // Initial fill, because no callback arrives until the state changes.
        updateStateViews();

            /*
        Avatar Call Wall Item
         */
        Avatar avatar = (Avatar) rootView.findViewById(R.id.contact_element_avatar);
        // The avatar is driven by a CallWallItem whose only contact is the user; the data model
        // and the view are then linked to each other.
        CallWallItem callWallItem = new CallWallItem();
        List<Contact> contactList = new ArrayList<>();
        contactList.add(user);
        callWallItem.setContacts(contactList);

        CallAvatarDataModel callAvatarDataModel = new CallAvatarDataModel(callWallItem, false);

        // Link the avatar view and its data model
        callAvatarDataModel.setAvatar(avatar);
        avatar.setDataModel(callAvatarDataModel);

        return rootView;
    }

    public void hide()
    {
        if (rootView != null)
        {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        OLog.getLogger().verbose(TAG, "<lc> onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        if (activity != null)
        {

        }
    }

    private void updateStateViews()
    {
        // The button names the action that leaves the current state. Example: when logged in, the
        // button shows supervision_off and the text is supervision_state_on formatted with the
        // name from getMyGroupName; when logged out, it shows supervision_on and
        // supervision_state_off.
        String buttonText = "";
        String textViewText = "";
        if (OtcApplication.getSupervisionMgr().isLoggedIn())
        {
            buttonText = getResources().getString(R.string.supervision_off);
            textViewText = String.format(getResources().getString(R.string.supervision_state_on),OtcApplication.getSupervisionMgr().getMyGroupName());
        }
        else
        {
            buttonText = getResources().getString(R.string.supervision_on);
            textViewText = String.format(getResources().getString(R.string.supervision_state_off),OtcApplication.getSupervisionMgr().getMyGroupName());
        }

        // The null checks skip any view that has not been found yet.
        if (changeStateButton != null) changeStateButton.setText(buttonText);
        if (stateText != null) stateText.setText(textViewText);


    }


    @Override
    public boolean equals(OtcObserver theObserver)
    {
        return false;
    }

    @Override
    public void onSupervisedStateChanged(SupervisionMemberInfo.SupervisionRole myRole)
    {
        // The role argument is ignored; both texts are rebuilt from isLoggedIn and getMyGroupName.
        updateStateViews();
    }

    @Override
    public void onResume()
    {
        // Registered only while resumed; onPause removes it with deleteObserver.
        OtcApplication.getSupervisionMgr().addObserver(this);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        OtcApplication.getSupervisionMgr().deleteObserver(this);
        super.onPause();
    }
}
