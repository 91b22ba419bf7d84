/*
 * Fills a grid with one cell per page URL of a single document, binding each position to a reused
 * MosaicDocumentItemView.
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrero.otc.infra.data_model.Document;

public class MosaicDocumentAdapter extends BaseAdapter {

	private final Context context;
	private final Document document;
	
	public MosaicDocumentAdapter(Context context, Document doc) {
		this.context = context;
		this.document = doc;
	}
	
	@Override
	public int getCount() {
		return document.getPagesUrls().size();
	}

	@Override
	public Object getItem(int position) {
		return document.getPagesUrls().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		
		View itemView = convertView;
        if (null == itemView) {
        	itemView = new MosaicDocumentItemView(this.context);
        }
        
        final MosaicDocumentItemView itemDocView = (MosaicDocumentItemView) itemView;
        // Pages are numbered from 1 while grid positions start at 0, so the cell at position 0
        // shows page 1.
        itemDocView.update(position+1, this.document);
       
        return itemDocView;
	}

}
