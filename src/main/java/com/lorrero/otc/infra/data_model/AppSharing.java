/*
 * Tracks one content-sharing session: the media URL, the owner, the sharing name and the viewer
 * that displays it. startViewer creates and launches a viewer only when none is running and a URL
 * is set. stopViewer closes the viewer and clears the URL and owner. Each of the two writes a
 * start or stop line to the conversation's history when a conversation was supplied.
 */
package com.lorrero.otc.infra.data_model;

import android.content.Context;
import android.text.format.Time;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.conversation.app_desk_sharing.AppSharingView;
import com.lorrero.otc.gui.conversation.app_desk_sharing.AppSharingViewer;

public class AppSharing {
	private String mediaUrl; // if empty => no application sharing running.
	private String sharingName;
	
	//The owner of the application sharing
	private Contact owner;
	/**
	 * Set by startViewer and cleared by stopViewer; setViewerStarted changes it without touching
	 * the viewer.
	 */
	private boolean viewerStarted = false;
	private AppSharingViewer viewer;
	private Conversation conversation;

	/**
	 * Starts with no sharing: an empty URL, a new blank owner and no viewer.
	 */
	public AppSharing(Conversation conv) {
		this.mediaUrl = "";
		this.owner = new Contact();
		this.conversation = conv;
	}

	/**
	 * conversation stays null with this constructor, so startViewer and stopViewer write no
	 * history entry.
	 */
	public AppSharing(String aMediaUrl, Contact aOwner) {
		this.mediaUrl = aMediaUrl;
		this.owner = aOwner;
	}

	@Override
	public String toString() {
		return "AppSharing [mediaUrl=" + mediaUrl +  ", sharing name=" + sharingName + ", owner=" + owner + "]";
	}

	public String getSharingName() {
		return sharingName;
	}

	public void setSharingName(String sharingName) {
		this.sharingName = sharingName;
	}

	public String getMediaUrl() {
		return this.mediaUrl;
	}

	public void setMediaUrl(String aMediaUrl) {
		this.mediaUrl = aMediaUrl;
	}

	public Contact getOwner() {
		return owner;
	}

	public void setOwner(Contact owner) {
		this.owner = owner;
	}

	public boolean isViewerStarted() {
		return viewerStarted;
	}

	public void setViewerStarted(boolean b) {	
		this.viewerStarted = b;
	}

	public AppSharingViewer getViewerFrame(){
		return this.viewer;
	}

    public void startViewer(AppSharingView appSharingView) {
		// A second call while the viewer runs, or a call with an empty URL, does nothing and
		// writes no history.
		if((!viewerStarted) && (!this.mediaUrl.isEmpty())) {
		    this.viewer = new AppSharingViewer(mediaUrl, appSharingView);
		    this.viewer.launch();
	        this.viewerStarted=true;
	        
	        //--------------------------------
	        //add trace in history for logs
			Time currentTime = new Time(Time.getCurrentTimezone());
			currentTime.setToNow() ;
			
	        
	        Context mContext = OtcApplication.getInstance().getApplicationContext();
	        // The history text is the content_sharing string, a space, then the starts string,
	        // with the sharing name appended below when present.
	        String res = mContext.getString(R.string.content_sharing) + " ";
	        res = res + mContext.getString(R.string.starts);
	        
	        // sharingName is null until setSharingName is called; it is then left out.
	        res = res + ((this.sharingName == null || this.sharingName.isEmpty())? "":(" (" + this.sharingName + ")"));
	        
	        if (this.conversation != null) {
	            this.conversation.addHistoryLog(res, currentTime);
	        }
	        //--------------------------------
        }
	}

	public void stopViewer() {
		// URL and owner are cleared even when no viewer runs, so a later startViewer does nothing
		// until setMediaUrl supplies a new URL.
		this.mediaUrl = "";
		this.owner = new Contact();
		
	    // The viewer is closed only when it exists and the flag says it started; the flag is
	    // cleared afterwards in every case.
	    if (this.viewer!=null && this.viewerStarted) {
	        this.viewer.close();
	        this.viewer = null;
	        
	        //--------------------------------
	        //add trace in history for logs
			Time currentTime = new Time(Time.getCurrentTimezone());
			currentTime.setToNow() ;
			
	        Context mContext = OtcApplication.getInstance().getApplicationContext();
	        String res = mContext.getString(R.string.content_sharing) + " ";
	        res = res + mContext.getString(R.string.stops);
	        res = res + ((this.sharingName == null || this.sharingName.isEmpty())? "":(" (" + this.sharingName + ")"));
	        
	        if (this.conversation != null) {
	            this.conversation.addHistoryLog(res, currentTime);
	        }
	        //--------------------------------
	    }
	    this.viewerStarted = false;
	}

	/**
	 * True only when the URL is empty and the owner also reports itself empty.
	 */
	public boolean isEmpty() {
		return this.mediaUrl.isEmpty() && this.owner.isEmpty();
	}
	
}
