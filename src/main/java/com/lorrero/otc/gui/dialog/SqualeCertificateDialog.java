/*
 * Builds and shows a dialog with certificate details supplied by the listener and asks the user to
 * accept or refuse the certificate. The listener provides each field through getCertificateInfo by
 * key. It receives the outcome, and acceptance carries the state of the do-not-ask-again checkbox.
 * Without a listener nothing is shown and an error is logged; without a context the certificate is
 * refused at once.
 */
package com.lorrero.otc.gui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.OtcAlertDialog;

public class SqualeCertificateDialog {
	private String						TAG						= this.getClass().getSimpleName();
	private SqualeCertificateDialogListener listener;
	private Context										context;
	/**
	 * Follows the checkbox and is passed to onAcceptCertificate. Each show() call sets it from the
	 * new checkbox.
	 */
	private boolean										doNotAskAgain	= false;

	/**
	 * Neither argument is checked here; show() handles a null listener or a null context.
	 */
	public SqualeCertificateDialog(Context context, SqualeCertificateDialogListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void show() {
		if (listener != null) {
			if (context != null) {
				View certificate_dialog = View.inflate(context, R.layout.squale_certificate_dialog, null);
				DateFormat.getDateFormat(context);
				((TextView) certificate_dialog.findViewById(R.id.certNameServerVal)).setText(listener
						.getCertificateInfo("server-hostname"));
				((TextView) certificate_dialog.findViewById(R.id.certNameVal)).setText(listener
						.getCertificateInfo("issuer-name"));
				((TextView) certificate_dialog.findViewById(R.id.certOrgVal)).setText("");
				((TextView) certificate_dialog.findViewById(R.id.certUnitVal)).setText("");
				((TextView) certificate_dialog.findViewById(R.id.certDateBeforeVal)).setText(listener
						.getCertificateInfo("begin-date"));
				((TextView) certificate_dialog.findViewById(R.id.certDateAfterVal)).setText(listener
						.getCertificateInfo("expiry-date"));

				CheckBox do_not_ask_me_check_box = (CheckBox) certificate_dialog.findViewById(R.id.do_not_ask_me_check_box);
				doNotAskAgain = do_not_ask_me_check_box.isChecked();
				// Keeps the flag in step with the checkbox, so the Yes handler passes the value at
				// the moment of the click.
				do_not_ask_me_check_box.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						doNotAskAgain = isChecked;
					}

				});
				do_not_ask_me_check_box.setText(context.getString(R.string.do_not_ask_again));

				AlertDialog.Builder builder = new OtcAlertDialog.Builder(context);
				builder.setIcon(android.R.drawable.ic_lock_lock).setTitle(context.getString(R.string.certificate_accept_title));
				// Yes passes the flag to onAcceptCertificate, and the dialog then closes through
				// the default button handling.
				builder.setView(certificate_dialog).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onAcceptCertificate(doNotAskAgain);
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onCancelCertificate();
						// No reports the refusal before cancelling the dialog.
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				// Cancelling by back or by touching outside is turned off, so the only way out is
				// the Yes or No button, and each one notifies the listener.
				alert.setCancelable(false);
				alert.setCanceledOnTouchOutside(false);
				alert.show();
			} else {
				// With no context to build the view from, the request is treated as a refusal.
				listener.onCancelCertificate();
			}
		} else {
			OLog.getLogger().error(TAG, "listener is null !!!");
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// Listener
	// //////////////////////////////////////////////////////////////////////

	public interface SqualeCertificateDialogListener {
		public void onAcceptCertificate(boolean saveCertificate);

		public void onCancelCertificate();

		public String getCertificateInfo(String key);
	}
}
