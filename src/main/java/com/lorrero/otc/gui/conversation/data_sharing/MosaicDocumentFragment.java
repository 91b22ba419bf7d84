/*
 * Dialog that shows the pages of the presentation's current document as a thumbnail grid and moves
 * to a page when it is tapped. update must be called with a conversation that has a presentation
 * before the view is created, because onViewCreated reads the current document from it. While
 * attached, the fragment observes that presentation so that page changes redraw the grid. onDetach
 * drops the adapter and unregisters through update(null).
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.Presentation;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.List;

public class MosaicDocumentFragment extends DialogFragment implements Presentation.PresentationObserver{
	
	private final String LOG_TAG = this.getClass().getSimpleName();
	
	private View rootView;
	private GridView gridView;
	private MosaicDocumentAdapter adapter;
	
	private Conversation conversation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG, " onCreateView()");
				
		rootView = inflater.inflate(R.layout.document_mosaic_fragment, container, true);
		
		gridView = (GridView) rootView.findViewById(R.id.mosaicGridView);
			
		return this.rootView;	
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	
		adapter = new MosaicDocumentAdapter(getActivity(), conversation.getPresentation().getCurrentDoc());
		gridView.setAdapter(adapter);
		// The grid opens scrolled to the current page; page 3 is grid position 2.
		gridView.setSelection(conversation.getPresentation().getCurrentDoc().getCurPage() - 1);		
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Pages are numbered from 1
				OtcApplication.getCommunicationMgr().gotoPage(conversation , position+1);
				// Shows progress while the page change is pending, then closes the dialog.
				OtcApplication.getOnScreenDisplayStateContext().showHideScrollbarProgress(true);
				
				MosaicDocumentFragment.this.dismiss();
			}
		});
	}
	
	public void update(Conversation conversation) {
				
		// The old presentation observer is removed before switching, so repeated calls leave at
		// most one registration and update(null) only unregisters.
		if (null != this.conversation && this.conversation.getPresentation()!= null) {
			this.conversation.getPresentation().deleteObserver(this);
		}
		
		this.conversation = conversation;
		
		OLog.getLogger().verbose(LOG_TAG, "<lc> <leak-test>" + hashCode() + " update() add observer to new conversation presentation");
		if (null != this.conversation && this.conversation.getPresentation()!= null)
		  this.conversation.getPresentation().addObserver(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must run before the dialog's content is set, so it is called here just
		// after the dialog is built.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	@Override
	public boolean equals(OtcObserver o) {
		return this == o;
	}
	

	@Override
	public void onPresentationStopped() {
		// Nothing to do here		
	}	

	@Override
	public void onPageChanged(Document doc) {
	  if (null != adapter) {
	    // Redraws the cells so the current-page highlight moves to the new page.
	    adapter.notifyDataSetChanged();
	  }
	}

	@Override
	public void onDocumentChanged(Document doc) {
		// Nothing to do here		
		
	}

	@Override
	public void onDocumentListUpdated(List<Document> list) {
		// Nothing to do here		
	}	
	
	@Override
	public void onResume() {
		
		// Sizes the dialog to 90% of the display in each direction; a 1080x1920 display gives
		// 972x1728, truncated by the int cast.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    int height = size.y;
	    int nWidth = (int)(width * 0.9);
	    int nHeight = (int)(height * 0.9);
	    
		getDialog().getWindow().setLayout(nWidth, nHeight);
		super.onResume();
	}

	@Override
	public void onDetach() {
	  OLog.getLogger().verbose(LOG_TAG, "<lc> <leak-test>" + hashCode() + " remove adapter and conversation");
	  // Nulling the adapter first makes a late onPageChanged do nothing.
	  adapter = null;
	  update(null);
	  super.onDetach();
	}
	
	
}
