/*
 * Asks the user to confirm before replacing content that is already shared, and reports the choice
 * to a listener. A flag stored under warningPreferenceKey in the default shared preferences is
 * read once in the constructor, and the dialog's "don't ask me again" checkbox writes its inverse.
 * show calls the listener with true at once when the warning is off, the context is null, or
 * neither the application-sharing viewer nor the presentation is started. Otherwise it shows a
 * non-cancelable dialog whose Yes calls the listener with true and whose No only closes the
 * dialog.
 */
package com.lorrero.otc.gui.conversation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.Conversation;

public class SharingAlertDialog {

	// managed fields
	private String warningPreferenceKey = "SHOW_SHARING_WARNING_POPUP";
	private String TAG = getClass().getSimpleName();
	private Context context;
	private SharingAlertDialogListener listener;

	// local field
	private boolean showWarning;

	public interface SharingAlertDialogListener {
		void onChangeCurrentSharing(boolean shouldChangeDocument);
	}

	/***************************************************************/
	public SharingAlertDialog(Context context, SharingAlertDialogListener listener) {
		this.context = context;
		this.listener = listener;
		// Defaults to true, so the warning shows on first use; because the value is read only
		// here, a checkbox change takes effect for dialogs created afterwards.
		showWarning = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(warningPreferenceKey, true);
	}

	/***************************************************************/
	public void show(Conversation conversation) {
		if (listener != null) {
			// no warning needed: change the sharing directly
			if (!showWarning || context == null
					|| (!conversation.getAppSharing().isViewerStarted() && !conversation.getPresentation().isStarted())) {
				// For example, with the warning on but nothing being shared, the change goes ahead
				// without a dialog.
				listener.onChangeCurrentSharing(true);
				return;
			}

			View warningLayout = View.inflate(context, R.layout.sharing_alert_dialog, null);

			// process "don't ask me again" checkbox
			CheckBox doNotAskMeAgainCheckBox = (CheckBox) warningLayout.findViewById(R.id.do_not_ask_me_check_box);
			doNotAskMeAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean doNotAskAgain) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					// The value is stored inverted: checking the box writes false, unchecking it
					// writes true, and commit writes it synchronously.
					editor.putBoolean(warningPreferenceKey, !doNotAskAgain);
					editor.commit();
				}
			});

			doNotAskMeAgainCheckBox.setText(context.getString(R.string.do_not_ask_again));

			AlertDialog.Builder builder = new OtcAlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.information));
			// Not cancelable, so the back key cannot close the dialog and the user must press Yes
			// or No.
			builder.setMessage(context.getString(R.string.stop_current_content_sharing_confirmation))
					.setView(warningLayout).setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							listener.onChangeCurrentSharing(true);
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							// No calls no listener, so the caller gets no callback for a refusal.
							dialog.cancel();
						}
					}).show();
		} else {
			// With no listener nothing is shown; the call is only logged.
			OLog.getLogger().error(TAG, "listener is null !!!");
		}
	}
}
