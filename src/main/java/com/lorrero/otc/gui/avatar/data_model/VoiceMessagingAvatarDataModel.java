/*
 * Builds avatar state for a voice-message entry from its first contact. When counterEnabled is
 * set, the counter shows that contact's unread voice messages. Name, photo, presence and the
 * favourite, federated and local flags are copied straight from that contact rather than through
 * loadPhotos and updateLabels. A later voice-message change rereads the count and sends only a
 * counter notice.
 */
package com.lorrero.otc.gui.avatar.data_model;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;

public class VoiceMessagingAvatarDataModel extends AvatarDataModel {

    private final static String TAG = VoiceMessagingAvatarDataModel.class.getSimpleName();

    public VoiceMessagingAvatarDataModel(VoiceMessagingWallItem voiceMessagingWallItem, boolean counterEnabled) {
        OLog.getLogger().verbose(TAG, "CallAvatarDataModel constructor");
        this.counterEnabled = counterEnabled;
        updateVoiceMessage(voiceMessagingWallItem);
    }

    private void updateVoiceMessage(VoiceMessagingWallItem voiceMessagingWallItem) {
        OLog.getLogger().verbose(TAG, "update(VoiceMessagingWallItem)");

        // Reset first so that a null or empty item leaves federated false.
        federated = false;
        if (voiceMessagingWallItem != null) {
            if (!voiceMessagingWallItem.getContacts().isEmpty()) {
                Contact contact = voiceMessagingWallItem.getContacts().get(0);

                this.wallItem = voiceMessagingWallItem;
                // loadContacts must run before updatePresence2, which reads contacts.get(0).
                loadContacts(this.wallItem);
                listPhotos.clear();
                listPhotos.add(contact.getBigPhoto());
                // nbrParticipants is fixed at 1 even when the item lists more contacts.
                nbrParticipants = 1;
                mainText = contact.getDisplayName();
                secondaryText = contact.getOtMoodMessage();
                updatePresence2(contact.getOtPresence());
                counterValue = getMissedItemNumber();
                favourite = contact.isFavourite();
                federated = contact.isFederated();
                local = contact.isLocal();
            }
            // Sent even when the item has no contacts. This runs only from the constructor, before
            // any avatar is attached, so nothing is delivered.
            notifyDataChanged();
        }
    }


    @Override
    public void onNbrVMsNotReadChanged(int value) {
        // The argument is ignored, and the count comes from getMissedItemNumber.
        counterValue = getMissedItemNumber();
        notifyCounterChanged();
    }

    @Override
    void updatePresence2(Presence presence) {
        // Unlike the call and conversation models, this model always shows presence, whatever the
        // contact count.
        presenceBarVisible = true;
        Contact contact = contacts.get(0);

        this.presence = presence;
        if (presence.getTranslation(OtcApplication.getInstance()).isEmpty()) {
            secondaryText = "";
        } else {
            if (contact.getCalendarPresenceLabel().isEmpty()) {
                secondaryText = presence.getTranslation(OtcApplication.getInstance());
            } else {
                secondaryText = presence.getTranslation(OtcApplication.getInstance()) + " - " + contact
                        .getCalendarPresenceLabel();
            }
        }
        OLog.getLogger().verbose(TAG, "updatePresence() presenceBarVisible=" + presenceBarVisible
                + " presence:" + presence.getTranslation(OtcApplication.getInstance()));

    }

    @Override
    public boolean isFavouriteIconDisplayed() {
        return true;
    }

    @Override
    public boolean isLocalContactIconDisplayed() {
        return true;
    }

    @Override
    public int getMissedItemNumber() {
        int res = 0;
        if (counterEnabled) {
            res = wallItem.getContacts().get(0).getNumberVMsNotRead();
        }
        return res;
    }

    @Override
    public boolean isFederatedIconDisplayed() {
        // The federated icon is shown only when the counter is off.
        return !counterEnabled;
    }
}
