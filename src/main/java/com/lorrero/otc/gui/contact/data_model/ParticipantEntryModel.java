package com.lorrero.otc.gui.contact.data_model;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contact.ContactEntry;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.StatusInformation;

/**
 * Entry model for a conversation participant that also shows the participant's muted state.
 */
public class ParticipantEntryModel extends ContactEntryModel {

  private static final String TAG = ParticipantEntryModel.class.getSimpleName();

  /**
   * Constructor
   *
   * @param aContactEntry
   *          ContactEntry object to manage
   * @param aConversation
   *          The conversation
   * @param aContact
   *          Associated Contact
   */
  public ParticipantEntryModel(ContactEntry aContactEntry, Conversation aConversation, Contact aContact) {
    // The log line tolerates a null aConversation or aContact, so null arguments reach the null
    // check below.
    OLog.getLogger().verbose(TAG, "New ParticipantModel : " +
                                      "ContactEntry=" + aContactEntry +
                                      " Conversation=" + (aConversation != null ? aConversation.toShortString() : null) +
                                      " Contact=" + aContact);
    setContactEntry(aContactEntry);
    updateParticipantEntry(aConversation, aContact);
  }

  /**
   * Configure and update the display UI's Contact Entry.
   *
   * @param aConversation
   *          The conversation
   * @param aContact
   *          Associated Contact
   */
  private void updateParticipantEntry(Conversation aConversation, Contact aContact) {
    if (aConversation != null && aContact != null) {
      // The contact is bound first, so the muted icon is set on an entry that already shows this
      // contact.
      super.updateContactModel(aContact);
      // When the conversation has no status for this contact, the result is null and the muted
      // icon stays unchanged.
      StatusInformation aStatusInformation = aConversation.getStatusInformationFromContact(aContact);
      contactEntry.updateParticipantStatus(aStatusInformation);
    }

  }
}
