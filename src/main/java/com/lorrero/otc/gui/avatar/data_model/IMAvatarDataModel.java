package com.lorrero.otc.gui.avatar.data_model;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.IMWallItem;
import com.lorrero.otc.infra.data_model.Presence;

public class IMAvatarDataModel extends AvatarDataModel {

    private final static String TAG = IMAvatarDataModel.class.getSimpleName();

    public IMAvatarDataModel(IMWallItem im, boolean counterEnabled) {
        OLog.getLogger().verbose(TAG, "MeetingAvatarDataModel constructor");
        this.counterEnabled = counterEnabled;
        update(im);
    }

    private void update(IMWallItem im) {
        OLog.getLogger().verbose(TAG, "update(MeetingWallItem)");

        if (im != null) {
            this.wallItem = im;
            loadContacts(im);
            loadPhotos(im);
            updateLabels(im);
            counterValue = getMissedItemNumber();

            notifyDataChanged();

        }
    }

    @Override
    public synchronized void onIsFavouriteChanged(boolean isFavourite) {
    }

    @Override
    void updatePresence2(Presence presence) {
        // display only in 1 to 1 conversations or 1 contact call history
        if (contacts.size() <= 1) {
            presenceBarVisible = true;
            this.presence = presence;
            Contact contact = contacts.get(0);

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
    public void onNbrMissedIMsNotReadChanged(int value) {
        counterValue = getMissedItemNumber();
    }

    @Override
    public int getMissedItemNumber() {
        int res = 0;
        if (counterEnabled) {
            res = wallItem.getContacts().get(0).getNumberMissedIMsNotRead();
        }
        return res;
    }

    @Override
    public synchronized void onPhotoChanged() {
        loadPhotos(wallItem);
        notifyDataChanged();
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
        return (!counterEnabled) && isFavouriteIconDisplayed();
    }

}
