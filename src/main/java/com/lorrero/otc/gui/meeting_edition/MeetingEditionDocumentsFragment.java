/*
 * Shows the documents attached to one meeting wall item as a multi-select list, with an add button
 * that opens the camera and file chooser and a background image shown when the list is empty. The
 * item can be set through setContent before or after the view exists, and onCreateView re-applies
 * whatever was stored. The fragment observes MeetingMgr only between onResume and onPause, and
 * refreshes on updates for the same meeting. As multi-select listener it offers a single delete
 * action, confirmed through a dialog before MeetingMgr is asked to remove the selected documents.
 */
package com.lorrero.otc.gui.meeting_edition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.conversation.data_sharing.DocumentListMultiSelectAdapter;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.manager.MeetingMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.List;

public class MeetingEditionDocumentsFragment extends Fragment implements IMultiSelectListener, MeetingMgr.MeetingMgrObserver {

    /**
     * Per-instance tag taken from the runtime class, so a subclass logs under its own name.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    private View rootView;

    private ListView documentListView;
    private DocumentListMultiSelectAdapter documentsAdapter;
    private LinearLayout documentLayout;
    private ImageView backgroundImage;
    private Button documentAddButton;

    private MeetingWallItem meetingWallItem;
    private IMultiSelectListener multiSelectListener;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView()");
        rootView = inflater.inflate(R.layout.meeting_edition_documents_fragment, container, false);
        documentListView = (ListView) rootView.findViewById(R.id.documentListView);
        backgroundImage = (ImageView) rootView.findViewById(R.id.documentImageBackground);
        documentLayout = (LinearLayout) rootView.findViewById(R.id.documentLayout);
        documentAddButton = (Button) rootView.findViewById(R.id.documentAddButton);

        Activity activity = getActivity();
        if(activity != null) {

            documentAddButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    OLog.getLogger().info(LOG_TAG, "<From GUI> start file picker activity");
                    // The chooser is opened through the activity of the on-screen display state
                    // context, not through this fragment's own activity.
                    OtcApplication.getOnScreenDisplayStateContext().getActivity().openCameraAndFileChooser();
                }});
            // Falls back to the on-screen display state context when no listener has been set
            // before the view is created.
            if(multiSelectListener == null) {
                OLog.getLogger().warn(LOG_TAG, "msListener is null; using OnScreenDisplayStateContext as default listener");
                multiSelectListener = OtcApplication.getOnScreenDisplayStateContext();
            }
            // The adapter is built with the currently stored meeting item and this fragment as its
            // multi-select listener.
            documentsAdapter = new DocumentListMultiSelectAdapter(activity, meetingWallItem, this);
            documentListView.setAdapter(documentsAdapter);
            documentsAdapter.setView(documentListView);
        }

        // Applies an item stored by a setContent call made before the view existed; while the
        // adapter is null, setContent can only store it.
        setContent(meetingWallItem);

        return rootView;
    }

    public void onPause(){
        if( documentsAdapter != null )
            documentsAdapter.reset();

        // Registered in onResume and removed here, so updates reach the fragment only while it is
        // resumed.
        OtcApplication.getMeetingMgr().deleteObserver(this);

        super.onPause();
    }

    @Override
    public void onResume(){
        OtcApplication.getMeetingMgr().addObserver(this);
        super.onResume();
    }

    /**
     * Update view content.
     */
    public void setContent(MeetingWallItem meetingWallItem) {
        // Stored even when the view is not built yet, so onCreateView can apply it later.
        this.meetingWallItem = meetingWallItem;
        //If the view is ready ie onCreateView has been called the content can be updated
        if (meetingWallItem != null && documentsAdapter != null) {
            documentsAdapter.updateDocuments(meetingWallItem);
            updateEmptyState();
        }
    }

    /* *************************************************************************
     * Multi-select
     * ************************************************************************/
    @Override
    public List<Integer> getAllowedMsActions(List<IMultiSelectable> msItems) {
        ArrayList<Integer> ret = new ArrayList<Integer>();
        // actions are allowed only if the first item of the selected list is
        // a document
        if (msItems.size() > 0 && msItems.get(0) instanceof Document) {
            ret.add(R.id.ms_action_delete);
        }

        return ret;
    }

    @Override
    public Class<?> getSelectableItemType(Object item) {
        return (item instanceof Document) ? Document.class : null;
    }

    @Override
    public boolean isMultiSelectAllowed() {
        return true;
    }

    @Override
    public boolean onMsItemClicked(IMultiSelectable item, boolean itemSelected) {
        return false;
    }

    @Override
    public boolean hasActionsOnMultipleSelection(Object item) {
        // Only documents have actions when several items are selected.
        return (item instanceof Document) ? true : false;
    }

    @Override
    public void onMsActionClicked(final List<IMultiSelectable> selectedItems, int itemId) {
        if (selectedItems.size() > 0) {
            AlertDialog.Builder builder = new OtcAlertDialog.Builder(getActivity());
            switch (itemId) {
                // An unknown action id logs a warning and then falls through to case 0, so it ends
                // doing nothing.
                default:
                    OLog.getLogger().warn(LOG_TAG,
                            "onMsActionClicked() unexpected actionId:" + itemId);
                case 0: // do nothing

                    break;
                case R.id.ms_action_delete:
                    if(selectedItems.size() == 1){
                        Document doc = (Document) selectedItems.get(0);
                        // A single selection names the document in the question, while a larger
                        // one formats the count into the resource text, so three selected items
                        // put 3 into the message.
                        builder.setMessage(getResources().getString(R.string.delete_doc_dialog_text) +" "+ doc.getName()+ "\"" +" ?");
                    }
                    else{
                        builder.setMessage(String.format(getResources()
                                .getString(R.string.delete_docs_dialog_text),
                                selectedItems.size()));
                    }
                    // Only the Document items of the selection are kept; the list is final so the
                    // confirm listener can capture it.
                    final ArrayList<Document> selectedDocuments = new ArrayList<Document>();

                            for (final IMultiSelectable item : selectedItems) {
                                if (item instanceof Document) {
                                    selectedDocuments.add(((Document)item));
                                }
                            }
                           builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            OLog.getLogger().info(LOG_TAG, "<From GUI> delete document");
                                            // The field is read when the user confirms, not when
                                            // the dialog is built, so a meeting item replaced in
                                            // between is the one used.
                                            if(meetingWallItem != null){
                                                for(Document doc : selectedDocuments)
                                                    OtcApplication.getMeetingMgr().deleteDocuments(meetingWallItem, selectedDocuments);
                                            }
                                        }
                                    }).setNegativeButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    OLog.getLogger().info(LOG_TAG, "<From GUI> cancel delete document");
                                                }
                                            });

                    // Show dialog
                    builder.show();
                    // This refresh runs right after the dialog is shown, without waiting for the
                    // user to confirm or cancel.
                    documentsAdapter.updateDocuments(meetingWallItem);
                    updateEmptyState();
                    break;
            }
        }
    }

    private void updateEmptyState() {
        // An empty document list hides the list layout and shows the background image; any
        // document does the reverse. INVISIBLE keeps the hidden view's space in the layout.
        if( documentsAdapter.getDocuments().size() == 0 ) {
            documentLayout.setVisibility( View.INVISIBLE );
            backgroundImage.setVisibility( View.VISIBLE );
        }
        else {
            documentLayout.setVisibility( View.VISIBLE );
            backgroundImage.setVisibility( View.INVISIBLE );
        }
    }

    // OBSERVER
    @Override
    public void onMeetingsLoadFinished() {}

    @Override
    public void meetingUpdate(MeetingWallItem meetingWall) {
        // Only updates for the meeting this fragment shows are handled, as decided by
        // MeetingWallItem.equals.
        if( meetingWallItem != null && meetingWallItem.equals(meetingWall)) {
            OLog.getLogger().verbose(LOG_TAG, "meetingUpdate) documents: " + meetingWallItem.getMeetingItem().getListDocuments() );
            // Re-applies the stored item rather than the one passed in, which makes the adapter
            // re-read its documents and the empty state be recomputed.
            setContent(meetingWallItem);
        }
    }

    @Override
    public void meetingDelete(MeetingWallItem meetingWall)    {}

    @Override
    public void onMeetingMgrErrorOccured(String errorMessage) {}

    @Override
    public void onMeetingCreationInProgress(MeetingWallItem meetingWallItem) {}

    @Override
    public void onMeetingCreationDone(MeetingItem meetingItem) {}

    @Override
    public boolean equals(OtcObserver obs){
        // Identity comparison, so two fragment instances never count as the same observer.
        return this == obs;
    }

}
