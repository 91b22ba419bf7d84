/*
 * Renders one shared document as a list row and keeps it current by observing both the document
 * and the wall item it belongs to. update swaps the observer registrations and then sets the row's
 * content. This covers the name, an icon chosen from the file extension, a downloadable marker,
 * and a status line whose colours, spinner and play or stop icon follow the document's status.
 * Tapping play either stops a running presentation or opens a sharing dialog, whose callback
 * starts one through the communication manager. Detaching from the window drops both
 * registrations.
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.MsRelativeLayout;
import com.lorrero.otc.gui.conversation.SharingAlertDialog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.List;

/**
 * Also listens to the sharing dialog, so the dialog's callback can start the presentation for this
 * row's document.
 */
public class DocumentEntry extends MsRelativeLayout implements SharingAlertDialog.SharingAlertDialogListener, Document.DocumentObserver, WallItem.WallItemObserver {
    // Wall item to which this document entry belongs to
    private WallItem wallItem;

    // Document object represented by this component
    private Document document;

    private final String TAG = "DocumentEntry";

    // Font
    private Typeface typeface;

    // Components
    private final ImageView downloadableIcon;
    private final ImageView typeIcon;
    private final ImageView playButton;
    private final TextView nameView;
    private final TextView stateView;
    private final ProgressBar stateProgress;

    public DocumentEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Change the background
        setBackgroundResource(R.drawable.selector_ms_cell_left_background);

        // Inflate the document entry
        LayoutInflater.from(context).inflate(R.layout.document_entry, this, true);

        // Load the font
        if(!isInEditMode()) {
            // Skipped in edit mode, which leaves typeface null so the text views keep their
            // default font.
            typeface = Typeface.createFromAsset(context.getAssets(), getContext().getString(R.string.roboto_bold));
        }

        // Retrieve the components
        downloadableIcon = (ImageView)findViewById(R.id.document_downloadable_icon);
        typeIcon = (ImageView)findViewById(R.id.document_type_icon);
        playButton = (ImageView)findViewById(R.id.document_play);
        nameView = (TextView)findViewById(R.id.document_name);
        stateView = (TextView)findViewById(R.id.document_state);
        stateProgress = (ProgressBar)findViewById(R.id.document_state_progress);

        // Change the font
        nameView.setTypeface(typeface);
        stateView.setTypeface(typeface);
    }

    /**
     * Rebinds the row to a wall item and a document. The document must be non-null because it is
     * used without a check. A null wall item leaves the play button's listener and visibility as
     * they were. The old observers are removed first so a previous document or wall item no longer
     * notifies this row.
     */
    public void update(WallItem wallItem, Document document) {
        // Remove the observers
        if(this.document != null) {
            this.document.deleteObserver(this);
        } else {
        	// Reached on the first binding, or after a detach has cleared the document field.
        	OLog.getLogger().verbose("DocumentEntry", "<leak-test>"+hashCode()+" 1st update() add observer on document document="
        			+ document.hashCode() +" ");
        }
        if(this.wallItem != null) {
            this.wallItem.deleteObserver(this);
        }

        // Update the data
        this.wallItem = wallItem;
        this.document = document;

        // Add the observers
        document.addObserver(this);
        if(wallItem != null) {
            wallItem.addObserver(this);
        }

        // Update dynamic content
        if(wallItem != null && wallItem instanceof Conversation) {
            // Add the listener on the play button
            playButton.setOnClickListener(new OnClickListener() {
                // Each update replaces this listener. The status check uses the document passed to
                // that update, while the conversation is read from the field when the click
                // happens.
                @Override
                public void onClick(View v) {
                    // Toggle the presentation
                    if(document.getStatus().equals(Document.DocStatus.PLAYING)) {
                        OLog.getLogger().info("DocumentEntry", "<From GUI> stop sharing presentation");
                        OtcApplication.getCommunicationMgr().stopPresentation((Conversation) DocumentEntry.this.wallItem);
                    } else {
                        OLog.getLogger().info("DocumentEntry", "<From GUI> start presentation for document:"+nameView.getText());
                        // Create the popup and configure it
                        SharingAlertDialog dialog = new SharingAlertDialog(getContext(), DocumentEntry.this);
                        // Show the dialog only for the current conversation
                        dialog.show((Conversation) DocumentEntry.this.wallItem);
                    }
                }
            });
        }

        updatePlayButtonVisibility();

        // Add or remove downloadable icon
        if(document.isDownloadable()) {
            downloadableIcon.setVisibility(View.VISIBLE);
        } else {
            downloadableIcon.setVisibility(View.INVISIBLE);
        }

        // Update the name
        nameView.setText(document.getName());
        // Set the type image
        setDocumentTypeIcon(document);

        // PLAYING gets the highlighted purple look, an enabled stop icon and no spinner.
        if(document.getStatus().equals(Document.DocStatus.PLAYING)) {
            // If playing presentation
            setHighlighted(true);
            nameView.setTextColor(getResources().getColor(R.color.AluPurple));
            stateView.setTextColor(getResources().getColor(R.color.AluPurple));
            stateView.setText(getResources().getString(R.string.now_playing));
            playButton.setEnabled(true);
            playButton.setImageResource(R.drawable.selector_bt_stop);
            stateProgress.setVisibility(View.INVISIBLE);
        } else {
            // If pending document (not played)
            setHighlighted(false);
            nameView.setTextColor(Color.BLACK);
            stateView.setTextColor(Color.BLACK);
            stateView.setText(document.getStatus().toString());
            // Only READY lets the play button start a presentation; other statuses show it
            // disabled.
            playButton.setEnabled(document.getStatus().equals(Document.DocStatus.READY));
            playButton.setImageResource(R.drawable.selector_bt_play);
            // READY, UNKNOWN and UPLOAD_FAILED show no spinner; any other status shows the
            // progress spinner.
            if(document.getStatus().equals(Document.DocStatus.READY) || document.getStatus().equals(Document.DocStatus.UNKNOWN) || document.getStatus().equals(Document.DocStatus.UPLOAD_FAILED)) {
                stateProgress.setVisibility(View.INVISIBLE);
            } else {
                stateProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the play button only for a conversation whose local side is leader and able to start a
     * presentation. With no wall item, the current visibility is left unchanged.
     */
    private void updatePlayButtonVisibility() {
        if(wallItem != null) {
            if(wallItem instanceof Conversation && ((Conversation)wallItem).isLeader()
                    && ((Conversation)wallItem).getLocalParticipantCapabilities().isAbleToStartPresentation()) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing or unlisted extension keeps the generic unknown icon; jpg and jpeg share one icon.
     */
    private void setDocumentTypeIcon(Document document) {
        // Extract the extension
        String extension = getExtension(document.getName());

        int resId = R.drawable.doc_unknown;
        if("doc".equals(extension)) {
            resId = R.drawable.doc_doc;
        } else if("gif".equals(extension)) {
            resId = R.drawable.doc_gif;
        } else if("jpg".equals(extension) || "jpeg".equals(extension)) {
            resId = R.drawable.doc_jpg;
        } else if("pdf".equals(extension)) {
            resId = R.drawable.doc_pdf;
        } else if("png".equals(extension)) {
            resId = R.drawable.doc_png;
        } else if("ppt".equals(extension)) {
            resId = R.drawable.doc_ppt;
        } else if("xls".equals(extension)) {
            resId = R.drawable.doc_xls;
        } 

        this.typeIcon.setImageResource(resId);
    }

    /**
     * Returns the lower-cased text after the last dot, or null when there is no dot or it is the
     * first or last character. For example, Report.Final.PDF gives pdf, while .pdf and notes. both
     * give null.
     */
    private String getExtension(String filename) {
        int dotPos = filename.lastIndexOf('.');
        if(dotPos > 0 && dotPos < filename.length() - 1) { // There is a '.' and...
            return filename.substring(dotPos + 1).toLowerCase();
        }
        return null;
    }

    /**
     * Unregisters from both observed objects so they stop calling a row that has left the screen.
     * Clearing the fields makes the next update skip the removal step and treat itself as a first
     * binding.
     */
    @Override
    protected void onDetachedFromWindow() {  	 
    	OLog.getLogger().verbose("DocumentEntry", "<leak-test>"+hashCode()+"  onDetachedFromWindow() delete document and wallItem observers");    	
        if(document != null){
        	document.deleteObserver(this);
        }
        if(wallItem != null){
        	wallItem.deleteObserver(this);
        }
        document = null;
        wallItem = null;
        super.onDetachedFromWindow();
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Observer identity is reference equality, so two rows showing the same document are still
     * distinct observers.
     */
    @Override
    public boolean equals(OtcObserver observer) {
        return this == observer;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // DocumentObserver implementation
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDocumentImgReady(Document document) {
    }

    /**
     * Re-runs the full binding with the current wall item. This removes and re-adds the observers
     * on the same objects and refreshes every visual.
     */
    @Override
    public void onDocumentUpdated(Document document) {
    	OLog.getLogger().verbose("DocumentEntry", "<leak-Test>"+hashCode()+" onDocumentUpdated() update document="+document);
        update(wallItem, document);
    }

    // Action on the dialog box when start presentation has been clicked
    @Override
    public void onChangeCurrentSharing(boolean sharing) {
        // When presentation does not run, while the play button becomes clickable we have to manage the click event
        // This method is called by the dialog box corresponding to the click event
        if(wallItem != null && wallItem instanceof Conversation) {
            // Start the data_sharing
            OtcApplication.getCommunicationMgr().startPresentation((Conversation) wallItem, document);
            // Runs only when the row belongs to a conversation. After presentation of the row's
            // current document is started, the scrollbar progress indicator is shown.
            OtcApplication.getOnScreenDisplayStateContext().showHideScrollbarProgress(true);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // WallItemObserver implementation
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onReadCall() {
    }

    /**
     * A capability change can grant or withdraw the right to present, so only the play button's
     * visibility is refreshed.
     */
    @Override
    public void onCommunicationCapabilitiesChanged(Conversation caller) {
        updatePlayButtonVisibility();
    }

    @Override
    public void onCallStateChanged(Conversation.CallState callState) {
    }

    @Override
    public void onMediaStatusChanged(Conversation caller) {
    }

    @Override
    public void onParticipantListChanged(List<Contact> participants) {
    }

    @Override
    public void onIMLoaded() {
    }
    @Override
    public void onLogListChanged() {
    }

    @Override
    public void onPendingStateChanged(boolean isPending) {
    }

    @Override
    public void onParticipantStatusUpdate(Contact participant, StatusInformation previousStatusInformation) {
    }

    @Override
    public void onImRead(Conversation wallEntry) {
    }

	@Override
	public void onConversationDurationChanged(Conversation caller) {

	}

    @Override
    public void onDocumentUploadStatusChanged(boolean isUploading) {
    }
}
