/*
 * Binds one Contact to one ContactEntry. updateContactModel pushes the name (optionally with
 * search highlights), job and company, presence, photo and the favourite and local flags into the
 * entry. As a contact observer, it redraws the photo, presence, name and job line when the contact
 * reports those changes, and ignores the other callbacks. Observer registration is not done here:
 * ContactEntry calls addContactObserver and deleteContactObserver on attach, on detach and when
 * its model is swapped.
 */
package com.lorrero.otc.gui.contact.data_model;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contact.ContactEntry;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.MultiMap;

public class ContactEntryModel extends OtcObservable implements Contact.ContactObserver {

  private static final String TAG = ContactEntryModel.class.getSimpleName();

  protected ContactEntry contactEntry;

  protected Contact contact;

  /**
   * Leaves both the entry and the contact null. Subclasses must call setContactEntry before
   * updateContactModel, or nothing is stored or shown.
   */
  protected ContactEntryModel() {
    super();
  }

  public ContactEntryModel(ContactEntry aContactEntry, Contact aContact) {
    OLog.getLogger().verbose(TAG, "ContactEntryModel constructor#1 ");
    setContactEntry(aContactEntry);
    updateContactModel(aContact);
  }

  public ContactEntryModel(ContactEntry aContactEntry, Contact aContact, String searchText) {
    OLog.getLogger().verbose(TAG, "ContactEntryModel constructor#2 " + " query='" + searchText + "'");
    setContactEntry(aContactEntry);
    updateContactModel(aContact, searchText);
  }

  public void setContactEntry(ContactEntry contactEntry) {
    this.contactEntry = contactEntry;
  }

  public void addContactObserver() {
    // Registers on whichever contact is current at call time and needs it to be non-null.
    // deleteContactObserver undoes this only while that same contact is still current.
    contact.addObserver(this);
  }

  public void deleteContactObserver() {
    contact.deleteObserver(this);
  }

  public Contact getContact() {
    return contact;
  }

  /**
   * A null search text makes displayName skip highlighting and show the plain name.
   */
  public void updateContactModel(Contact aContact) {
    updateContactModel(aContact, null);
  }

  public void updateContactModel(Contact aContact, String searchText) {
    // Without an entry even the contact is not stored. A null contact is stored, but the display
    // is left as it was.
    if (contactEntry != null) {
      this.contact = aContact;
      if (aContact != null) {
        contactEntry.displayName(aContact.getDisplayName(), searchText);
        contactEntry.displayJobTitleAndCompany(aContact);
        contactEntry.displayPresence(aContact.getOtPresence());
        contactEntry.displayPhoto(aContact.getThumbnail());
        contactEntry.displayFavourite(aContact.isFavourite());
        contactEntry.displayLocal(aContact.isLocal());
      }
    }
  }

  @Override
  public boolean equals(OtcObserver o) {
    return this == o;
  }

  @Override
  public void onIsFavouriteChanged(boolean isFavourite) {
    // Nothing to do
  }

  @Override
  public void onIsLocalChanged(boolean isLocal) {
    // Nothing to do
  }

  @Override
  public void onPhotoChanged() {
    // These callbacks dereference both contactEntry and contact, so they rely on the model having
    // been built with both set.
    contactEntry.displayPhoto(contact.getThumbnail());
  }

  @Override
  public void onPresenceChanged(Presence aPresence) {
    contactEntry.displayPresence(aPresence);
  }

  @Override
  public void onMiscContactChange() {
    // Redraws the name without search text, so highlights set by the search constructor are lost
    // after such a change.
    contactEntry.displayName(contact.getDisplayName());
    contactEntry.displayJobTitleAndCompany(contact);
  }

  @Override
  public void onNbrMissedCallsNotReadChanged(int newAmount) {
    // Nothing to do
  }

  @Override
  public void onNbrMissedIMsNotReadChanged(int newAmount) {
    // nothing to do
  }

  @Override
  public void onNbrVMsNotReadChanged(int newSize) {
    // Nothing to do
  }

  @Override
  public void addToFavouriteFailed() {
    // Nothing to do
  }

  @Override
  public void deleteFromFavouriteFailed() {
    // Nothing to do
  }

  @Override
  public void onOtPhoneNumbersChanged(MultiMap<Contact.PhoneType, String> newOtPhoneNumbers) {
    // Nothing to do
  }

}
