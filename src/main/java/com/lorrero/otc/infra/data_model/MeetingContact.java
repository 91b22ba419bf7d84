/*
 * Pairs a meeting Contact with a leader flag. The one-argument constructor leaves leader false,
 * and both constructors store the contact through setContact.
 */
package com.lorrero.otc.infra.data_model;

public class MeetingContact {
    private Contact contact = null;
    boolean leader = false;

    public MeetingContact(Contact contact) {
        this.setContact(contact);
    }

    public MeetingContact(Contact contact, boolean leader) {
        this.setContact(contact);
        this.leader = leader;
    }

    public boolean isLeader() {
        return leader;
    }

    public void setLeader(boolean leader) {
        this.leader = leader;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }
}
