/*
 * Handles contact selection in a contextual action bar used while editing meeting participants.
 * When contacts are selected, it offers the action ids given at construction and passes each
 * chosen action, with the whole selection, to the MeetingEditionParticipantsFragment. A single tap
 * on a contact adds it directly when the add action is among the allowed ones.
 */
package com.lorrero.otc.gui.meeting_edition;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.infra.data_model.Contact;

import java.util.ArrayList;
import java.util.List;

public class MeetingEditionMsListener implements IMultiSelectListener {

    private final String LOG_TAG = MeetingEditionMsListener.class.getSimpleName();

    private MeetingEditionParticipantsFragment participantsFragment;

    /**
     * Action ids offered for a contact selection; whether this list holds the add action also
     * decides if a single tap adds a contact.
     */
    private List<Integer> allowedActions;


    public MeetingEditionMsListener(MeetingEditionParticipantsFragment participantsFragment, List<Integer> allowedActions) {
        this.participantsFragment = participantsFragment;
        this.allowedActions = allowedActions;
    }

    @Override
    public List<Integer> getAllowedMsActions(List<IMultiSelectable> selected) {
        // Only the type of the first selected item is checked; an empty selection or a non-contact
        // first item gets an empty action list.
        if(selected.size() > 0) {
            if(selected.get(0) instanceof Contact)
                return allowedActions;
        }
        return new ArrayList<>();
    }

    @Override
    public void onMsActionClicked(List<IMultiSelectable> selected, int actionId) {
        if(selected.size() > 0) {
            switch (actionId) {
                // selectable default item
                case 0:
                    break;

                // selectable item clicked actions
                case R.id.contact_action_add:
                    // Each case hands the selection to the fragment, which makes the change to the
                    // participant list.
                    OLog.getLogger().info(LOG_TAG, "<From GUI> add participants to meeting participants list");
                    participantsFragment.addContacts(selected);
                    break;
                case R.id.contact_action_promote:
                    OLog.getLogger().info(LOG_TAG, "<From GUI> promote participants to leaders");
                    participantsFragment.promoteSelected(selected);
                    break;
                case R.id.contact_action_demote:
                    OLog.getLogger().info(LOG_TAG, "<From GUI> demote leaders to participants");
                    participantsFragment.demoteSelected(selected);
                    break;
                case R.id.ms_action_delete:
                    OLog.getLogger().info(LOG_TAG, "<From GUI> remove participants to meeting participants list");
                    participantsFragment.removeSelected(selected);
                    break;
                default:
                    OLog.getLogger().warn(LOG_TAG, "onMsActionClicked() unexpected actionId:" + actionId);
                    break;
            }
        }
    }

    @Override
    public boolean onMsItemClicked(IMultiSelectable selectable, boolean isSelected) {
        if(allowedActions.contains(R.id.contact_action_add) && selectable instanceof Contact) {
            // Returns false whether or not a contact was added.
            participantsFragment.addContact((Contact) selectable);
        }
        return false;
    }

    @Override
    public Class<?> getSelectableItemType(Object selectableItem) {
        // Any item that is not a contact gets null, meaning it has no selectable type here.
        if(selectableItem instanceof Contact)
            return Contact.class;
        return null;
    }

    @Override
    public boolean isMultiSelectAllowed() {
        return true;
    }

    @Override
    public boolean hasActionsOnMultipleSelection(Object selectableItem) {
        if(selectableItem instanceof Contact)
            return true;
        return false;
    }
}
