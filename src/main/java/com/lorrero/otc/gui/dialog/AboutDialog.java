/*
 * Shows an About dialog with a release line and two buttons that swap the main screen for a text
 * screen filled from the EULA or licence asset. Both screens live in one inflated view and are
 * toggled by visibility, so only one is visible at a time. When acceptance is required, Accept and
 * Decline buttons are added, the acceptance notice is shown, and back never closes the dialog.
 * Otherwise back from a text screen returns to the main screen, and back from the main screen
 * closes the dialog.
 */
package com.lorrero.otc.gui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AboutDialog extends AlertDialog {
	private final String		TAG					= "AboutDialog";

	private Activity									activity;
	/**
	 * Set once in the constructor; onBackPressed reads it to decide whether back may close the
	 * dialog.
	 */
	boolean												acceptanceRequired;
	private View										dialogView;
	private View										mainScreen;
	private View										textScreen;
	private TextView									textView;
	private Button										eulaButton;
	private Button										licenceButton;
	private TextView									acceptanceText;

	private final String	eulaFileName		= "EULA.txt";
	private final String	licenceFileName	= "Licence.txt";
	/**
	 * Used for both the read buffer and the output buffer, 51200 bytes; text beyond what one read
	 * returns is never shown.
	 */
	private final int			readBufferSize	= 1024 * 50;

	public AboutDialog(Context context, boolean acceptance) {
		super(context);

		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) context;

		// Requested before setView so the dialog is built without a title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		acceptanceRequired = acceptance;
		dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_about, null);
		mainScreen = dialogView.findViewById(R.id.firstScreen);
		textScreen = dialogView.findViewById(R.id.secondScreen);
		textView = ((TextView) dialogView.findViewById(R.id.about_second_text));
		acceptanceText = (TextView) dialogView.findViewById(R.id.about_acceptance);
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string.roboto_regular));
		// Local variable for the release label; it shadows the field, which keeps pointing at the
		// text screen view.
		TextView textView = (TextView) dialogView.findViewById(R.id.about_release);
		eulaButton = (Button) dialogView.findViewById(R.id.ButtonEula);
		licenceButton = (Button) dialogView.findViewById(R.id.ButtonLicence);

		eulaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadEulaText();
				showSecondScreen(true);
			}
		});

		licenceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadLicenceText();
				showSecondScreen(true);
			}
		});

		// Formats the release string resource with the version name taken from the application.
		textView.setText(activity.getString(R.string.about_release, OtcApplication.getInstance().getVersionName()));
		textView.setTypeface(tf);
		// set its view
		setView(dialogView);

		// Without acceptance the notice is hidden with INVISIBLE, so it still takes its space in
		// the layout.
		if (acceptance) {
			acceptanceText.setVisibility(View.VISIBLE);

			this.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.accept),
										 new DialogInterface.OnClickListener() {
											 @Override
											 public void onClick(DialogInterface dialog, int id) {
												 OLog.getLogger().info(TAG, "<From GUI><c> EULA accepted");
												 // Records acceptance in the application; the dialog
												 // then closes through the default AlertDialog button
												 // handling.
												 OtcApplication.getInstance().setEulaAccepted(true);
											 }
										 });

			this.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.decline),
										 new DialogInterface.OnClickListener() {
											 @Override
											 public void onClick(DialogInterface dialog, int id) {
												 OLog.getLogger().info(TAG, "<From GUI><c> EULA declined exit application");
												 // Declining asks the display state context to exit
												 // before the dialog is cancelled.
												 OtcApplication.getOnScreenDisplayStateContext().onExit();
												 dialog.cancel();
											 }
										 });
		} else {
			acceptanceText.setVisibility(View.INVISIBLE);
		}
	}

	public void showAboutMainText() {
		showSecondScreen(false);
	}

	@Override
	public void onBackPressed() {
		// Back stays inside the dialog when acceptance is required or a text screen is open; for
		// example, with acceptance false and the main screen visible, it falls through to the
		// default close.
		if (acceptanceRequired || mainScreen.getVisibility() != View.VISIBLE) {
			showAboutMainText();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * true shows the text screen and hides the main one with GONE; false does the reverse.
	 */
	private void showSecondScreen(boolean val) {
		if (val) {
			textScreen.setVisibility(View.VISIBLE);
			mainScreen.setVisibility(View.GONE);
		} else {
			textScreen.setVisibility(View.GONE);
			mainScreen.setVisibility(View.VISIBLE);
		}
	}

	private void loadEulaText() {
		AssetManager assetManager = activity.getAssets();
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string.roboto_regular));

		InputStream eulaInputStream;
		try {
			eulaInputStream = assetManager.open(eulaFileName);
			ByteArrayOutputStream eulaByteArray = new ByteArrayOutputStream(readBufferSize);

			// A single read of up to readBufferSize bytes fills the buffer; only the count it
			// returns is copied, then decoded with the platform default charset.
			byte[] buffer = new byte[readBufferSize];

			eulaByteArray.write(buffer, 0, eulaInputStream.read(buffer));
			String eulaText = eulaByteArray.toString();
			textView.setText(eulaText);
			textView.setTypeface(tf);

			// A second read that still returns data means the file did not fit into the first
			// read; this is logged, and the shown text stays cut short.
			if (eulaInputStream.read(buffer) != -1)
				OLog.getLogger().error(TAG, "Not enough space to hold Eula file");
		} catch (IOException e) {
			OLog.getLogger().info(TAG, "Failed to read Eula file from asset");
		}
	}

	private void loadLicenceText() {
		AssetManager assetManager = activity.getAssets();
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string.roboto_regular));

		InputStream licenceInputStream;
		try {
			licenceInputStream = assetManager.open(licenceFileName);
			ByteArrayOutputStream licenceByteArray = new ByteArrayOutputStream(readBufferSize);

			byte[] buffer = new byte[readBufferSize];

			// Same single-read approach as loadEulaText, applied to the licence asset.
			licenceByteArray.write(buffer, 0, licenceInputStream.read(buffer));
			String licenceText = licenceByteArray.toString();
			textView.setText(licenceText);
			textView.setTypeface(tf);

			if (licenceInputStream.read(buffer) != -1)
				OLog.getLogger().error(TAG, "Not enough space to hold Eula file");
		} catch (IOException e) {
			OLog.getLogger().info(TAG, "Failed to read Eula file from asset");
		}
	}
}
