/*
 * Builds avatar state for a meeting: a title from the subject and organizer, the item's own
 * secondary text, and a photo strip led by the organizer. Presence, favourite and the missed-call
 * and voice-message callbacks are left empty, so those changes have no effect, and every icon
 * query returns false. Photo changes rebuild the strip through loadMeetingPhotos rather than the
 * base loadPhotos.
 */
package com.lorrero.otc.gui.avatar.data_model;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.Presence;

public class MeetingAvatarDataModel extends AvatarDataModel {

    private final static String TAG = MeetingAvatarDataModel.class.getSimpleName();

    public MeetingAvatarDataModel(MeetingWallItem meeting, boolean counterEnabled) {
        OLog.getLogger().verbose(TAG, "MeetingAvatarDataModel constructor");
        this.counterEnabled = counterEnabled;
        update(meeting);
    }

    private void update(MeetingWallItem meeting) {
        OLog.getLogger().verbose(TAG, "update(MeetingWallItem)");

        if( meeting!=null ) {
            this.wallItem= meeting;
            loadContacts(meeting);
            loadMeetingPhotos((MeetingWallItem) wallItem);

            // compute mainText
            if( meeting.getMeetingItem().getSubject()==null ||
                meeting.getMeetingItem().getSubject().isEmpty() ) {
                mainText=OtcApplication.getInstance().getString(R.string.meeting);
            } else {
                // With subject S and organizer O, mainText becomes S in double quotes, a space,
                // the organized_by string, a space and O.
                String subject = meeting.getMeetingItem().getSubject();
                String orga =
                        meeting.getMeetingItem().getOwner().getDisplayName();
                mainText=
                        "\""+ subject + "\" " +
                                OtcApplication.getInstance().getString(R.string.organized_by) +
                                " " + orga;
            }

            secondaryText = meeting.getSecondaryText();
            counterValue = 0;
            presenceBarVisible = false;
            // A fresh Presence replaces any earlier one, since presence updates are ignored for
            // meetings.
            presence = new Presence();
            favourite = false;
            notifyDataChanged();
        }
    }

    @Override
    public synchronized void onIsFavouriteChanged(boolean isFavourite) {
    }

    @Override
    void updatePresence2(Presence presence) {

    }

    @Override
    public synchronized void onPresenceChanged(Presence presence) {
    }

    @Override
    public void onNbrVMsNotReadChanged(int value) {
    }

    @Override
    public void onNbrMissedCallsNotReadChanged(int value) {
    }

    @Override
    public synchronized void onPhotoChanged() {
        loadMeetingPhotos((MeetingWallItem) wallItem);
        notifyDataChanged();
    }

    /**
     * Adds the organizer first unless it is the user, then each non-null contact. A photo is added
     * only when present, but every counted person raises nbrParticipants. Example: when the user
     * organizes and no contacts are listed, nothing is counted here, and the fallback below shows
     * the organizer as one participant.
     */
    private void loadMeetingPhotos(MeetingWallItem wallItem) {

        listPhotos.clear();
        nbrParticipants = 0;

        // add organizer 1st, unless it is the user
        Contact organizer=wallItem.getOwner();
        if( organizer!=null
            && !OtcApplication.getInstance().getUser_2().equals(organizer)) {
            if (organizer.getBigPhoto() != null) {
                listPhotos.add(organizer.getBigPhoto());
            }
            nbrParticipants++;
        }

        if (wallItem.getContacts() != null) {
            for (Contact c: wallItem.getContacts()) {
                if (c != null) {
                    if (c.getBigPhoto() != null) {
                        listPhotos.add(c.getBigPhoto());
                    }
                    nbrParticipants++;
                }
            }
        }

        // avoid an empty list: fall back to the organizer
        if( nbrParticipants==0 &&
            organizer!=null ) {
            // Reached only when nobody was counted. With a non-null organizer, that means the
            // organizer is the user and no contact was listed.
            if (organizer.getBigPhoto() != null) {
                listPhotos.add(organizer.getBigPhoto());
            }
            nbrParticipants++;
        }
    }

    @Override
    public boolean isFavouriteIconDisplayed() {
        return false;
    }

    @Override
    public boolean isLocalContactIconDisplayed() {
        return false;
    }

    @Override
    public boolean isFederatedIconDisplayed() {
        return false;
    }
}
