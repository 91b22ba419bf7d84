/*
 * Holds the display state for one avatar, built from a wall item or from a single contact, and
 * sends change notices to the attached Avatar. Subclasses fill this state in their constructors:
 * they set this.wallItem first and then call loadContacts, loadPhotos and updateLabels, because
 * both loadContacts and updateLabels read that field. As a Contact observer, the model reacts to
 * photo, favourite, local, presence and misc changes by refreshing the matching fields and calling
 * one of the notify methods. Notices are dropped until setAvatar attaches a view, so none sent
 * from a constructor reach anyone.
 */
package com.lorrero.otc.gui.avatar.data_model;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.avatar.Avatar;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.MultiMap;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("MissingSuperCall")
public abstract class AvatarDataModel extends OtcObservable implements Contact.ContactObserver {

    private final static String TAG = AvatarDataModel.class.getSimpleName();

    protected WallItem wallItem;
    protected Presence presence;
    protected Avatar avatar;

    /**
     * Read only by the call and voice-message subclasses, whose getMissedItemNumber returns 0 when
     * this is false.
     */
    protected boolean counterEnabled = false;
    protected boolean nonFavoritePresenceDisplayed = false;
    protected boolean presenceBarVisible;
    protected int counterValue = 0;
    protected boolean favourite = false;
    protected boolean local = false;
    protected boolean federated = false;

    protected String mainText = "";
    protected String secondaryText = "";

    /**
     * The favourite and local handlers treat index 0 as the main contact.
     */
    protected List<Contact> contacts = new ArrayList<Contact>();
    protected ArrayList<Bitmap> listPhotos = new ArrayList<Bitmap>();

    protected int nbrParticipants;

    protected AvatarDataModel() { }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    /**
     * loadContacts does not register observers, so callers need this after loading to receive
     * contact callbacks. deleteContactObservers undoes it.
     */
    public void addContactObservers() {
        for (Contact contact : contacts) {
            contact.addObserver(this);
        }
    }

    public void deleteContactObservers() {
        for (Contact contact : contacts) {
            contact.deleteObserver(this);
        }
    }

    /**
     * clean() first detaches from the previous contacts and clears the photos. For a meeting, the
     * owner is added first, then each non-null contact of the item. The meeting check reads the
     * owner through this.wallItem, so that field must already be set.
     */
    protected void loadContacts(WallItem wallItem) {
        clean();
        if (wallItem instanceof MeetingWallItem) {
            if (((MeetingWallItem) this.wallItem).getOwner() != null) {
                contacts.add(((MeetingWallItem) wallItem).getOwner());
            }
        }
        if (!wallItem.getContacts().isEmpty()) {
            for (Contact c : wallItem.getContacts()) {
                if (c != null) {
                    contacts.add(c);
                }
            }
        }
    }

    /**
     * Unlike loadContacts, this registers the observer itself, and afterwards the list holds
     * exactly this one contact.
     */
    public void setContact(Contact contact) {
        clean();
        contact.addObserver(this);
        contacts.add(contact);
    }

    public void setIsNonFavoritePresenceDisplayed(boolean nonFavoritePresenceDisplayed) {
        this.nonFavoritePresenceDisplayed = nonFavoritePresenceDisplayed;
    }

    public WallItem getWallItem() {
        return wallItem;
    }

    public ArrayList<Bitmap> getListPhotos() {
        return listPhotos;
    }

    public int getCounterValue() {
        return counterValue;
    }

    public int getNbrParticipants() {
        return nbrParticipants;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public boolean isFederatedContact() {
        return federated;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isNonFavoritePresenceDisplayed() {
        return nonFavoritePresenceDisplayed;
    }

    public Contact getFirstContact() {
        if ((contacts != null) && !contacts.isEmpty()) {
            return contacts.get(0);
        }
        return null;
    }

    public boolean isPresenceBarVisible() {
        return presenceBarVisible;
    }

    public Presence getPresence() {
        return presence;
    }

    public String getMainText() {
        return mainText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    /**
     * Counts every non-null contact but adds only the photos that exist. For example, three
     * contacts with one missing photo give 3 participants and 2 photos. With no wall item or no
     * contact list, the user's own photo is shown and nbrParticipants stays 0.
     */
    protected void loadPhotos(WallItem wallItem) {
        listPhotos.clear();
        nbrParticipants = 0;

        if (wallItem == null || wallItem.getContacts() == null)
        {
            // no contacts available: use the user's own photo
            if (OtcApplication.getInstance().getUser_2().getBigPhoto() != null) {
                listPhotos.add(OtcApplication.getInstance().getUser_2().getBigPhoto());
            }
        }
        else
        {
            for (Contact c : wallItem.getContacts()) {
                if (c != null) {
                    if (c.getBigPhoto() != null) {
                        listPhotos.add(c.getBigPhoto());
                    }
                    nbrParticipants++;
                }
            }
        }
    }

    protected void updateLabels(WallItem wallItem) {
        int numberOfPersons = this.wallItem.getContacts().size();
        Resources res = OtcApplication.getInstance().getResources();
        // default value
        presenceBarVisible = false; // NoPresenceIcons by default
        favourite = false;
        local = false;
        federated = false;

        // Example: five contacts give a mainText of the first two names joined by a comma, and a
        // secondaryText built from the and_x_more string with 3.
        switch (numberOfPersons) {
            case 0:
                mainText = "";
                secondaryText = "";
                break;
            case 1:
                Contact contact = wallItem.getContacts().get(0);
                mainText = contact.getDisplayName();
                secondaryText = "";
                // Only the single-contact case asks the subclass for presence and turns the
                // presence bar on.
                updatePresence2(contact.getOtPresence());
                favourite = contact.isFavourite();
                local = contact.isLocal();
                federated = contact.isFederated();
                presenceBarVisible = true;
                break;
            case 2:
                mainText = this.wallItem.getContacts().get(0).getDisplayName() + ", "
                        + this.wallItem.getContacts().get(1).getDisplayName();
                secondaryText = "";
                break;
            default:
                mainText = this.wallItem.getContacts().get(0).getDisplayName() + ", "
                        + this.wallItem.getContacts().get(1).getDisplayName();
                secondaryText = String.format(res.getString(R.string.and_x_more), numberOfPersons - 2);
                break;
        }
    }

    /**
     * Detaches this observer from every current contact before the list is emptied, so old
     * contacts stop calling back.
     */
    private void clean() {
        for (Contact contact : contacts) {
            contact.deleteObserver(this);
        }
        contacts.clear();
        listPhotos.clear();
    }

    /**
     * Two models count as equal only when they are the same object.
     */
    @Override
    public boolean equals(OtcObserver obs) {
        return (this == obs);
    }

    @Override
    public synchronized void onPhotoChanged() {
        loadPhotos(wallItem);
        notifyDataChanged();
    }

    /**
     * The argument is ignored. Favourite and federated are reread from the first contact, which
     * lets addToFavouriteFailed and deleteFromFavouriteFailed restore the contact's real state.
     */
    @Override
    public synchronized void onIsFavouriteChanged(boolean isFavourite) {
        Contact contact = contacts.get(0);
        favourite = contact.isFavourite();
        federated = contact.isFederated();
        notifyDataChanged();
    }

    @Override
    public synchronized void onIsLocalChanged(boolean isLocal) {
        local = contacts.get(0).isLocal();
        notifyDataChanged();
    }

    @Override
    public synchronized void onPresenceChanged(Presence presence) {
        // Presence changes use a callback separate from onDataChanged.
        updatePresence2(presence);
        notifyPresenceChanged2();
    }

    @Override
    public void onNbrVMsNotReadChanged(int value) {
    }

    @Override
    public void onNbrMissedCallsNotReadChanged(int value) {
    }

    @Override
    public void onNbrMissedIMsNotReadChanged(int value) {
    }

    @Override
    public void onMiscContactChange() {
        // Labels are recomputed only when a wall item exists. Models built from a lone contact
        // only send the notice.
        if (wallItem != null) {
            updateLabels(wallItem);
        }
        notifyDataChanged();
    }

    @Override
    public void addToFavouriteFailed() {
        onIsFavouriteChanged(false);
    }

    @Override
    public void deleteFromFavouriteFailed() {
        onIsFavouriteChanged(true);
    }

    @Override
    public void onOtPhoneNumbersChanged(MultiMap<Contact.PhoneType, String> numberList) {
    }

    /**
     * This and the other two notify methods do nothing until setAvatar is called.
     */
    protected void notifyDataChanged() {
        if (avatar != null) {
            avatar.onDataChanged();
        }
    }

    private void notifyPresenceChanged2() {
        if (avatar != null) {
            avatar.onPresenceChanged();
        }
    }

    protected void notifyCounterChanged() {
        if (avatar != null) {
            avatar.onCounterChanged();
        }
    }

    /**
     * Picks a count for the first contact from the global spinner state. State 0 uses the
     * all-missed count, 2 the unread voice messages and 3 the unread missed calls. Any other
     * state, including 1, gives 0. Subclasses may override this.
     */
    protected int getMissedItemNumber() {
        int res = 0;
        switch (OtcApplication.getOnScreenDisplayStateContext().getSpinnerState()) {
            case 0:
                res = wallItem.getContacts().get(0).getNumberOfAllMissed();
                break;
            case 2:
                res = wallItem.getContacts().get(0).getNumberVMsNotRead();
                break;
            case 3:
                res = wallItem.getContacts().get(0).getNumberMissedCallsNotRead();
                break;
            default:
                break;
        }
        return res;
    }

    // updates 'presence', 'presenceBarVisible' and the secondary text
    abstract void updatePresence2(Presence presence);
    /**
     * Each subclass decides which icons are shown, based on its type and, for some, the number of
     * contacts.
     */
    public abstract boolean isFavouriteIconDisplayed();
    public abstract boolean isFederatedIconDisplayed();
    public abstract boolean isLocalContactIconDisplayed();
}
