/*
 * Reduces a multi-selection to the documents that can be downloaded and asks for confirmation in a
 * dialog. Only the OK button hands them to the application's download manager, one entry per
 * document under its name. Nothing is queued on cancel.
 */
package com.lorrero.otc.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloading shared documents to the device.
 */
public class DocumentUtil {

	private static final String TAG = "DocumentUtil";

	/**
	 * Asks the user to confirm, then queues the download of the selected documents that can be
	 * downloaded; tells the user when none can.
	 */
	public static void downloadDocuments(Activity activity, List<IMultiSelectable> items) {
		final List<Document> documents = new ArrayList<Document>();
		for (IMultiSelectable item : items) {
			// Items that are not documents, or not downloadable, are dropped without notice; with
			// three selected and one downloadable, only that one is offered.
			if (item instanceof Document && ((Document) item).isDownloadable()) {
				documents.add((Document) item);
			}
		}

		AlertDialog.Builder builder = new OtcAlertDialog.Builder(activity);
		if (documents.isEmpty()) {
			builder.setMessage(R.string.no_download_doc_dialog_text);
			// A null listener only closes the dialog, so nothing is downloaded.
			builder.setPositiveButton(R.string.ok, null);
		} else {
			builder.setMessage(R.string.download_doc_dialog_text);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The list is fixed when the dialog is built, so the selection changing
					// afterwards does not affect what is queued.
					for (Document document : documents) {
						OLog.getLogger().info(TAG, "<From GUI> download " + document.getName());
						OtcApplication.getDownloadMgr().enqueue(document.getDownloadUrl(), document.getName());
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
		}
		builder.show();
	}
}
