/*
 * Checks whether the server offers a newer application build and, if the user agrees, downloads
 * and opens it in the package installer. The device-management configuration yields an update-XML
 * path, which is fetched with an HttpFileDownloader using this object as the stream sink.
 * onFinished parses that XML on the UI thread in handleUpdateXml, which compares versions and
 * shows an update dialog. Accepting it starts a second download into an APK file on external
 * storage with a progress dialog, and that sink's completion launches the installer. The list of
 * loaded servers separately decides whether instant messaging is allowed.
 */
package com.lorrero.otc.infra.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.ServerLoaded;
import com.lorrero.otc.infra.mw_parser.OnLocalSipMgr_SipConfigurationLoaded;
import com.lorrero.otc.infra.mw_proxy.HttpFileDownloader;
import com.lorrero.otc.infra.mw_proxy.IFileProcessInPutStream;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.infra.mw_proxy.SipProxy;
import com.lorrero.otc.infra.mw_proxy.SystemProxy;
import com.lorrero.otc.utils.XMLfunctions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SystemMgr extends OtcObservable 
	implements IFileProcessInPutStream, SipProxy.SipProxyObserver, SystemProxy.SystemProxyObserver{
	
	private final String TAG = getClass().getSimpleName();
	private Handler handler;
	/**
	 * Binary location used for the download; while it is empty no update is offered.
	 */
	private String privateBinaryName;
	private String publicBinaryName;
	/**
	 * Version text from the update XML, used for both the comparison and the dialog.
	 */
	private String version;
	/**
	 * Replaced by processStream for each XML download and read back as text in onFinished.
	 */
	private OutputStream outputStream = null;
	private SipProxy sipProxy = null;
	private SystemProxy systemProxy = null;
	/**
	 * Created when the user accepts the update, advanced by the APK sink's onProgress and
	 * dismissed by downloadBinary's handler.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Update-XML location; keeps its previous value when a configuration has no updatePath
	 * element.
	 */
	String updatePath = "";
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Relative to the external storage root.
	 */
	static final String APK_PATH = "OpenTouch/otc_android.apk";


	public SystemMgr() {
		OLog.getLogger().verbose(TAG, "<lc> SupervisionMgr constructor");
		
		init();
	}
	
	public void reset() {
		init();
	}

	/**
	 * Configuration and server callbacks arrive only after this registers the manager on both
	 * proxies.
	 */
	public void setProxy(SipProxy proxy, SystemProxy systemProxy) {
		this.sipProxy = proxy;
		sipProxy.addObserver(this);
		this.systemProxy = systemProxy;
		systemProxy.addObserver(this);
	}
	
	/**
	 * Clears only the binary names; version and updatePath keep their values.
	 */
	private void init() {
		privateBinaryName = "";
		publicBinaryName = "";
	}

	public void onLoginSuccess(boolean sslState) {

	}

	@Override
	public boolean equals(OtcObserver other) {
		return false;
	}

	@Override
	public void onSipConfigurationLoaded(OnLocalSipMgr_SipConfigurationLoaded.SipConfiguration config) {
	}
	
	@Override
	public void onDeviceManagementConfigurationLoaded(String data) {
		// Parsing must come first because the download below reads updatePath.
		parseSipUpdatePath(data);
		// A Handler built with no arguments binds to the calling thread's Looper, so this callback
		// has to run on a thread with one. A what of 0 needs no action here; other codes are
		// logged.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				case 0:
					
					break;

				default:
					OLog.getLogger().debug(TAG, "error while downloading xml : " + updatePath);
				
				}
			}
		};
		OtcApplication.getInstance().getExecutor().execute(
				new HttpFileDownloader(handler, updatePath, this));
	}

	

	/**
	 * Takes the first updatePath child, matched case-insensitively, of the first sipUser element.
	 * Null data, unparsable XML or a missing sipUser leaves updatePath unchanged.
	 */
	private void parseSipUpdatePath(String data) {
		if (null != data) {
			Document doc = XMLfunctions.XMLfromString(data);
			
			Element root = (null == doc) ? null : doc.getDocumentElement();
			if (null == root) {
				return;
			}
			// item(0) returns null when the document has no sipUser element, which the next check
			// handles.
			Node sipUser = doc.getElementsByTagName("sipUser").item(0);
			if (null == sipUser) {
				return;
			}
			Node node = sipUser.getFirstChild();
			while (node != null) {
				try {
					String nodeName = node.getNodeName();
					if ("updatePath".equalsIgnoreCase(nodeName)) {
						updatePath = node.getTextContent();
						break;
					}

				} catch (Exception e) {
					// A failing child is logged and the walk continues with its next sibling.
					OLog.getLogger().warn(TAG, "exception while parsing node "
							+ node.toString() + " : " + e.toString());
				}
				node = node.getNextSibling();
			}
		}
	}
	
	/**
	 * Reads binaryName, binaryPublicName and version from the children of the first UpdateType
	 * element; a repeated tag overwrites the earlier value.
	 */
	private void handleUpdateXml(String data) {
		if (null != data) {
			Document doc = XMLfunctions.XMLfromString(data);
			Element root = (null == doc) ? null : doc.getDocumentElement();
			if (null == root) {
				return;
			}
			Node updateType = doc.getElementsByTagName("UpdateType").item(0);
			if (null == updateType) {
				return;
			}
			Node node = updateType.getFirstChild();
			while (node != null) {
				try {
					String nodeName = node.getNodeName();
					if ("binaryName".equalsIgnoreCase(nodeName)) {
						privateBinaryName = node.getTextContent();
					} else if ("binaryPublicName".equalsIgnoreCase(nodeName)) {
						publicBinaryName = node.getTextContent();
					} else if ("version".equalsIgnoreCase(nodeName)) {
						version = node.getTextContent();
					}

				} catch (Exception e) {
					OLog.getLogger().warn(TAG, "exception while parsing node "
							+ node.toString() + " : " + e.toString());
				}
				node = node.getNextSibling();
			}
			
			OLog.getLogger().info(TAG,
					"Server owned version: " + version + " At public address: " + publicBinaryName + " and private address: " + privateBinaryName);
		}

		// Reached even with null data, in which case values from an earlier parse decide whether a
		// dialog is shown.
		if (privateBinaryName.isEmpty() || !isNewerVersionAvailable()) {
			return;
		}
		
		Activity screen = OtcApplication.getOnScreenDisplayStateContext()
				.getActivity();
		// Without a foreground activity no dialog can be built, so the offer is dropped.
		if (screen == null) {
			return;
		}

		AlertDialog.Builder builder = new OtcAlertDialog.Builder(
				screen);

		LayoutInflater inflater = LayoutInflater.from(screen);
		View view = inflater.inflate(R.layout.dialog_version_update, null);
		Typeface roboto = Typeface.createFromAsset(screen.getAssets(),
				screen.getString(R.string.roboto_regular));
		TextView current_version = (TextView) view
				.findViewById(R.id.current_version);
		TextView update_version = (TextView) view
				.findViewById(R.id.update_version);

		current_version.setText(screen.getString(R.string.current_version,
				OtcApplication.getInstance().getVersionName()));
		update_version
				.setText(screen.getString(R.string.update_version, version));
		current_version.setTypeface(roboto);

		builder.setView(view);

		// Accepting builds the progress dialog before the download starts, because the APK sink's
		// onProgress writes to it.
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						OLog.getLogger().info(TAG,
								"<From GUI> Ask for upgrading version from OT");
						progressDialog = createDownloadDialog();
						progressDialog.show();
						SystemMgr.this
								.downloadBinary(createApkFileStream());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						OLog.getLogger().info(TAG,
								"<From GUI> Cancel binary upgrade");
					}
				});
		builder.show();
	}
	
	/**
	 * Compares dot-separated numeric parts left to right, treating missing parts as 0, and the
	 * first differing part decides. Current 2.3 against server 2.3.1 gives 0 < 1, so true; 2.10
	 * against 2.9 gives 10 > 9, so false. Any exception, such as a null version or a non-numeric
	 * part, yields false.
	 */
	private boolean isNewerVersionAvailable() {
		boolean isUpdateAvailable = false;
		String currentVersion = null;
		int currentVersionint = 0;
		int updateVersionint = 0;
		try {
			currentVersion = OtcApplication.getInstance().getPackageManager()
					.getPackageInfo(OtcApplication.getInstance().getPackageName(), 0).versionName;
			String[] currentParts = currentVersion.split("\\.");
			String[] updateParts = version.split("\\.");
			for (int i = 0; i < Math.max(currentParts.length, updateParts.length); i++) {
				currentVersionint = i < currentParts.length ? Integer.valueOf(currentParts[i].trim()) : 0;
				updateVersionint = i < updateParts.length ? Integer.valueOf(updateParts[i].trim()) : 0;
				if (currentVersionint != updateVersionint) {
					isUpdateAvailable = currentVersionint < updateVersionint;
					break;
				}
			}
		} catch (Exception e) {

		}
		return isUpdateAvailable;
	}
	
	/**
	 * Downloads the binary named in the update XML into the given sink; the handler dismisses the
	 * progress dialog for success and failure alike.
	 */
	private void downloadBinary(IFileProcessInPutStream iFileProcessInPutStream) {
		Handler binaryHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 0:
					progressDialog.dismiss();
					break;

				default:
					progressDialog.dismiss();
					OLog.getLogger().debug(TAG,
							"error while downloading binary name : "
									+ updatePath);

				}
			}
		};
		OtcApplication.getInstance().getExecutor()
		.execute(new HttpFileDownloader(binaryHandler, privateBinaryName, 
				iFileProcessInPutStream));

	}
	@Override
	public Object processStream(HttpURLConnection con) {
		// A fresh buffer for every download; getOutputStream exposes it, so this must run before
		// data is written or onFinished reads it.
		outputStream = new ByteArrayOutputStream();
		return null;
	}

	@Override
	public void onProgress(long bytesRead, long totalBytes) {
	}

	@Override
	public void onFinished() {
		Activity screen = OtcApplication.getOnScreenDisplayStateContext()
				.getActivity();
		if (screen != null) {
			// Posted to the UI thread because handleUpdateXml builds a dialog; with no foreground
			// activity the response is dropped.
			screen.runOnUiThread(new Runnable() {
				public void run() {
						// ByteArrayOutputStream.toString decodes with the platform default
						// charset.
						String xmlResponse = outputStream.toString();
						SystemMgr.this.handleUpdateXml(xmlResponse);
				}
			});
		}
	}

	@Override
	public OutputStream getOutputStream() {
		return outputStream;
	}
	
	/**
	 * A separate sink with its own file and stream, so the binary download never writes into the
	 * XML buffer.
	 */
	private IFileProcessInPutStream createApkFileStream(){
		return new IFileProcessInPutStream() {
			private File file;
			private OutputStream outputStream;

			@Override
			public Object processStream(HttpURLConnection con) {
				// An existing file at the path is deleted first; if opening the FileOutputStream
				// fails, the error is logged and the stream stays null.
				file = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/"+APK_PATH);
				if (file.exists()) {
					file.delete();
				}
				try {
					outputStream = new FileOutputStream(file);

				} catch (Exception e) {
					OLog.getLogger()
							.info(TAG,
									"Exception place to download file not available"
											+ e.toString()
											+ " "
											+ Environment
													.getExternalStorageDirectory()
													.getAbsolutePath() + "/"+APK_PATH);
				}
				return null;
			}

			@Override
			public void onProgress(long bytesRead, long totalBytes) {
					// Multiplies before dividing to keep integer precision: 512 of 2048 bytes
					// gives 51200 / 2048 = 25 percent.
					progressDialog.setProgress((int) ((bytesRead * 100) / totalBytes));
			}

			@Override
			public void onFinished() {
				// Opens the downloaded file with the APK MIME type; FLAG_ACTIVITY_NEW_TASK starts
				// the installer as a new task.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (OtcApplication.getOnScreenDisplayStateContext().getActivity() == null) {
					return;
				}
				OtcApplication
						.getOnScreenDisplayStateContext()
						.getActivity()
						.startActivity(intent);

			}

			@Override
			public OutputStream getOutputStream() {
				return outputStream;
			}

		};

	}
	
	/**
	 * Returns null when no activity is shown; the determinate horizontal bar uses the default
	 * maximum of 100, matching the percentages from onProgress.
	 */
	private ProgressDialog createDownloadDialog(){
		Activity screen = OtcApplication.getOnScreenDisplayStateContext()
				.getActivity();
		if(screen == null){
			return null;
		}
		ProgressDialog progressDialog = new ProgressDialog(screen);
		progressDialog.setMessage(screen.getString(R.string.download_in_progress));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		return progressDialog;
	}
	
	@Override
	public void onServerLoaded(List<ServerLoaded> collupSuppServers) {
		Boolean isIMAllowed = true;
		for (ServerLoaded supportedServer : collupSuppServers) {
			isIMAllowed = supportedServer.getType() == ServerLoaded.ServerLoadedType.EXT_COLLABORATION &&
						  supportedServer.getSubType() == ServerLoaded.ServerLoadedSubtype.SKYPE_FOR_BUSINESS  ? false : isIMAllowed;
		}
		OtcApplication.getCommunicationMgr().setIsIMallowed(isIMAllowed);
	}

	@Override
	public void onLibNumberingReady() {
		
	}

}
