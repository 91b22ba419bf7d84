/*
 * Shows the documents of a conversation's presentation in a multi-select list and turns the
 * contextual actions on them into delete or download requests. update(Conversation) does most of
 * the work: it moves observer registrations to the new conversation and presentation, works out
 * whether the local user is leader to enable the add button, and passes the conversation to the
 * DocumentListMultiSelectAdapter built in onCreateView. onResume and onPause add and remove the
 * same observers, and participant status updates call update again. The fragment is its own
 * multi-select listener unless setMsListener replaces it.
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectContainer;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.Presentation;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.DocumentUtil;

import java.util.ArrayList;
import java.util.List;

public class DocumentListFragment extends Fragment implements IMultiSelectContainer,
    IMultiSelectListener, Presentation.PresentationObserver, WallItem.WallItemObserver {
  private final String LOG_TAG = this.getClass().getSimpleName();

  private View rootView;
  private ListView listView;
  private DocumentListMultiSelectAdapter adapter;

  private Conversation conversation;
  private Presentation presentation;

  /**
   * Starts as the fragment itself, so the fallback in onCreateView is reached only after
   * setMsListener(null) has been called.
   */
  private IMultiSelectListener multiSelectListener = this;

  private List<Document> documents = new ArrayList<Document>();
  /**
   * Keeps its last value when update finds no status entry for the local user; a missing entry
   * does not reset it to false.
   */
  private boolean leader = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OLog.getLogger().verbose(LOG_TAG, "onCreate()");
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    OLog.getLogger().verbose(LOG_TAG, " onCreateView()");
    this.rootView = inflater.inflate(R.layout.document_list_fragment, container, false);

    listView = (ListView) this.rootView.findViewById(R.id.documentListView);

    // The adapter is created only when an activity is attached; otherwise adapter stays null and
    // update skips passing documents to it.
    Activity activity = getActivity();
    if (null != activity) {

      if (null == multiSelectListener) {
        OLog.getLogger().warn(LOG_TAG, "msListener is null; using OnScreenDisplayStateContext as default listener");
        multiSelectListener = OtcApplication.getOnScreenDisplayStateContext();
      }

      adapter = new DocumentListMultiSelectAdapter(activity, conversation, multiSelectListener);

      listView.setAdapter(adapter);
      adapter.setView(listView);
    }

    return rootView;
  }

  public void hide() {
    if (null != rootView)
      rootView.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Applies the conversation stored before the view existed, so the add button and the list
    // reflect it; nothing happens if no conversation was set or it has no presentation.
    update(conversation);
  }

  public void update(Conversation conversation) {

    // With no conversation or no presentation, every field and registration stays as it was.
    if (null == conversation || null == conversation.getPresentation())
      return;

    OLog.getLogger().verbose(LOG_TAG, "updateConversation() : " + conversation.getCallIds().getCallID());

    // Observers are swapped only while the fragment is attached; when detached the fields below
    // are still stored and onResume registers on them later. Removing from the previous
    // presentation and conversation before adding to the new ones keeps one registration each,
    // even when update runs again with the same conversation.
    if (isAdded()) {
      if (presentation != null) {
        OLog.getLogger().verbose(LOG_TAG, "<lc> <leak-test>" + hashCode() + " update() delete observer from presentation");
        presentation.deleteObserver(this);
      }

      OLog.getLogger().verbose(LOG_TAG, "<lc> <leak-test>" + hashCode() + " update() add observer to new conversation presentation");
      conversation.getPresentation().addObserver(this);

      if (null != this.conversation) {
        this.conversation.deleteObserver(this);
      }

      // observe participant status changes to refresh the leader state
      conversation.addObserver(this);
    }

    this.conversation = conversation;
    this.presentation = conversation.getPresentation();

    // Leader state comes from the local user's own status entry in this conversation, and only a
    // leader gets an enabled add button.
    StatusInformation me = conversation.getStatusInformationFromContact(OtcApplication.getInstance().getUser_2());
    if (null != me) {
      this.leader = me.isLeader();
    }

    // rootView is null before onCreateView, so an early update records state and leader only; the
    // button is set on the later update from onViewCreated.
    Button addButton = null;
    if (null != rootView)
      addButton = (Button) this.rootView.findViewById(R.id.documentAddButton);
    if (null != addButton) {
      if (leader) {
        addButton.setEnabled(true);
      } else {
        addButton.setEnabled(false);
      }
    }

    documents = presentation.getDocuments();
    // The adapter reads its rows from the conversation's presentation itself, not from the
    // documents field.
    if (adapter != null)
      adapter.updateDocuments(conversation);
  }

  @Override
  public void onResume() {
    // Pairs with onPause so that no presentation or participant callbacks arrive while the
    // fragment is paused.
    if (null != this.presentation) {
      this.presentation.addObserver(this);
    }

    if (null != this.conversation) {
      this.conversation.addObserver(this);
    }

    super.onResume();
  }

  @Override
  public void onPause() {
    if (null != this.presentation) {
      this.presentation.deleteObserver(this);
    }

    if (null != this.conversation) {
      this.conversation.deleteObserver(this);
    }

    if (null != this.adapter) {
      this.adapter.reset();
    }

    super.onPause();
  }

  @Override
  public boolean equals(OtcObserver o) {
    return this == o;
  }

  @Override
  public void onConversationDurationChanged(Conversation conversation) {
  }

  @Override
  public void onDocumentUploadStatusChanged(boolean uploading) {
  }

  @Override
  public void onPendingStateChanged(boolean isPending) {
    // Nothing to do here

  }

  @Override
  public void onPageChanged(Document doc) {
    // Nothing to do here

  }

  @Override
  public void onDocumentChanged(Document doc) {
    // Nothing to do here

  }

  @Override
  public void onDocumentListUpdated(List<Document> list) {
    if (null != adapter) {
      this.adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onPresentationStopped() {
  }

  private int indexOfDocument(Document doc) {
    return documents.indexOf(doc);
  }

  @Override
  public void onParticipantStatusUpdate(Contact fromAddress, StatusInformation statusInformation) {
    update(conversation);
  }

  @Override
  public void onReadCall() {

  }

  @Override
  public void onIMLoaded() {

  }

  @Override
  public void onCommunicationCapabilitiesChanged(Conversation conversation) {

  }

  @Override
  public void onCallStateChanged(Conversation.CallState state) {

  }

  @Override
  public void onMediaStatusChanged(Conversation conversation) {

  }

  @Override
  public void onParticipantListChanged(List<Contact> participantList) {

  }

  @Override
  public void onLogListChanged() {

  }

  @Override
  public void onImRead(Conversation conv) {

  }

  @Override
  public void setMsListener(IMultiSelectListener msListener) {
    this.multiSelectListener = msListener;
  }

  @Override
  public List<Integer> getAllowedMsActions(List<IMultiSelectable> selected) {
    ArrayList<Integer> msActions = new ArrayList<Integer>();
    if (selected.size() > 0
        && selected.get(0) instanceof Document) {
      // Delete always allowed
      msActions.add(R.id.ms_action_delete);
      // download allowed if any selected document is downloadable
      boolean shouldAllowDownload = false;
      for (IMultiSelectable item : selected) {
        // The ternary can only set the flag to true, so one downloadable item is enough and later
        // items cannot clear it.
        shouldAllowDownload = item instanceof Document && ((Document)item).isDownloadable() ? true : shouldAllowDownload;
      }
      if (shouldAllowDownload) {
        msActions.add(R.id.document_action_download);
      }
    }

    return msActions;
  }

  @Override
  public Class<?> getSelectableItemType(Object item) {
    // Only Documents are selectable; every other item gets null.
    if (item instanceof Document) {
      return Document.class;
    }
    return null;
  }

  @Override
  public boolean isMultiSelectAllowed() {
    return true;
  }

  @Override
  public boolean hasActionsOnMultipleSelection(Object item) {
    return item instanceof Document;
  }

  @Override
  public void onMsActionClicked(List<IMultiSelectable> selected, int actionId) {
    // An empty selection does nothing and shows no dialog.
    if (selected.size() > 0) {
      final AlertDialog.Builder dialog = new OtcAlertDialog.Builder(getActivity());
      switch (actionId) {
        // Delete asks for confirmation first; the message names the document for a single
        // selection and gives the count otherwise.
        case R.id.ms_action_delete:
          if (selected.size() == 1) {
            Document doc = (Document) selected.get(0);
            dialog.setMessage(getResources().getString(R.string.delete_doc_dialog_text) + " "+ doc.getName() + "\" ?");
          } else {
            dialog.setMessage(String.format(getResources().getString(R.string.delete_docs_dialog_text), selected.size()));
          }
          // The documents are copied into a new list now, so the OK handler acts on the selection
          // as it was when the dialog opened, and non-Document items are skipped.
          final List<Document> documentsToDelete = new ArrayList<Document>();
          for (IMultiSelectable item : selected) {
            if (item instanceof Document) {
              documentsToDelete.add((Document) item);
            }
          }
          dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              OLog.getLogger().info(LOG_TAG, "<From GUI> delete document");
              OtcApplication.getCommunicationMgr().deleteDocuments(conversation, documentsToDelete);
            }
          }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              OLog.getLogger().info(LOG_TAG, "<From GUI> cancel delete document");
            }
          });

          dialog.show();
          break;
        // Download starts at once for the whole selection, without confirmation.
        case R.id.document_action_download:
          OLog.getLogger().info(LOG_TAG, "<From GUI> download document");
          DocumentUtil.downloadDocuments(getActivity(), selected);
          break;
        // Action id 0 is ignored silently; other unknown ids are logged as a warning.
        case 0:
          break;
        default:
          OLog.getLogger().warn(LOG_TAG, "onMsActionClicked() unexpected actionId:" + actionId);
          break;
      }
    }
  }

  @Override
  public boolean onMsItemClicked(IMultiSelectable selected, boolean longClick) {
    return false;
  }

  public Conversation getConversation() {
    return conversation;
  }

  /**
   * Reflects the value computed by the last update call.
   */
  public boolean isLeader() {
    return leader;
  }
}
