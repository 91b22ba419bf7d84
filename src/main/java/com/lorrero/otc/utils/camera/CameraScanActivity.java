/*
 * Scans a QR code with the camera and hands its contents back to the calling activity as the
 * "credentials" extra. Each preview frame from CameraPreview goes to a ZBar ImageScanner. The
 * first frame that holds a symbol stops the preview, releases the camera and checks the text. Text
 * starting with <otcInfos> is returned directly. Text starting with <otcInfosCrypted> triggers a
 * passphrase prompt, then hex decoding and AES decryption. Any other text shows a dialog and
 * closes the activity. The scanning flag controls the one-second autofocus loop, and the pause and
 * resume handlers release and rebuild the camera preview.
 */
package com.lorrero.otc.utils.camera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.utils.StringsUtil;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CameraScanActivity extends Activity {
	private static final String LOG_TAG = CameraScanActivity.class.getSimpleName();

	/**
	 * Shift that places the first hex digit of a pair in the high four bits of the byte.
	 */
	private static final int BITS_PER_HEX_DIGIT = 4;
	/**
	 * Added to a letter's distance from 'a' or 'A', so 'a' maps to 10 and 'f' to 15.
	 */
	private static final int HEX_LETTER_OFFSET = 10;

	private static final int AES_IV_LENGTH = 16;
	/**
	 * The key buffer is 32 bytes long, so the SecretKeySpec built from it is an AES-256 key.
	 */
	private static final int AES_KEY_LENGTH = 32;

	private static final int SCANNER_CONFIG_VALUE = 3;

	// Instance Variables ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private Camera camera;

	/**
	 * Cleared by releaseCamera and after a successful scan; while false, autoFocusRunnable stops
	 * scheduling new focus attempts.
	 */
	private boolean scanning = true;
	/**
	 * Set in onPause when a scan was still running with an open camera, so onResume knows to
	 * reopen the camera.
	 */
	private boolean resumeScan = false;

	private ImageScanner imageScanner;
	private CameraPreview cameraPreview;
	private Handler handler;

	private final Runnable autoFocusRunnable = new Runnable() {
		@Override
		public void run() {
			// Once scanning is false the autofocus chain ends here, because nothing reposts the
			// runnable.
			if (scanning) {
				camera.autoFocus(autoFocusCallback);
			}

		}
	};

	private final PreviewCallback previewCallback = new PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Size size = camera.getParameters().getPreviewSize();

			// Create a camera image container from the camera preview data
			// The Y800 is really a greyscale format where 8 bits is 1 pixel = 256 greys
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// scanImage returns how many symbols it found, so any non-zero value means at least
			// one code was decoded.
			final int result = imageScanner.scanImage(barcode);

			if (result != 0) {
				// The scanning has completed stop previews and other threads.
				scanning = false;
				// Stop camera preview data being passed.
				CameraScanActivity.this.camera.setPreviewCallback(null);
				// The callback is removed and the preview stopped before parsing, so no later
				// frame is scanned again or reaches parseScanResults a second time.
				CameraScanActivity.this.camera.stopPreview();

				parseScanResults();
			}
		}
	};

	private final AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Schedule another autofocus in a second; it is skipped if the scanning has been stopped.
			handler.postDelayed(autoFocusRunnable, 1000);
		}
	};

	// Activity Stuff ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_scan_qrcode);

		handler = new Handler();

		// Use a helper method to create and return a reference to the camera object.
		// This method will check to see if the camera is available or not.
		camera = getCameraInstance();

		// getCameraInstance may have returned null; the preview is still added, and any failure
		// here is only logged.
		try {
			imageScanner = new ImageScanner();
			imageScanner.setConfig(0, Config.X_DENSITY, SCANNER_CONFIG_VALUE);
			// The same density value is set on both axes for every symbol type, since config
			// target 0 applies to all of them.
			imageScanner.setConfig(0, Config.Y_DENSITY, SCANNER_CONFIG_VALUE);

			// Instantiate our camera preview.
			cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);

			// Get a reference to the frame layout view which will be used to contain or be the camera preview.
			FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
			preview.addView(cameraPreview);

		} catch (Exception e) {
			OLog.getLogger().warn(LOG_TAG, "Exception ; " + e.getMessage());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// This must be read before releaseCamera, because releaseCamera clears both scanning and
		// camera.
		resumeScan = scanning && camera != null;
		releaseCamera(); // release the camera immediately on pause event
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first resume after onCreate, resumeScan is still false, so the camera opened in
		// onCreate is kept. Only a pause that interrupted a scan causes a rebuild.
		if (resumeScan && camera == null) {
			resumeScan = false;
			camera = getCameraInstance();
			scanning = true;
			try {
				cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
				FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
				// The old CameraPreview is removed first so that only the new surface, tied to the
				// new Camera, stays in the layout.
				preview.removeAllViews();
				preview.addView(cameraPreview);
			} catch (Exception e) {
				OLog.getLogger().warn(LOG_TAG, "Exception ; " + e.getMessage());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			b = true;
			break;

		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		return b;
	}

	// Camera related methods ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			// Camera.open() opens the first back-facing camera and returns null if there is none.
			// Exceptions, for example when another app holds the camera, are logged and null is
			// returned.
			c = Camera.open();
		} catch (Exception e) {
			OLog.getLogger().warn(LOG_TAG, "Exception while opening Camera ; " + e.getMessage());
		}
		return c;
	}

	private void releaseCamera() {
		if (camera != null) {
			// Clearing scanning stops the autofocus loop. Setting camera to null makes repeated
			// calls do nothing and lets onResume see that the camera is gone.
			scanning = false;
			camera.setPreviewCallback(null);
			camera.release(); // release the camera for other applications
			camera = null;
		}
	}

	private void parseScanResults() {
		SymbolSet syms = imageScanner.getResults();
		// Each symbol in the set is handled in turn. releaseCamera has an effect only on the first
		// pass, because it nulls the camera.
		for (Symbol sym : syms) {

			String data = sym.getData();
			OLog.getLogger().verbose(LOG_TAG, "parse QRCode symbol");

			releaseCamera();

			if (data != null && data.startsWith("<otcInfos>")) {
				OLog.getLogger().verbose(LOG_TAG, "QRCode read");
				returnCredentials(data);
			} else if (data != null && data.startsWith("<otcInfosCrypted>")) {
				OLog.getLogger().verbose(LOG_TAG, "QRCode is crypted");
				// Only the tags are removed; the rest is expected to be a hex string that
				// decryptQrCode turns into bytes.
				String cryptedData = sym.getData().replace("<otcInfosCrypted>", "").replace("</otcInfosCrypted>", "");
				promptPassphrase(cryptedData);
			} else {
				OtcAlertDialog.Builder alertDialogBuilder = new OtcAlertDialog.Builder(this);
				alertDialogBuilder.setTitle("QrCode information");
				alertDialogBuilder.setMessage("It is not an OTC QRCODE ;\n" + data);
				alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CameraScanActivity.this.finish();
					}
				});
				alertDialogBuilder.show();
			}
		}
	}

	private void promptPassphrase(final String credentials) {

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptsView = layoutInflater.inflate(R.layout.prompt_pwd, null);

		OtcAlertDialog.Builder alertDialogBuilder = new OtcAlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setTitle(getString(R.string.Crypted_QRCode));
		alertDialogBuilder.setMessage(getString(R.string.give_QRCode_Passphrase));

		final EditText userInput = (EditText) promptsView.findViewById(R.id.userInputEt);
		userInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Showing the keyboard is posted to the view's queue so it runs after the current
				// focus change has finished.
				userInput.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(userInput, InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
		});
		userInput.requestFocus();

		alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String password = userInput.getText().toString();
				OLog.getLogger().verbose(LOG_TAG, "Password given, length ; " + password.length());
				// Whatever decryptQrCode returns, including null after a failed decryption, is
				// passed on to returnCredentials.
				String returnCredentials = decryptQrCode(credentials, password);
				returnCredentials(returnCredentials);
			}
		});

		alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling finishes the activity without calling setResult, so the caller
				// receives the default canceled result.
				CameraScanActivity.this.finish();
			}
		});

		alertDialogBuilder.show();

	}

	private String decryptQrCode(String credentials, String passphrase) {

		byte[] aesKey = new byte[AES_KEY_LENGTH];
		// The key is the passphrase's default-charset bytes, cut at 32 bytes, with the remaining
		// bytes left at zero. For example, "abc" fills the first 3 bytes and leaves 29 zeros.
		for (int i = 0; i < passphrase.getBytes().length && i < AES_KEY_LENGTH; i++) {
			aesKey[i] = passphrase.getBytes()[i];
		}

		try {
			byte[] cryptedBytes = hexToBytes(credentials);
			if (cryptedBytes == null) {
				return null;
			}

			// With NoPadding, the hex data must decode to a multiple of 16 bytes. Otherwise
			// doFinal throws, and the catch below logs it and returns null.
			byte[] decryptedBytes = aesDecrypt(aesKey, cryptedBytes);
			String decryptedCredentials = new String(decryptedBytes, "iso-8859-1");

			// A correct passphrase is recognised only by the decrypted text starting with
			// <otcInfos>. Any other output is treated as a wrong passphrase and shown as a toast.
			if (!StringsUtil.isNullOrEmpty(decryptedCredentials) && decryptedCredentials.startsWith("<otcInfos>")) {
				return decryptedCredentials;
			} else {
				OLog.getLogger().warn(LOG_TAG, "Wrong Pass-Phrase given for QRCode");
				Toast.makeText(this, R.string.password_not_match, Toast.LENGTH_LONG).show();
			}

		} catch (Exception exception) {
			OLog.getLogger().warn(LOG_TAG, "Exception while decrypting QRCode ; " + exception.getMessage());
		}

		return null;

	}

	private byte[] hexToBytes(String hexString) {
		byte[] bytes;

		// An odd length cannot form whole byte pairs, so the method returns null. For example,
		// "a1b" gives null, while "a1b2" gives {0xA1, 0xB2}.
		if (hexString.length() % 2 != 0) {
			OLog.getLogger().warn(LOG_TAG, "Wrong Encrypted Data Size ; should be multiple of 2");
			bytes = null;
		} else {
			bytes = new byte[hexString.length() / 2];
			for (int i = 0; i < hexString.length(); i += 2) {
				byte value = hexPairToByte(hexString.charAt(i), hexString.charAt(i + 1));
				bytes[i / 2] = value;
			}
		}

		return bytes;
	}

	private byte hexPairToByte(char firstHexDigit, char secondHexDigit) {
		// Combines high and low nibbles. For example, ('3','f') gives 3 << 4 | 15 = 0x3F = 63, and
		// ('f','f') gives 0xFF, which is stored as the byte -1.
		byte i = (byte) (hexCharToNibble(firstHexDigit) << BITS_PER_HEX_DIGIT | hexCharToNibble(secondHexDigit));
		return i;
	}

	private byte hexCharToNibble(char hexChar) {
		byte i;

		if (hexChar >= '0' && hexChar <= '9') {
			i = (byte) (((int) hexChar) - ((int) '0'));
		} else if (hexChar >= 'a' && hexChar <= 'f') {
			i = (byte) (((int) hexChar) - ((int) 'a') + HEX_LETTER_OFFSET);
		} else if (hexChar >= 'A' && hexChar <= 'F') {
			i = (byte) (((int) hexChar) - ((int) 'A') + HEX_LETTER_OFFSET);
		} else {
			// Any character that is not a hex digit quietly counts as 0 rather than raising an
			// error.
			i = (byte) 0;
		}

		return i;
	}

	private void returnCredentials(String credentials) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("credentials", credentials);
		// The calling activity reads the decoded or decrypted XML text from the "credentials"
		// extra of this result.
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private byte[] aesDecrypt(byte[] key, byte[] crypted) throws Exception {
		SecretKeySpec keyS = new SecretKeySpec(key, "AES");

		// The IV is a fixed block of 16 zero bytes, so decryption depends only on the key and the
		// data.
		byte[] ivBytes = new byte[AES_IV_LENGTH];
		Arrays.fill(ivBytes, (byte) 0);
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, keyS, ivSpec);

		return cipher.doFinal(crypted);
	}
}
