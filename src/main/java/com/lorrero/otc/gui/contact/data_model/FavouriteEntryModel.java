/*
 * ContactEntryModel variant for list rows that shows the name, job line, presence and photo but
 * removes the favourite and local icons. It uses the inherited no-arg constructor, then sets the
 * entry and binds through its own override.
 */
package com.lorrero.otc.gui.contact.data_model;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contact.ContactEntry;
import com.lorrero.otc.infra.data_model.Contact;

public class FavouriteEntryModel extends ContactEntryModel {

  private static final String TAG = FavouriteEntryModel.class.getSimpleName();

  /**
   * Constructor
   *
   * @param aContactEntry
   *          ContactEntry object to manage
   * @param aContact
   *          Associated Contact
   */
  public FavouriteEntryModel(ContactEntry aContactEntry, Contact aContact) {
    OLog.getLogger().verbose(TAG, "FavouriteModel constructor");
    setContactEntry(aContactEntry);
    updateContactModel(aContact);
  }

  @Override
  public void updateContactModel(Contact aContact) {
    if (contactEntry != null) {
      this.contact = aContact;
      if (aContact != null) {
        contactEntry.displayName(aContact.getDisplayName());
        contactEntry.displayJobTitleAndCompany(aContact);
        contactEntry.displayPresence(aContact.getOtPresence());
        contactEntry.displayPhoto(aContact.getThumbnail());
        // Uses GONE, so the icons take no space, whereas displayFavourite(false) and
        // displayLocal(false) only make them INVISIBLE.
        contactEntry.hideFavouriteLocal();
      }
    }

  }
}
