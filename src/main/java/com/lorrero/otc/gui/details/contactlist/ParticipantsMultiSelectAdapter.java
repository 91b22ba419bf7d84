/*
 * Adapts a mixed list for a ListView, drawing Contact entries as ContactEntry rows and every other
 * item as a ListHeaderElement header. It starts with the fragment's participant list and wall
 * item. updateParticipantsList swaps the list reference and triggers a redraw, and getView binds
 * each row from the current list.
 */
package com.lorrero.otc.gui.details.contactlist;

import android.view.View;
import android.view.ViewGroup;

import com.lorrero.otc.gui.contact.ContactEntry;
import com.lorrero.otc.gui.contact.data_model.ContactEntryModel;
import com.lorrero.otc.gui.contact.data_model.ParticipantEntryModel;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter;
import com.lorrero.otc.gui.wall.ListHeaderElement;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsMultiSelectAdapter extends MultiSelectAdapter {
    /**
     * Returned by getItemViewType; VIEW_TYPE_COUNT must match the number of distinct values.
     */
    public static final int ITEM_VIEW_TYPE_CONTACT_ELEMENT = 0;
    public static final int ITEM_VIEW_TYPE_LIST_HEADER_ELEMENT = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    /**
     * Each non-Contact item must be a String, because getView casts header items to String.
     */
    private List<Object> participantItems;
    /**
     * Fixed at construction; it decides whether rows get participant models or plain contact
     * models.
     */
    private final WallItem wallItem;

    @Override
    protected List getAdapterItems() {
        return getParticipantList();
    }

    public ParticipantsMultiSelectAdapter(ParticipantsFragment fragment, IMultiSelectListener listener) {
        super(fragment.getActivity(), listener);
        this.participantItems = fragment.getParticipants();
        this.wallItem = fragment.getWallItem();
    }

    protected ArrayList<?> getParticipantList(){
        // Assumes an ArrayList; a different List passed to updateParticipantsList makes this cast
        // fail.
        return (ArrayList<?>)participantItems;
    }

    @Override
    public int getCount() {
        return participantItems.size();
    }

    public void updateParticipantsList(List<Object> participantItems){
        this.participantItems = participantItems;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return participantItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the id, so ids shift whenever the list is rebuilt.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return participantItems.get(position) instanceof Contact ?
                ITEM_VIEW_TYPE_CONTACT_ELEMENT :
                ITEM_VIEW_TYPE_LIST_HEADER_ELEMENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int itemViewType = getItemViewType(position);

        View view;

        // Reusing convertView is sound because ListView only recycles views of the same type
        // reported by getItemViewType.
        if(convertView == null) {
            if(itemViewType == ITEM_VIEW_TYPE_CONTACT_ELEMENT) {
                view = new ContactEntry(activity, null);
            } else {
                view = new ListHeaderElement(activity, null);
            }
        } else {
            view = convertView;
        }

        if(itemViewType == ITEM_VIEW_TYPE_CONTACT_ELEMENT) {
            ContactEntry item = (ContactEntry) view;
            Contact contact = (Contact) participantItems.get(position);

            if (wallItem instanceof Conversation)
            {
                ContactEntry contactEntry = (ContactEntry) view;
                //provide participants
                Conversation conversation = (Conversation) wallItem;
                // An existing model on a recycled row is updated with the new contact instead of
                // being replaced.
                if(contactEntry.getContactModel() == null){
                    contactEntry.setContactModel(new ParticipantEntryModel(contactEntry, conversation, contact));
                } else {
                    contactEntry.getContactModel().updateContactModel(contact);
                }

            } else { //provide contacts
                // Without a conversation, a fresh plain contact model is created on every bind.
                item.setContactModel(new ContactEntryModel(item, contact));
            }
        } else {
            ListHeaderElement item = (ListHeaderElement) view;
            String header = (String) participantItems.get(position);
            item.update(header);
        }

        // Applies the base class's per-position state to the row after binding, for both row
        // kinds.
        updateItemViewState(view, position);

        return view;
    }
}
