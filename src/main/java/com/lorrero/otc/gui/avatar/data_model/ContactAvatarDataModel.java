/*
 * Builds avatar state for one contact with no wall item behind it. update replaces the current
 * contact, registers this model as its observer, and fills the photo, name, phone number and
 * presence fields directly instead of using the wall-item loaders. Because wallItem is null, misc
 * changes only send a notice, and photo changes are handled by this class.
 */
package com.lorrero.otc.gui.avatar.data_model;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence;

public class ContactAvatarDataModel  extends AvatarDataModel {

    private final static String TAG = ContactAvatarDataModel.class.getSimpleName();

    public ContactAvatarDataModel(Contact contact){
        OLog.getLogger().verbose(TAG, "ContactAvatarDataModel constructor");
        update(contact);
    }

    public void update(Contact contact) {
        OLog.getLogger().verbose(TAG, "update(Contact)");
        if ( contact!=null ) {
            // Clearing wallItem stops onMiscContactChange from recomputing labels from an earlier
            // wall item.
            wallItem=null;
            setContact(contact);

            listPhotos.clear();
            listPhotos.add(contact.getBigPhoto());
            nbrParticipants=1;
            mainText=contact.getDisplayName();
            secondaryText = contact.getPhoneNumber();
            updatePresence2(contact.getOtPresence());
            favourite = contact.isFavourite();
            counterValue=0;
            notifyDataChanged();
        }
    }

    @Override
    void updatePresence2(Presence presence) {
        presenceBarVisible = true;
        // setContact runs before this is first called, so the list holds exactly one contact.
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

    @Override
    public synchronized void onPhotoChanged() {
        listPhotos.clear();
        Contact contact = contacts.get(0);
        listPhotos.add(contact.getBigPhoto());
        notifyDataChanged();
    }

    @Override
    public boolean isFavouriteIconDisplayed() {
        // A single contact may always show its favourite, local and federated icons.
        return true;
    }

    @Override
    public boolean isLocalContactIconDisplayed() {
        return true;
    }

    @Override
    public boolean isFederatedIconDisplayed() {
        return true;
    }

}
