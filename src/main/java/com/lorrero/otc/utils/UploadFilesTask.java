/*
 * Posts one local file as multipart/form-data to the URL under "action" in the request parameters,
 * with text fields taken from the nested "params" object, then reports the outcome. run calls
 * uploadFile, then either clears the conversation's upload flag on the UI thread or sets the
 * document under creation to READY or UPLOAD_FAILED. Each constructor sets one of those two
 * targets and nulls the other. The part headers are built in memory first so the total length is
 * known, then the file streams through a fixed-length connection in 100 KiB chunks, and failures
 * raise a popup through the application's UI thread.
 */
package com.lorrero.otc.utils;

import android.net.Uri;
import android.util.Base64;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.manager.MeetingMgr;
import com.lorrero.otc.infra.mw_proxy.OTCDroidGap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFilesTask implements Runnable {
	
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Must hold "file" as a java.io.File object, "action" as the target URL, and a nested "params"
	 * object with callid, owner, proxyUser, display, mode, action and uploadType; a missing
	 * required key raises JSONException and the upload returns false.
	 */
	private final JSONObject requestParams;
	private final Conversation conversation;
	private final MeetingMgr.MeetingDocumentUnderCreation documentUnderCreation;
	private final OTCDroidGap droidGap;
	
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private int id;

	/**
	 * With this constructor, run clears the conversation's upload-in-progress flag whether or not
	 * the upload succeeded.
	 */
	public UploadFilesTask(JSONObject params, Conversation conv, OTCDroidGap gap) {
		requestParams = params;
		conversation  = conv;
		documentUnderCreation = null;
		droidGap = gap;
	}

	/**
	 * With this constructor, run maps the upload result onto the document's status instead.
	 */
	public UploadFilesTask(JSONObject params, MeetingMgr.MeetingDocumentUnderCreation docUnderCreation, OTCDroidGap gap) {
		requestParams = params;
		conversation  = null;
		documentUnderCreation = docUnderCreation;
		droidGap = gap;
	}

	/**
	 * Joins the reverse login and password with a colon and Base64-encodes them without line
	 * breaks, the form a Basic Authorization header takes; for example "u:p" becomes "dTpw".
	 * getBytes uses the platform default charset.
	 */
	private String buildAuthHeader() {
		String s;
		
		s = OtcApplication.getInstance().getUser_2().getReverseLogin() 
			+ ":" 
			+ OtcApplication.getInstance().getUser_2().getReversePassword();
		
		return new String(Base64.encode(s.getBytes(), Base64.NO_WRAP));
	}
	
	
	/**
	 * Returns false on a non-200 status, a nonzero "error" in the JSON reply, or a JSON, file, URL
	 * or IO failure while sending. A reply that cannot be read or parsed is only logged, so the
	 * result stays true.
	 */
	private boolean uploadFile(JSONObject params) {
		
        HttpURLConnection conn          = null;
        String lineEnd                  = "\r\n";
        String twoHyphens               = "--";
        // Every part delimiter is "--" plus this string, and the same string goes into the
        // Content-Type header so the server can split the parts.
        String boundary                 = "0xKhTmLbOuNdArY_OTVAT";
        int    bytesRead, bufferSize;
        byte[] buffer;
        final int maxBufferSize         = 100 * 1024;

        boolean flag_ok = true;
        
		try {
			final File file = (File) params.get("file");

			long fileSize = file.length();
			// Declared outside the inner try so the IOException handler can close it.
			FileInputStream fileInputStream = null;
			try {
			String contentType = getMimeType(file);
			
			fileInputStream = new FileInputStream(file); 

            URL url = new URL (params.getString("action"));
            conn    = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            
            // add cookie
    		CookieManager cookieManager = new CookieManager();
    		// A new CookieManager becomes the process-wide default on each upload, seeded with the
    		// WebView's cookie string for this URL.
    		CookieHandler.setDefault(cookieManager);
    		
    		HttpCookie cookie = new HttpCookie(url.toString(), android.webkit.CookieManager.getInstance().getCookie(url.toString()));
    		try {
				cookieManager.getCookieStore().add(url.toURI(), cookie);
			} catch (URISyntaxException e) {
				OLog.getLogger().error(TAG, "can't get the cookie for upload document (" + e.toString() + ")");				
			}
    		
    		// The Cookie header is also copied straight from the WebView cookie store, so the
    		// request carries the session the web layer holds.
    		conn.setRequestProperty("Cookie", android.webkit.CookieManager.getInstance().getCookie(url.toString()));
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Accept-Language", "fr-FR,fr;q=0.8,en-US;q=0.6,en;q=0.4");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Host", url.getHost());
            conn.setRequestProperty("Authorization", "Basic " + buildAuthHeader());
            
            // Buffered in memory because the fixed-length mode below needs the exact byte count
            // before connecting.
            ByteArrayOutputStream body = new ByteArrayOutputStream();

        	// Opening delimiter; each writeFormField call ends with the next delimiter, so after
        	// the last field the body sits right where the file part's headers begin.
        	body.write((twoHyphens + boundary + lineEnd).getBytes());
			writeFormField(body, boundary, 
					"Content-Disposition: form-data; name=\"callid\"" + lineEnd + lineEnd + 
					params.getJSONObject("params").getString("callid")
					);

			writeFormField(body, boundary, 
					"Content-Disposition: form-data; name=\"owner\"" + lineEnd + lineEnd + 
					params.getJSONObject("params").getString("owner")
					);
			
			writeFormField(body, boundary, 
					"Content-Disposition: form-data; name=\"proxyUser\"" + lineEnd + lineEnd + 
					params.getJSONObject("params").getString("proxyUser")
					);
			
			writeFormField(body, boundary, 
					"Content-Disposition: form-data; name=\"display\"" + lineEnd + lineEnd + 
					params.getJSONObject("params").getString("display")
					);
			
			writeFormField(body, boundary, 
					"Content-Disposition: form-data; name=\"mode\"" + lineEnd + lineEnd + 
					params.getJSONObject("params").getString("mode")
					);
			
			writeFormField(body, boundary, 
					"Content-Disposition: form-data; name=\"action\"" + lineEnd + lineEnd + 
					params.getJSONObject("params").getString("action")
					);
			
			writeFormField(body, boundary, 
					"Content-Disposition: form-data; name=\"uploadType\"" + lineEnd + lineEnd + 
					params.getJSONObject("params").getString("uploadType")
					);
			
			// Optional fields go out only when present and non-empty; a value of "" is left out of
			// the form entirely.
			if (params.getJSONObject("params").has("file_save_original") && !params.getJSONObject("params").getString("file_save_original").isEmpty()) {
				writeFormField(body, boundary, 
						"Content-Disposition: form-data; name=\"file_save_original\"" + lineEnd + lineEnd + 
						params.getJSONObject("params").getString("file_save_original")
						);
			}
			
			if (params.getJSONObject("params").has("block_partic_download") && !params.getJSONObject("params").getString("block_partic_download").isEmpty()) {
				writeFormField(body, boundary, 
						"Content-Disposition: form-data; name=\"block_partic_download\"" + lineEnd + lineEnd + 
						params.getJSONObject("params").getString("block_partic_download")
						);
			}
			
			// File part headers: the filename is the File's own name and the type comes from
			// getMimeType; the blank line after Content-Type starts the raw bytes.
			body.write(("Content-Disposition: form-data; name=\"file\"; " + "filename=\"" + file.getName() + "\"" + lineEnd).getBytes());
			body.write(("Content-Type: " + contentType + lineEnd + lineEnd).getBytes());
            	
            // Must equal every byte written later, or the stream fails. The trailer written after
            // the file, CRLF + "--" + boundary + "--" + CRLF, is counted through the same
            // expression: boundary length plus 8, which is 29 bytes for this 21-character
            // boundary. The int cast wraps for totals of 2 GiB or more.
            int contentLength = (int) (fileSize + body.size() + (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd).length());
            // Must be set before connect; the connection then streams instead of buffering the
            // whole file, and the write fails if fewer or more bytes than contentLength are sent.
            conn.setFixedLengthStreamingMode(contentLength);

            conn.connect();        
            
            BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
            bos.write(body.toByteArray());
            bos.flush();
            
            // create a buffer of maximum size
            bufferSize = maxBufferSize;

            buffer = new byte[bufferSize];
            
            // read file and write it into form...
            do {
            	// read returns -1 at end of file; writing only bytesRead bytes keeps the last
            	// partial chunk exact, so a 250 KiB file goes out as 100, 100 and 50 KiB.
            	bytesRead = fileInputStream.read(buffer);
                if (-1 == bytesRead) {
                	break;
                }
            	OLog.getLogger().debug(TAG, "bytesRead= " + bytesRead);
                bos.write(buffer, 0, bytesRead);
                bos.flush();
            } while (true);
            

            // The CRLF ends the file data, then the boundary with a trailing "--" closes the whole
            // form.
            bos.write(lineEnd.getBytes());
            bos.write((twoHyphens + boundary + twoHyphens + lineEnd).getBytes());

            // close streams
            bos.flush();
            bos.close();
            
            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            fileInputStream.close();

            // Blocks until the server answers.
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();
            
            // Any status other than 200, including other 2xx codes, counts as a failure. The popup
            // is posted through runOnUiThread, and file is final so the Runnable can capture it.
            if (serverResponseCode != 200) {
    			OtcApplication.getInstance().runOnUiThread(new Runnable() {
    				public void run() {
    					OtcApplication.getInstance().showPopup(String.format(OtcApplication.getInstance().getString(R.string.failed_to_upload), file.getName()));
    				}
    				
    			});
            	return false;
            }
            // delete the captured photo once it has been uploaded
            if (OtcApplication.getCapturedPhotoUri() != null && OtcApplication.getCapturedPhotoUri().equals(Uri.fromFile(file))) {
                boolean res = file.delete();
                OLog.getLogger().verbose(TAG, OtcApplication.getCapturedPhotoUri() + " file is " + (res ? "" : "not") + "deleted.");
            	OtcApplication.setCapturedPhotoUri(null);
            }
            OLog.getLogger().debug(TAG, "serverResponseCode= " + serverResponseCode + " serverResponseMessage= " + serverResponseMessage);
            
            // check the ACS response: an error in it is reported as a failed upload
	        try {
	        	InputStream inputStream = conn.getInputStream();
            	// getContentLength gives -1 when the length is unknown, so the max keeps the
            	// initial capacity at 1024 or more.
            	ByteArrayOutputStream result =  new ByteArrayOutputStream(Math.max (1024, conn.getContentLength()));
            	int b;
            	byte[] buff = new byte[16384];
            	while((b = inputStream.read(buff)) > 0) {
            		result.write(buff, 0, b);
            	}
            	String resp = result.toString("UTF-8");
            	OLog.getLogger().info(TAG, "Response" + resp);
            	try {
            		JSONObject jobj = new JSONObject(resp);
                	// An "error" of 0 or no "error" key at all lets the upload count as a success;
                	// any other value fails it with a popup.
                	if (jobj.has("error")) {
                		if (jobj.getInt("error") != 0) {
                			OtcApplication.getInstance().runOnUiThread(new Runnable() {
                				public void run() {
                					OtcApplication.getInstance().showPopup(String.format(OtcApplication.getInstance().getString(R.string.failed_to_upload), file.getName()));
                				}
                				
                			});
                        	return false;
                		}
                	}
                	else {
                		OLog.getLogger().warn(TAG, "no error tag in ACS response !!!");
                	}
            	} catch (JSONException e) {
            		OLog.getLogger().warn(TAG, "response from ACS: wrong json structure !!! (" + e.toString() + ")");
            	}
        	}
        	catch (Exception e) {
            	OLog.getLogger().info(TAG, "Exception while getting server response" + e.toString() + ")");
        	}
            
            conn.disconnect();
			} catch (JSONException e) {
				OLog.getLogger().error(TAG, "Problem while building 'object' json structure !! (" + e.toString() + ")");
				flag_ok = false;
			} catch (FileNotFoundException e1) {
				OLog.getLogger().error(TAG, "File not found : (" + e1.toString() + ")");
				flag_ok = false;
			} catch (MalformedURLException e1) {
				OLog.getLogger().error(TAG, "MalformedURLException : (" + e1.toString() + ")");
				flag_ok = false;
			} catch (final IOException e) {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException ignored) {
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
				final String fileName = file.getName();
				OLog.getLogger().error(TAG, "IOException : (" + e.toString() + ")");
				
				OtcApplication.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						String popupMsg = String.format(OtcApplication.getInstance().getString(R.string.failed_to_upload), fileName);
						OtcApplication.getInstance().showPopup(popupMsg + " " + OtcApplication.getInstance().getString(R.string.please_retry));
						OtcApplication.getNotificationMgr().sendUploadErrorNotification(popupMsg);
					}
				});
				
				flag_ok = false;
			}
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "Problem while building 'object' json structure !! (" + e.toString() + ")");
			flag_ok = false;
		}
		
		return flag_ok;
	}

	/**
	 * Matches the end of the whole name, case-sensitively and without needing a dot: "scan.jpeg"
	 * gives image/jpeg, while "report.PDF" falls through to application/octet-stream.
	 */
	private String getMimeType(File file) {
		if(file.getName().endsWith("pdf"))
			return "application/pdf";
		else if(file.getName().endsWith("doc"))
			return "application/msword";
		else if(file.getName().endsWith("docx"))
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		else if(file.getName().endsWith("xls"))
			return "application/vnd.ms-excel";
		else if(file.getName().endsWith("xlsx"))
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		else if(file.getName().endsWith("ppt"))
			return "application/vnd.ms-powerpoint";
		else if(file.getName().endsWith("pptx"))
			return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		else if (file.getName().endsWith("jpg") || file.getName().endsWith("jpeg"))
			return "image/jpeg";
		else if (file.getName().endsWith("png"))
			return "image/png";
		else if (file.getName().endsWith("gif"))
			return "image/gif";
		else if (file.getName().endsWith("bmp"))
			return "image/bmp";
		else
			return "application/octet-stream";
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Writes the header-and-value text, a CRLF, then the next delimiter line, so each part is
	 * closed by the delimiter that opens the next one.
	 */
	private void writeFormField(OutputStream os, String boundary, String string) throws IOException {
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		
		os.write((string + lineEnd).getBytes());
		os.write((twoHyphens + boundary + lineEnd).getBytes());
	}
	
	@Override
	public void run() {
		boolean res = uploadFile(requestParams);
		if (conversation != null) {
			// Notify the conversation that the upload has ended
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					conversation.setUploadInProgress(false);				
				}
			});		
		}
		else
			if (documentUnderCreation != null)
				if (res)
					documentUnderCreation.setDocStatus(Document.DocStatus.READY);
				else
					documentUnderCreation.setDocStatus(Document.DocStatus.UPLOAD_FAILED);
	}}
