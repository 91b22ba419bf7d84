/*
 * Asks the user to confirm an application exit with Yes and No buttons and hands the choice to a
 * listener, logging each choice under the tag the caller passes in.
 */
package com.lorrero.otc.gui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;

public class ExitDialog extends AlertDialog {

	private Activity									activity;
	/**
	 * Must be non-null, since both button handlers call it without a check.
	 */
	IExitDialog										exitListener			= null;

	public interface IExitDialog {
		public void onExitOK();

		public void onExitKO();
	}

	public ExitDialog(Context context, final String tag, IExitDialog listener) {
		super(context);

		// The context must be an Activity because it is cast here.
		activity = (Activity) context;
		exitListener = listener;

		// define its title
		setTitle(R.string.exit_dialog_title);

		// Positive button
		this.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OLog.getLogger().info(tag, "<From GUI> Exit application");
				exitListener.onExitOK();
			}
		});

		// Negative button
		this.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OLog.getLogger().info(tag, "<From GUI> Cancel exit application");
				exitListener.onExitKO();
				// The No path notifies the listener first and then cancels the dialog explicitly.
				dialog.cancel();
			}
		});
	}

	protected void showText(int s) {
		activity.getText(s);
	}
}
