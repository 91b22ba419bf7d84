/*
 * Adapts one history entry, a WallItem such as a call, an IM or a voice message, into a row of the
 * contact details screen. The constructor keeps the phone number of the item's first contact.
 * setDetailsEntry must run before the text getters: it stores the row, installs a click-to-call
 * listener on its icon and builds the date formatter that getMainText uses. The icon and main text
 * color change with the answered, outgoing, missed or new flags of the item. addObservers
 * refreshes the row and then registers it with the wall item, so a later onReadCall repaints it as
 * read; deleteObservers undoes the registration, and every other observer callback is a no-op.
 */
package com.lorrero.otc.gui.details.contacts.data_model;

import android.view.View;
import android.view.View.OnClickListener;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.details.contacts.DetailsEntry;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Conversation.CallState;
import com.lorrero.otc.infra.data_model.IMWallItem;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryDetailsEntryDataModel extends DetailsEntryDataModel
        implements
            IMultiSelectable,
            WallItem.WallItemObserver {

    private final WallItem wallItem;
    /**
     * Null until setDetailsEntry runs; getSubText and onReadCall read the row's context and views
     * through it.
     */
    private DetailsEntry detailsEntry;
    /**
     * Stays null when the item has no contacts, an empty list, a null first contact or an empty
     * contact.
     */
    private String phoneNumber;
    /**
     * Created per entry from a string resource in setDetailsEntry, so getMainText fails if called
     * before it.
     */
    private SimpleDateFormat dateFormat;
    private final String TAG = "HistoryDetailsEntryDataModel";

    /**
     * constructor pass the WallItem
     *
     * @param pWallItem
     *            the WallItem
     */
    public HistoryDetailsEntryDataModel(WallItem pWallItem) {
        OLog.getLogger().verbose(TAG, "<t> " + hashCode() + "  constructor HistoryDetailsEntryDataModel( " + pWallItem.hashCode() + " )");
        this.wallItem = (WallItem) pWallItem;

        // Only the first contact is used, even when the item has several participants.
        if (this.wallItem.getContacts() != null) {
            if (!this.wallItem.getContacts().isEmpty()) {
                Contact myContact = this.wallItem.getContacts().get(0);
                if (myContact != null) {
                    if (!myContact.isEmpty()) {
                        phoneNumber = myContact.getPhoneNumber();
                    }
                }
            }
        }
    }

    /**
     * getter for the wallItem
     *
     * @return the WallItem
     */
    public WallItem getWallItem() {
        return wallItem;
    }

    @Override
    public void addObservers() {
        if (wallItem != null) {
            OLog.getLogger().verbose(TAG, "<t> addObserver(" + hashCode() + " ) to wallItem "+ wallItem.hashCode());
            // Refreshing before registering makes the row match the item's current read state at
            // once; if setDetailsEntry has not run yet this call does nothing.
            onReadCall(); // => update GUI before event
            wallItem.addObserver(this);
        }
    }

    @Override
    public void deleteObservers() {
        if (wallItem != null) {
            OLog.getLogger().verbose(TAG, "<t> deleteObservers(" + hashCode() + " ) from wallItem "+ wallItem.hashCode());
            wallItem.deleteObserver(this);
        }
    }

    @Override
    public void setDetailsEntry(DetailsEntry pDetailsEntry) {
        // needed to configure the GUI
        detailsEntry = pDetailsEntry;
        // The listener checks the item type and the callable-participants flag at click time, so
        // other items have a listener that does nothing.
        detailsEntry.getIconView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View pView) {
                if (wallItem instanceof CallWallItem && wallItem.isSingleCallableParticipants()) {
                    OLog.getLogger().info(TAG, "<From GUI> make call from detail log entry");
                    OtcApplication.getCommunicationMgr().makeCall(phoneNumber);
                }
            }
        });
        // The pattern comes from a resource and SimpleDateFormat(String) uses the default locale,
        // so the date text follows the device language.
        dateFormat = new SimpleDateFormat(detailsEntry.getContext().getString(R.string.wall_entry_full_date_format));
    }

    @Override
    public String getMainText() {
        return dateFormat.format(wallItem.getBeginDate());
    }

    @Override
    public String getSubText() {
        String subText = "";

        // Calls show their secondary text, voice messages their duration, and IM or other items an
        // empty subtext.
        if (wallItem instanceof CallWallItem) {
            CallWallItem callItem = (CallWallItem) wallItem;
            subText = (callItem.getSecondaryText(detailsEntry.getContext()).isEmpty() ? "" : callItem.getSecondaryText(detailsEntry.getContext()));
        } else if (wallItem instanceof VoiceMessagingWallItem) {
            VoiceMessagingWallItem message = (VoiceMessagingWallItem) wallItem;
            subText = message.getDuration();
        }
        return subText;
    }

    @Override
    public int getIconRessource() {
        // The answered and outgoing flags give four combinations, each covered below, so a
        // CallWallItem always gets one of the four call icons; 0 is returned only for other item
        // types.
        if (wallItem instanceof CallWallItem) {
            CallWallItem callItem = (CallWallItem) wallItem;
            // the call has been answered and we made the call
            if (callItem.isAnswered() && callItem.isOutgoing()) {
                return R.drawable.contact_detail_icon_outgoing_call_answered;
            } else if (!callItem.isAnswered() && callItem.isOutgoing()) {
                // missed and sent by us
                return R.drawable.contact_detail_icon_outgoing_call_missed;
            } else if (callItem.isAnswered() && !callItem.isOutgoing()) {
                // answered and received
                return R.drawable.contact_detail_icon_incoming_call_answered;
            } else if (!callItem.isAnswered() && !callItem.isOutgoing()) {
                // missed and received
                return R.drawable.contact_detail_icon_incoming_call_missed;
            }
        } else if (wallItem instanceof IMWallItem) {
            IMWallItem iMItem = (IMWallItem) wallItem;
            return iMItem.isMissedCall() ? R.drawable.contact_detail_icon_im_missed : R.drawable.contact_detail_icon_im;
        } else if (wallItem instanceof VoiceMessagingWallItem) {
            VoiceMessagingWallItem message = (VoiceMessagingWallItem) wallItem;
            return message.isNew() ? R.drawable.contact_detail_icon_voicemail_missed : R.drawable.contact_detail_icon_voicemail;
        }
        return 0;
    }

    @Override
    public int getMainTextColor() {
        // Missed calls, missed IMs and new voice messages are drawn in the Selected color; every
        // branch overwrites this start value.
        int res = R.color.DetailTextItemColorSelected;

        if (wallItem instanceof CallWallItem) {
            CallWallItem callItem = (CallWallItem) wallItem;
            res = callItem.isMissedCall() ? R.color.DetailTextItemColorSelected : R.color.DetailTextItemColor;
        } else if (wallItem instanceof IMWallItem) {
            IMWallItem iMItem = (IMWallItem) wallItem;
            res = iMItem.isMissedCall() ? R.color.DetailTextItemColorSelected : R.color.DetailTextItemColor;
        } else if (wallItem instanceof VoiceMessagingWallItem) {
            VoiceMessagingWallItem message = (VoiceMessagingWallItem) wallItem;
            res = message.isNew() ? R.color.DetailTextItemColorSelected : R.color.DetailTextItemColor;
        } else {
            res = R.color.DetailTextItemColor;
        }
        return res;
    }

    @Override
    public int getSubTextColor() {
        return R.color.DetailTextItemColor;
    }

    @Override
    public int getMainTextVisibility() {
        return View.VISIBLE;
    }

    @Override
    public int getSubTextVisibility() {
        return View.VISIBLE;
    }

    @Override
    public int getIconVisibility() {
        return View.VISIBLE;
    }
    
    @Override
    public boolean isLeftBackground() {
        return true;
    }

    // TODO special case => could manage inside menu
    @Override
    public void onReadCall() {
        // Repaints only the text color and icon; the subtext keeps whatever the row last showed.
        if (null != detailsEntry) {
            OLog.getLogger().verbose(TAG, "<t> this "+ hashCode() + " onReadCall() => update detailsEntry " + detailsEntry.hashCode());
            detailsEntry.getTextDetails().setTextColor(detailsEntry.getResources().getColor(R.color.DetailTextItemColor));
            // The icon is recomputed from the item's current flags, so a voice message whose isNew
            // has become false switches to the plain voicemail icon.
            detailsEntry.getIconView().setImageResource(getIconRessource());
        }
    }
    @Override
    public void onLogListChanged() {} // NA
    @Override
    public void onPendingStateChanged(boolean call) {} // NA
    @Override
    public void onParticipantStatusUpdate(Contact contact, StatusInformation statusInformation) {} // NA
    @Override
    public void onImRead(Conversation conv) {} // NA
    @Override
    public void onConversationDurationChanged(Conversation conv) {} // NA
    @Override
    public void onIMLoaded() {} // NA
    @Override
    public void onParticipantListChanged(List<Contact> pContacts) {} // NA
    @Override
    public void onCommunicationCapabilitiesChanged(Conversation conversation) {} // NA
    @Override
    public void onDocumentUploadStatusChanged(boolean success) {} // NA
    @Override
    public void onCallStateChanged(CallState state) {} // NA
    @Override
    public void onMediaStatusChanged(Conversation conversation) {} // NA
    /**
     * Observers compare by reference identity, so two models wrapping the same WallItem remain
     * distinct observers.
     */
    @Override
    public boolean equals(OtcObserver pEqual) { return this == pEqual; }
}
