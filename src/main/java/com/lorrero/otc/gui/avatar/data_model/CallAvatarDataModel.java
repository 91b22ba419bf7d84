/*
 * Builds avatar state for a call history entry. When counterEnabled is set, it also tracks the
 * first contact's unread missed-call count. The constructor loads contacts, photos and labels only
 * for an item that has contacts. A later missed-call change recomputes the counter and sends only
 * a counter notice.
 */
package com.lorrero.otc.gui.avatar.data_model;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence;

public class CallAvatarDataModel extends AvatarDataModel {

    private final static String TAG = CallAvatarDataModel.class.getSimpleName();

    public CallAvatarDataModel(CallWallItem callWallItem, boolean counterEnabled) {
        OLog.getLogger().verbose(TAG, "CallAvatarDataModel constructor");
        this.counterEnabled = counterEnabled;
        updateCall(callWallItem);
    }

    private void updateCall(CallWallItem callWallItem) {
        OLog.getLogger().verbose(TAG, "update(CallWallItem)");

        if (callWallItem != null) {
            // An item with no contacts leaves every field at its default, yet the notice below
            // still fires.
            if (!callWallItem.getContacts().isEmpty()) {

                this.wallItem = callWallItem;
                loadContacts(this.wallItem);
                loadPhotos(this.wallItem);
                updateLabels(this.wallItem);
                // Calls this class's override, so the value is 0 unless counterEnabled is set.
                counterValue = getMissedItemNumber();
            }
            notifyDataChanged();
        }
    }

    @Override
    public void onNbrMissedCallsNotReadChanged(int value) {
        // The passed value is ignored, and the count is reread from the first contact.
        counterValue = getMissedItemNumber();
        notifyCounterChanged();
    }

    @Override
    void updatePresence2(Presence presence) {
        // display only in 1 to 1 conversations or 1 contact call history
        if (contacts.size() <= 1) {
            // Presence is shown only when there is at most one contact. Example: translation
            // "Away" with calendar label "Meeting" gives "Away - Meeting". An empty translation
            // blanks the text whatever the label is.
            presenceBarVisible = true;
            Contact contact = contacts.get(0);

            this.presence = presence;
            if (presence.getTranslation(OtcApplication.getInstance()).isEmpty()) {
                secondaryText = "";
            } else {
                if (contact.getCalendarPresenceLabel().isEmpty()) {
                    secondaryText = presence.getTranslation(OtcApplication.getInstance());
                } else {
                    secondaryText = presence.getTranslation(OtcApplication.getInstance()) + " - "
                            + contact.getCalendarPresenceLabel();
                }
            }
            OLog.getLogger().verbose(TAG, "updatePresence() presenceBarVisible=" + presenceBarVisible
                    + " presence:" + presence.getTranslation(OtcApplication.getInstance()));
        }
    }


    @Override
    public boolean isFavouriteIconDisplayed() {
        return contacts.size() <= 1;
    }

    @Override
    public boolean isLocalContactIconDisplayed() {
        return contacts.size() <= 1;
    }

    @Override
    public int getMissedItemNumber(){
        int res = 0;
        if (counterEnabled) {
            res = wallItem.getContacts().get(0).getNumberMissedCallsNotRead();
        }
        return res;
    }

    @Override
    public boolean isFederatedIconDisplayed() {
        // Needs both a disabled counter and at most one contact, so entries that show a
        // missed-call counter never show the federated icon.
        return (!counterEnabled)&&isFavouriteIconDisplayed();
    }
}
