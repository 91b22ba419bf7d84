/*
 * Tracks the documents shared in one conversation's presentation and which one is shown, and
 * relays changes to PresentationObserver listeners. Callers drive it with start, changePage and
 * stop. start and changePage pass the incoming document through updateDocument, which either adds
 * it to the list or merges it into the stored copy, and then ask that copy to download its page in
 * the chosen image quality. The presentation registers as an observer of each document it adds, so
 * a finished image download returns through onDocumentImgReady and is forwarded as onPageChanged.
 * Starting and stopping a document also append a timestamped entry to the conversation's history.
 */
package com.lorrero.otc.infra.data_model;

import android.content.Context;
import android.text.format.Time;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.MemInfo;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.List;

public class Presentation extends OtcObservable implements Document.DocumentObserver {

    private final String TAG = Presentation.class.getSimpleName();

    /**
     * Receives the start and stop history entries. It is never null-checked, so the constructor
     * needs a non-null conversation.
     */
    private final Conversation conversation;

    public enum ImageQuality {

        /**
         * toString returns the string given here, "png" for HD and "jpg" for normal.
         */
        HD("png"), normal("jpg");

        private String name;

        private ImageQuality(String n) {
            name = n;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // The list of all documents
    private List<Document> documents;

    /**
     * Starts as a fresh Document, not null. clean and removeDocument can later set it to null,
     * which isStarted, stop and changePage check for.
     */
    private Document currentDocument = new Document();

    private ImageQuality imageQuality = ImageQuality.HD;

    public Presentation(Conversation conversation) {
        super();

        OLog.getLogger().verbose(TAG, "<lc> <leak-test>" + this.hashCode() + " Presentation() constructor");

        documents = new ArrayList<Document>();
        this.conversation = conversation;
    }

    /**
     * Unregisters from every document before clearing, so old documents stop calling back into
     * this presentation; null entries are skipped. No listeners are notified.
     */
    public void clean() {

        OLog.getLogger()
                .verbose(TAG, "<lc> <leak-test>" + this.hashCode() + " clean()  => remove all documents");

        for (Document d : documents) {
            if (d != null) d.deleteObserver(this);
        }
        documents.clear();
        currentDocument = null;
    }

    public List<Document> getDocuments() {
        return documents;
    }

    /**
     * Replaces the list wholesale. This presentation registers itself only in updateDocument, so
     * documents passed in here are not observed by it.
     */
    public void setDocuments(List<Document> docs) {
        this.documents = docs;
    }

    public Document getCurrentDoc() {
        return currentDocument;
    }

    public void setCurrentDoc(Document doc) {
        currentDocument = doc;
    }

    /**
     * True only when a current document exists and its status is PLAYING; stop sets the status
     * back to READY, which makes this false.
     */
    public boolean isStarted() {
        return currentDocument != null
                && currentDocument.getStatus() == Document.DocStatus.PLAYING;
    }

    /**
     * The lookup relies on Document.equals, so an incoming copy of a known document matches the
     * stored instance. The returned document is the one held in the list, and callers must use it
     * afterwards instead of the argument.
     */
    public Document updateDocument(Document d) {

        Document myDoc = null;

        int i = getDocuments().indexOf(d);
        if (i == -1) {

            // new document to display=> add it to the list
            documents.add(d);

            // Removing first keeps the presentation registered at most once, even if this document
            // was observed before.
            if (d != null) d.deleteObserver(this); // observer should be added once, safe if we remove it before add it

            d.addObserver(this);

            myDoc = d;
            notifyDocumentListUpdated(documents);// the list of document has
            // changed

        } else {

            // the document already exists => just update it
            Document doc = documents.get(i);
            // Merges the incoming data into the stored instance and tells that document's own
            // observers. List listeners are not notified, because the list itself is unchanged.
            doc.update(d);
            doc.notifyOnDocumentUpdated();

            myDoc = doc;
        }

        return myDoc;
    }

    /**
     * Listeners receive onDocumentListUpdated even when the document was not in the list.
     */
    public void removeDocument(Document doc) {

        int i = documents.indexOf(doc);
        if (i != -1) {
            Document removed = documents.remove(i);
            if (removed != null) removed.deleteObserver(this);
        }

        if (currentDocument != null && currentDocument.equals(doc)) {
            currentDocument = null;
        }

        notifyDocumentListUpdated(documents);
    }

    /**
     * Makes the list's instance current. For a document named "Q3", the history line is the
     * document_presentation text, a space, the starts text, then " (Q3)". An empty name drops the
     * parenthesised part.
     */
    public void start(Document startedDoc) {

        // set document status to playing
        startedDoc.setStatus(Document.DocStatus.PLAYING);

        currentDocument = this.updateDocument(startedDoc);

        // download the first page
        currentDocument.downloadPage(imageQuality);

        // Add Presentation history
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        Context ctx = OtcApplication.getInstance().getApplicationContext();
        String logString = ctx.getString(R.string.document_presentation) + " "
                + ctx.getString(R.string.starts);
        logString += currentDocument.getName().isEmpty() ? "" : " (" + currentDocument.getName()
                + ")";
        conversation.addHistoryLog(logString, now);
    }

    /**
     * The current document is kept after stopping and only marked READY. onPresentationStopped is
     * sent even when there is no current document, and in that case no history entry is written.
     */
    public void stop() {

        if (currentDocument != null) {
            // set document status to ready
            currentDocument.setStatus(Document.DocStatus.READY);
            currentDocument.notifyOnDocumentUpdated();

            // Add Presentation history
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();

            Context ctx = OtcApplication.getInstance().getApplicationContext();
            String logString = ctx.getString(R.string.document_presentation) + " "
                    + ctx.getString(R.string.stops);
            logString += currentDocument.getName().isEmpty() ? "" : " (" + currentDocument.getName()
                    + ")";
            conversation.addHistoryLog(logString, now);
        }

        notifyPresentationStopped();
    }

    /**
     * When the merged document differs from the current one, the old one becomes READY, and the
     * history gets a stop entry for it and a start entry for the new one, both with the same
     * timestamp. When no document is current, updatedDoc is not made current here.
     */
    public void changePage(Document doc) {

        // set document status to playing
        doc.setStatus(Document.DocStatus.PLAYING);

        // update the existing document
        Document updatedDoc = this.updateDocument(doc);

        // download the new page
        updatedDoc.downloadPage(imageQuality);

        // if we are changing the document

        if (currentDocument != null && !currentDocument.equals(updatedDoc)) {

            // => set old document to ready
            currentDocument.setStatus(Document.DocStatus.READY);

            currentDocument.notifyOnDocumentUpdated();

            // Add Presentation history for the previously displayed document
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();

            Context ctx = OtcApplication.getInstance().getApplicationContext();
            String logString = ctx.getString(R.string.document_presentation) + " "
                    + ctx.getString(R.string.stops);
            logString += currentDocument.getName().isEmpty() ? "" : " (" + currentDocument.getName()
                    + ")";
            conversation.addHistoryLog(logString, now);

            // set the new current document
            currentDocument = updatedDoc;

            // Add Presentation history for new current document
            logString = ctx.getString(R.string.document_presentation) + " "
                    + ctx.getString(R.string.starts);
            logString += currentDocument.getName().isEmpty() ? "" : " (" + currentDocument.getName()
                    + ")";
            conversation.addHistoryLog(logString, now);

        } // else: we are changing page of the current document
        // => the page is already requested via downloadPage and
        // the observer will be notified once the image is downloaded
    }

    @Override
    public String toString() {
        return "Presentation [documents=" + documents + ", "
                + "current displayed document=" + currentDocument + "]";
    }

    // inner class
    public class HistoryLog {

        private String log;
        private Time time;

        /**
         * Stores the text and Time as given. As a non-static inner class, each instance needs an
         * enclosing Presentation and keeps it reachable.
         */
        public HistoryLog(String l, Time t) {
            log = l;
            time = t;
        }

        public String getLog() {
            return log;
        }

        public void setLog(String l) {
            log = l;
        }

        public Time getTime() {
            return time;
        }

        public void setTime(Time t) {
            time = t;
        }
    }

    // --------------------------------------------
    // OBSERVER
    // --------------------------------------------

    public interface PresentationObserver extends OtcObserver {

        // new page of the current document is ready to display
        public void onPageChanged(Document updatedDoc);

        public void onDocumentChanged(Document doc);

        public void onDocumentListUpdated(List<Document> documents);

        public void onPresentationStopped();
    }

    /**
     * Each notifier casts every registered observer to PresentationObserver, so registering any
     * other OtcObserver makes these loops throw ClassCastException.
     */
    private void notifyPageChanged(Document doc) {
        for (OtcObserver myIterator : getObservers()) {
            ((PresentationObserver) myIterator).onPageChanged(doc);
        }
    }

    private void notifyPresentationStopped() {
        OLog.getLogger().verbose(
                TAG,
                "<leak-test>" + this.hashCode() + " notifyOnPresentationStopped() =>"
                        + MemInfo.getMemoryUsage());
        for (OtcObserver myIterator : getObservers()) {
            ((PresentationObserver) myIterator).onPresentationStopped();
        }
    }

    private void notifyDocumentChanged(Document doc) {
        for (OtcObserver myIterator : getObservers()) {
            ((PresentationObserver) myIterator).onDocumentChanged(doc);
        }
    }

    private void notifyDocumentListUpdated(List<Document> l) {

        OLog.getLogger().verbose(
                TAG,
                "<lc> <leak-test>" + this.hashCode() + " notifyOnDocumentListUpdated() " + "list"
                        + " contains now " + l.size() + " documents" + " =>"
                        + MemInfo.getMemoryUsage());

        for (OtcObserver myIterator : getObservers()) {
            ((PresentationObserver) myIterator).onDocumentListUpdated(l);
        }
    }

    /**
     * Identity comparison. It overloads equals for OtcObserver and does not replace
     * Object.equals(Object).
     */
    @Override
    public boolean equals(OtcObserver o) {
        return (this == o);
    }

    /**
     * Called by an observed document once its page image is ready, and forwarded unchanged to
     * listeners as onPageChanged.
     */
    @Override
    public void onDocumentImgReady(Document doc) {
        notifyPageChanged(doc);
    }

    @Override
    public void onDocumentUpdated(Document doc) {
        // nothing to do for the moment ...

    }

    /**
     * Logs the hash and memory usage when the instance is finalized, then defers to the
     * superclass.
     */
    @Override
    protected void finalize() throws Throwable {
        OLog.getLogger().verbose(TAG,
                "<leak-test>" + this.hashCode() + " : finalize() =>" + MemInfo.getMemoryUsage());

        super.finalize();
    }

    public ImageQuality getImageQuality() {
        return imageQuality;
    }

    /**
     * start and changePage read this each time they request a page, so a change applies from the
     * next request.
     */
    public void setImageQuality(ImageQuality imageQuality) {
        this.imageQuality = imageQuality;
    }

}
