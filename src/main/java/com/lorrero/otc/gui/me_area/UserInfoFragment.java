/*
 * Shows the user's own details: a header, the avatar, a CLIR checkbox and a list of contact detail
 * rows. onCreate reads the user and creates the entries list. onCreateView wires up the checkbox,
 * the avatar and a touch listener on the list. onViewCreated fills entries from the user, attaches
 * a DetailsContactMultiSelectAdapter and fixes the list's height to fit all its rows. The fixed
 * height and the touch listener together let the list sit inside a scrolling parent and still show
 * every row.
 */
package com.lorrero.otc.gui.me_area;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.Avatar;
import com.lorrero.otc.gui.avatar.data_model.CallAvatarDataModel;
import com.lorrero.otc.gui.details.contacts.DetailsContactMultiSelectAdapter;
import com.lorrero.otc.gui.details.contacts.data_model.ContactDetailsEntryDataModel;
import com.lorrero.otc.gui.wall.ListHeaderElement;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.User;

import java.util.ArrayList;
import java.util.List;

public class UserInfoFragment extends Fragment
{
    /**
     * Row data models for the details list. The list lives as long as the fragment but is refilled
     * on every onViewCreated.
     */
    private ArrayList<Object> entries;
    private ListView detailsList ;
    private User user;
    private DetailsContactMultiSelectAdapter detailsAdapter;
    private ListHeaderElement headerElement;
    private View rootView;
    private final String TAG = "UserInfoFragment";
    private CheckBox clirCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.entries = new ArrayList<>();
        user = OtcApplication.getInstance().getUser_2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.user_info_fragment, container, false);

        if (rootView == null)
        {
            OLog.getLogger().error(TAG, "Can't inflate Fragment");
            return null;
        }
        headerElement = (ListHeaderElement) rootView.findViewById(R.id.user_info_header);
        headerElement.update(String.format(getResources().getString(R.string.user_info)));
        detailsList = (ListView) rootView.findViewById(R.id.details_user);
        detailsList.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                detailsList.getParent().requestDisallowInterceptTouchEvent(true);

                // Every touch asks the parent not to intercept, so the list keeps the gesture;
                // only ACTION_UP hands interception back to the parent.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events once again.
                        detailsList.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false leaves the event to the ListView's own handling.
                return false;
            }
        });

            /*
        Avatar Call Wall Item
         */
        Avatar avatar = (Avatar) rootView.findViewById(R.id.contact_element_avatar);
        clirCheckBox = (CheckBox) rootView.findViewById(R.id.clir_checkbox);
        // The box is checked before any listener is attached, so setting this initial state
        // doesn't call setClirMode.
        clirCheckBox.setChecked(user.getClirMode().isActive());

        // When the mode can't be changed, the box is disabled and gets no listener; otherwise each
        // toggle sends the new value to ContactMgr.
        if (user.getClirMode().isUpdatable())
        {
            clirCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    OLog.getLogger().info("UserInfoFragment", "<from GUI> set CLIR mode=" + b);
                    OtcApplication.getContactMgr().setClirMode(b);
                }
            });
        }
        else
        {
            clirCheckBox.setEnabled(false);
        }

        // As in the supervision screen, the avatar is driven by a CallWallItem holding only the
        // user, and the data model and view are linked to each other.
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
            // Cleared first because onViewCreated runs again for each recreated view, and
            // appending again would duplicate the rows.
            entries.clear();
            addDetailEntries(entries);
            OLog.getLogger().warn(TAG, "########## TODO  add listener or change adapter (not multiselect) ############");
            detailsAdapter = new DetailsContactMultiSelectAdapter(entries,activity,null);
            detailsList.setAdapter(detailsAdapter);
            // Must come after setAdapter, because the height helper returns without changes when
            // the list has no adapter.
            setListViewHeightBasedOnChildren(detailsList);
        }
    }


    /**
     * Appends rows in a fixed order: company, job title, phone numbers, WORK IM addresses only,
     * e-mails, postal addresses, then websites. Company and job title are skipped when empty.
     * Within each map-backed group, rows follow the map's keySet order and then each key's values.
     * Only the WORK IM list is null-checked before use; the other maps are iterated directly.
     */
    private void addDetailEntries(ArrayList<Object> entries)
    {
        if(!user.getCompanyName().isEmpty())
        {
            entries.add(new ContactDetailsEntryDataModel(user.getCompanyName(), Contact.MiscType.COMPANY, getActivity()));
        }

        if(!user.getJobTitle().isEmpty())
        {
            entries.add(new ContactDetailsEntryDataModel(user.getJobTitle(), Contact.MiscType.JOB, getActivity()));
        }

        for(Contact.PhoneType phoneType : user.getPhoneNumbers().keySet())
        {
            for(String phoneNumber : user.getPhoneNumbers().get(phoneType))
            {
                entries.add(new ContactDetailsEntryDataModel(phoneNumber, phoneType, getActivity()));
            }
        }

        if(user.getImAddresses().get(Contact.ImType.WORK)!=null)
        {
            for (String im : user.getImAddresses().get(Contact.ImType.WORK))
            {
                entries.add(new ContactDetailsEntryDataModel(im, Contact.ImType.WORK, getActivity()));
            }
        }

        for(Contact.EmailType emailType : user.getEmailAddresses().keySet())
        {
            for(String email : user.getEmailAddresses().get(emailType))
            {
                entries.add(new ContactDetailsEntryDataModel(email, emailType, getActivity()));
            }
        }

        for(Contact.AddressType addressType : user.getPostalAddresses().keySet())
        {
            for(String address : user.getPostalAddresses().get(addressType))
            {
                entries.add(new ContactDetailsEntryDataModel(address, addressType, getActivity()));
            }
        }

        for(Contact.WebType webType : user.getNativeWebSites().keySet())
        {
            for(String webAddress : user.getNativeWebSites().get(webType))
            {
                entries.add(new ContactDetailsEntryDataModel(webAddress, webType, getActivity()));
            }
        }
    }
    /***************************************/
    /****  Sets the ListView height to the sum of its children's heights ****/
    /**************************************/

    public static void setListViewHeightBasedOnChildren(ListView listView)
    {
        // Without an adapter there are no rows to measure, so the height is left unchanged.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
        {
            // pre-condition
            return;
        }

        // Total height = padding, plus each row's measured height, plus the dividers between rows.
        // Example: three rows of 48 px, 8 px top and bottom padding and a 1 px divider give 8 + 8
        // + 144 + 2 × 1 = 162 px.
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            // Each row is built fresh with no convertView, so every row is created once per call
            // and the cost grows with the row count.
            View listItem = listAdapter.getView(i, null, listView);
            if (listItem instanceof ViewGroup)
            {
                // Rows created with no parent attached may lack layout params, and these
                // WRAP_CONTENT params give measure something to read.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // measure(0, 0) passes an UNSPECIFIED spec on both axes, so each row reports its
            // natural height whatever the list's width.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();

        }

        // Writing the total into the list's own layout params fixes its height to the full
        // content, so the list doesn't need to scroll by itself.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}
