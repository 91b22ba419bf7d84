/*
 * Builds avatar state for a conversation. Contacts, photos and labels are loaded only when the
 * conversation has at least one contact. The counter is always 0 here, whatever counterEnabled
 * says, and the presence text is the bare translation.
 */
package com.lorrero.otc.gui.avatar.data_model;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Presence;

public class CommunicationAvatarDataModel extends AvatarDataModel{

    private final static String TAG = CommunicationAvatarDataModel.class.getSimpleName();

    public CommunicationAvatarDataModel(Conversation conversation, boolean counterEnabled){
        OLog.getLogger().verbose(TAG, "CommunicationAvatarDataModel constructor");
        this.counterEnabled = counterEnabled;
        update(conversation);
    }

    private void update(Conversation conversation) {
        OLog.getLogger().verbose(TAG, "update(Conversation)");
        if ( conversation!=null && !conversation.getContacts().isEmpty() ) {

            Contact contact = conversation.getContacts().get(0);
            this.wallItem = conversation;
            loadContacts(conversation);
            loadPhotos(this.wallItem);
            updateLabels(this.wallItem);
            counterValue=0;
            notifyDataChanged();
        }
    }

    @Override
    void updatePresence2(Presence presence) {
        // display only in 1 to 1 conversations or 1 contact call history
        if (contacts.size() <= 1) {
            presenceBarVisible = true;

            Contact contact = contacts.get(0);

            this.presence = presence;
            secondaryText = presence.getTranslation(OtcApplication.getInstance());

            OLog.getLogger().verbose(TAG, "updatePresence() presenceBarVisible=" + presenceBarVisible + " presence:"
                    + presence.getTranslation(OtcApplication.getInstance()));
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
    public boolean isFederatedIconDisplayed() {
        // Shown exactly when the favourite icon is, that is for at most one contact.
        return isFavouriteIconDisplayed();
    }

}
