/*
 * Downloads files one at a time into the public Downloads directory, keeping a queue of (url, file
 * name) requests and a progress dialog on the on-screen activity. enqueue starts a task only when
 * the queue is empty. Each task hands an HttpFileDownloader to the application's single executor,
 * which reports back through the handler, where a what of 0 means success. The handler records
 * failures and calls onDownloadFinished, which starts the next queued request on the UI thread or,
 * once the queue drains, dismisses the dialog and shows one popup naming the failed files.
 */
package com.lorrero.otc.infra.manager;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.infra.mw_proxy.HttpFileDownloader;
import com.lorrero.otc.infra.mw_proxy.IFileProcessInPutStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class DownloadMgr {	
	private static String TAG = DownloadMgr.class.getSimpleName();

	private Handler handler;
	
	/**
	 * The head entry is the download in progress, and entries stay here until their result
	 * arrives.
	 */
	private List<Pair<String, String>> pending = null;

	private List<String> failedFiles = null;

	ProgressDialog progressDialog = null;
	
	public DownloadMgr() {
		OLog.getLogger().verbose( TAG, "<lc> DownloadMgr constructor" );
		File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloadDir.mkdirs();
		init();
	}
	
	public void reset(){
		init();
	}

	public void setProxy() {
	}
	
	/**
	 * Recreates the queue, the failure list and the handler, so a reset forgets requests already
	 * running; the no-argument Handler binds to the calling thread's looper.
	 */
	private void init() {
		pending = new ArrayList<Pair<String, String>>();
		failedFiles = new ArrayList<String>();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Results from a handler that a later reset replaced are dropped, so old tasks
				// cannot touch the new queue.
				if (this != DownloadMgr.this.handler) return;
				String url = (String) msg.obj;
				// Resolved by url among pending entries, so with duplicate urls the first queued
				// name is used.
				String fileName = findFileName(url);
				switch (msg.what) {
				case 0:
					OLog.getLogger().debug(TAG, "file  downloaded " + url);
					break;
				default:
					OLog.getLogger().debug(TAG, "error while downloading " + url);
					failedFiles.add(fileName);
				}
				
				Pair<String, String> pair = new Pair<String, String>(url, fileName);
				DownloadMgr.this.onDownloadFinished(pair);
			}
		};
	}
	
	public void enqueue(String url, String fileName) {
		Pair<String, String> pair = new Pair<String, String>(url, fileName);
		// With a download already running the pair only waits here; added after the task starts,
		// it becomes the queue head that onDownloadFinished later removes.
		if (pending.isEmpty()) {
			DownloadTask task = new DownloadTask(url, fileName, handler);
			
			if(progressDialog == null) {
				progressDialog = createProgressDialog(fileName);
			}
			if (OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
				showProgressDialog();
			} else {
				OLog.getLogger().error(TAG, "not running on UI thread");
			}
			task.execute();
		} 
		pending.add(pair);
	}
	
	protected void onDownloadFinished( Pair<String, String> request ) {
		// Pair equality compares both url and name, so this removes the first matching queued
		// entry.
		pending.remove( request );
		
		OtcApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( !pending.isEmpty() ) {
					// The new head is the next request; a fresh dialog is made so its message
					// names this file.
					DownloadTask task = new DownloadTask( pending.get(0).first, pending.get(0).second, handler );
					if(progressDialog != null) {
						//dismiss former progressDialog if any
						if(OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
							progressDialog.dismiss();
						}
					}
					progressDialog = createProgressDialog(pending.get(0).second);
					if (progressDialog != null) {
						if (OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
							showProgressDialog();
						}
					}
					task.execute();
				} else {
					if(progressDialog != null) {
						if(OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
							progressDialog.dismiss();
						}
					}
					progressDialog = null;
					// Names are joined with a leading space each, so "a.pdf" and "b.pdf" give "
					// a.pdf b.pdf"; clearing keeps them out of the next batch's popup.
					if ( !failedFiles.isEmpty() ) {
						String files = "";
						for ( String file : failedFiles )
							files = files + " " + file;
						OtcApplication.getInstance().showPopup(String.format(OtcApplication.getInstance().getString(R.string.failed_to_download_files), files));
						failedFiles.clear();
					}
				}
			}
		});
	}
	
	private class DownloadTask {
		String fileName = "";

		String url;

		Handler handler;

		IFileProcessInPutStream inputStream;

		public DownloadTask(String url, String fileName, Handler handler) {
			this.url = url;
			this.fileName = fileName;
			this.handler = handler;
			// The target file is not opened here but when the downloader calls processStream.
			this.inputStream = createStream(url);
		}

		public void execute() {
			HttpFileDownloader downloadTask = new HttpFileDownloader(handler, url, inputStream);
			OtcApplication.getInstance().getSingleExecutor().execute(downloadTask);
		}
		
		private IFileProcessInPutStream createStream(String url) {
			return new IFileProcessInPutStream() {
				private OutputStream stream;
				private File file; 
				
				@Override
				public OutputStream getOutputStream() {
					return stream;
				}

				@Override
				public Object processStream(HttpURLConnection connection) {
					// An existing file with the same name is deleted first, so a download replaces
					// it; if opening fails, stream stays null and getOutputStream returns null.
					file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);
					if (file.exists()) {
						file.delete();
					}
					try {
						stream = new FileOutputStream(file);
					} catch( Exception e ) {
						OLog.getLogger().info( TAG,"Exception place to download file not available" + e.toString() + " " + file.getAbsolutePath() );
					}
					return null;
				}

				@Override
				public void onProgress(long current, long total) {
					// Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
					// 25.
					int progression = (int) (current * 100 / total);
					if (progressDialog != null) {
						if (OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
							progressDialog.setProgress(progression);
						}
					}
				}

				@Override
				public void onFinished() {
					OLog.getLogger().info( TAG, "File downloaded " + file.getAbsolutePath() );					
				}

			};
		}
	}
	
	/**
	 * Returns null when no activity is on screen, which is why callers check the dialog before
	 * use.
	 */
	private ProgressDialog createProgressDialog(String fileName) {
		MainActivity activity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
		if (activity == null) {
			return null;
		} else {
			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(OtcApplication.getInstance().getString(R.string.downloading_file, fileName));
			progressDialog.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			return progressDialog;
		}
	}

	private String findFileName(String url) {
		for (Pair<String, String> pair : pending) {
			if (url.equals(pair.first)) {
				return pair.second;
			}
		}
		return null;
	}
	
	/**
	 * The dialog field is read when the runnable runs on the UI thread, not when it is posted.
	 */
	private void showProgressDialog() {
		OtcApplication.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog.show();				
			}});
		}
}
