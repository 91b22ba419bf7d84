/*
 * Lists the documents of a wall item: updateDocuments loads the rows, and getView binds each row
 * to a reused DocumentEntry with its multi-select highlight. For a MeetingWallItem it copies the
 * meeting's existing documents, followed by those still being created, into its own list. For a
 * Conversation it takes the presentation's document list as it is. The MultiSelectAdapter base
 * reads the same list through getAdapterItems.
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.MsRelativeLayout;
import com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to display documents from a Conversation or MeetingWallItem
 */
public class DocumentListMultiSelectAdapter extends MultiSelectAdapter {
  private final LayoutInflater inflater;
  private WallItem wallItem;
  /**
   * Starts empty, so getCount is 0 until updateDocuments runs.
   */
  private List<Document> documents = new ArrayList<Document>();

  @Override
  protected List getAdapterItems() {
    return getDocumentItems();
  }

  public DocumentListMultiSelectAdapter(Activity context, WallItem wallItem, IMultiSelectListener msListener) {
    super(context, msListener);
    this.wallItem = wallItem;
    this.inflater = LayoutInflater.from(context);
  }

  protected ArrayList<?> getDocumentItems() {
    return (ArrayList<?>) documents;
  }

  /**
   * A wall item of any other type keeps the previous documents but still becomes the item passed
   * to every row.
   */
  public void updateDocuments(WallItem wi) {
    this.wallItem = wi;
    if (wallItem instanceof MeetingWallItem) {
      // Documents are located in meeting item
      this.documents.clear();
      this.documents.addAll(((MeetingWallItem) wallItem).getMeetingItem().getListDocuments());
      this.documents.addAll(((MeetingWallItem) wallItem).getMeetingItem().getDocumentsUnderCreation());
    } else if (wallItem instanceof Conversation) {
      // Documents are located in presentation
      this.documents = ((Conversation) wallItem).getPresentation().getDocuments();
    }
    this.notifyDataSetChanged();
  }

  /**
   * Get documents
   *
   * @return documents
   */
  public List<Document> getDocuments() {
    return documents;
  }

  @Override
  public int getCount() {
    return this.documents.size();
  }

  @Override
  public Object getItem(int position) {
    return this.documents.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they are not stable when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View entryView = convertView;
    if (null == entryView) {
      // A reused row is rebound to the new document and its selection state, so nothing from its
      // previous position remains.
      entryView = new DocumentEntry(this.activity, null);
    }

    ((DocumentEntry) entryView).update(this.wallItem, documents.get(position));
    ((MsRelativeLayout) entryView).setMultiSelected(isSelected(position));

    return entryView;
  }
}
