package com.lorrero.otc.infra.manager;

import android.os.Environment;
import android.os.Handler;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.HttpVoiceMessageDownloader;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.infra.mw_proxy.VoiceMessagingProxy;
import com.lorrero.otc.utils.CryptUtil;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class VoiceMessagingMgr  extends OtcObservable implements VoiceMessagingProxy.VoiceMessagingProxyObserver {

	private static final String TAG = "VoiceMessagingMgr";

	/** app-specific directory on the sdcard for voice messages */
	private static final String VOICE_MESSAGE_ROOT_PATH = "OpenTouch/vm"; 
	/** common extension of the audio file */
	private final static String WAV_EXTENSION =".wav";
	/** common suffix to the crypted audio file */
	private final static String CRYPTED_SUFFIX ="_CRYPTED";
	/** common suffix to the downloaded audio file */
	private final static String DOWNLOAD_SUFFIX ="_DOWNLOAD";
	/** common suffix to the decoded audio file */
	private final static String DECODED_SUFFIX ="_DECODED";

	/** The directory into which encrypted message files are stored */
	private final String storageDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + VOICE_MESSAGE_ROOT_PATH;
	/**
	 * The path is fixed once, at construction, from the external storage directory.
	 */
	private final File messageDir = new File (storageDirPath);

	/** download thread handler */
	private Handler handler = null;

	/** pending download message ids */
	private final CopyOnWriteArrayList<String> pendingDownloadIds = new CopyOnWriteArrayList<String>();

	/** proxy to the messaging service */
	private VoiceMessagingProxy proxy;	
	/** store latest data fetched from MW */
	private final ArrayList<WallItem> wallItems;
	/** Contact manager */
	private final ContactMgr contactMgr;

	private String voiceMailMode = "";
	private String voiceMail = "";
	private boolean voiceMailAvailable=false;
	private boolean voiceMailUnifiedMessaging=false;
	
	private int unReadVMCount = 0;

	// -------------------------- CONSTRUCTORS -------------------------------------------------------------------------

	/**
	 * Constructor.
	 * @param contactMgr Contact Manager
	 */ 
	public VoiceMessagingMgr (ContactMgr contactMgr, ConnectionMgr connectionMgr){
		OLog.getLogger().verbose(TAG, "<lc> VoiceMessagingMgr constructor");
		proxy = null;
		this.contactMgr = contactMgr;
		this.wallItems = new ArrayList<WallItem> ();
	}

	// -------------------------- METHODS ------------------------------------------------------------------------------

	/**
	 * Reset whole messaging
	 */
	public void reset (){
		wallItems.clear();
	}

	/**
	 * Set voice messaging proxy
	 * @param proxy The proxy used to communicate with MW
	 */
	public void setProxy(VoiceMessagingProxy proxy){
		this.proxy = proxy;
		// Registers this manager with the proxy so its responses reach the callbacks below.
		this.proxy.addObserver(this);
	}

	@Override
	public boolean equals (OtcObserver obs){
		// Identity comparison: two managers match only when they are the same instance.
		return this == obs;		
	}

	public void deleteMessage (String voiceMessageId){
		proxy.deleteMessage(voiceMessageId);
		deleteLocalMessageFile (voiceMessageId);
	}

	/**
	 * Returns the crypted file path when it is present, otherwise null. A download is then pending
	 * and observers are told of the result.
	 */
	public String getMessageFile (String voiceMessageId){
		
		// Avoid multiple download
		if (pendingDownloadIds.contains (voiceMessageId)){
			// Already pending, notification will occur when the download ends
			OLog.getLogger().verbose(TAG, "getMessageFile("+voiceMessageId+") : the id is already in pendingDownloadIds list");

		} else {
			// check availability
			String cryptFilePath = getCryptedFilePath (voiceMessageId);
			// Existence of the crypted file is the cache test: the same id always maps to the same
			// path, so no notification follows this return.
			if (new File(cryptFilePath).exists()){		
				// message file already available, notification won't occur => return it
				return cryptFilePath;
			}
			else{
				// ensure that the output directory exists
				if (!messageDir.exists()){
					messageDir.mkdirs();
					// The directory is made readable and writable by its owner only.
					messageDir.setReadable(true, true);
					messageDir.setWritable(true, true);
				}

				// The id is added before the URL request so that a response arriving at once still
				// finds it in the list and removes it.
				pendingDownloadIds.add(voiceMessageId);
				OLog.getLogger().verbose(TAG, "getMessageFile("+voiceMessageId+") : adding id to pendingDownloadIds list and request its download");
				requestMessageUrl (voiceMessageId);
				
				// Remove in pending download list all IDs that are not removed regularly
				schedulePendingDownloadCleanup();
			}
		}

		// message file is not available yet, notification will occur when the download ends
		return null;
	}

	private void requestMessageUrl (String voiceMessageId){
		OLog.getLogger().verbose(TAG, "<lc> getMessageUrlAndDownload("+ voiceMessageId+")");
		proxy.getMessageUrl (voiceMessageId);
	}

	@Override
	public void onVoiceMessageCreated (VoiceMessagingWallItem vmwi){
		
	}

	@Override
	public void onVoiceMessageUpdated (VoiceMessagingWallItem vmwi){
	}

	@Override
	public void onVoiceMessageDeleted (String voiceMessageId){
		deleteLocalMessageFile (voiceMessageId);
		// The local file is removed before observers hear of the deletion.
		notifyVoiceMessageDeleted (voiceMessageId);
	}
	
	/**
	 * Delete local cache file
	 * @param voiceMessageId
	 */
	private void deleteLocalMessageFile (String voiceMessageId){
		File messageFile = new File (getCryptedFilePath(voiceMessageId));
		if (messageFile.exists()){
			boolean deleted=messageFile.delete();
			if (deleted) {
				OLog.getLogger().verbose(TAG, "<lc>  deleteLocalMessageFile for  "+ messageFile.getPath() + " : success");
			} else {
				OLog.getLogger().warn(TAG, "<lc> deleteLocalMessageFile for "+ messageFile.getPath() + " : failed");
			}
		} else {
			OLog.getLogger().verbose(TAG, "<lc> deleteLocalMessageFile for "+ messageFile.getPath() + " file not found");			
		}

	}

	
	@Override
	public void onVoiceMessagesNumber(int unreadVoiceMessagesNumber) {	
		// The count is stored before notifying so observers that call getUnReadVMNumber see the
		// new value.
		unReadVMCount = unreadVoiceMessagesNumber;
		notifyVoiceMessageCountChanged (unreadVoiceMessagesNumber);
	}

	private void notifyVoiceMessageDeleted (String voiceMessageId){
		// notify observers
		for (OtcObserver obs : getObservers()){
			((VoiceMessagingMgrObserver) obs).onVoiceMessageDeleted(voiceMessageId);
		}
	}
	
	/**
	 * Notify number of voice message to observer
	 */
	private void notifyVoiceMessageCountChanged (int unreadVoiceMessagesNumber){
		// notify observers
		for (OtcObserver obs : getObservers()){
			((VoiceMessagingMgrObserver) obs).onVoiceMessageCountChanged(unreadVoiceMessagesNumber);
		}
	}

	private boolean dataReceivedFromMW (){
		return wallItems.size() != 0;
	}

	/**
	 * Called when LOGIN event is occurred successfully
	 */
	public void onLoginSuccess (boolean isFirstLogin){
		// All messages are asked for only while wallItems is empty; reset() empties it again.
		if (!dataReceivedFromMW()){
			// ask for all voice messages
			proxy.getVoiceMessages(VoiceMessagingProxy.ReadFilter.ALL);
		} else {
			OLog.getLogger().verbose(TAG, "<lc> onLoginSuccess data already received, VM not asked");
		}
	}

	@Override
	public void onUrlResponse (final String voiceMessageId, final String url){
		OLog.getLogger().verbose(TAG, "<lc> onUrlResponse(" +voiceMessageId+ ", " + url +") => download the file ");
		downloadMessageFile (voiceMessageId, url);
	}

	private void downloadMessageFile (final String voiceMessageId, final String url) {
		OLog.getLogger().debug(TAG, " downloadMessageFile " + url) ;
		if ((url != null) && (!url.isEmpty())) {
			final String downloadPath = getDownloadFilePath (voiceMessageId);
			// The handler is bound to the thread calling onUrlResponse. A what of 0 means success
			// and any other value means failure.
			handler = new Handler () {
				public void handleMessage(android.os.Message msg) {
					switch (msg.what) {
					default:
						OLog.getLogger().warn(TAG, "error while downloading message file "+url);
						pendingDownloadIds.remove(voiceMessageId);
						notifyMessageFileDownloadFailed(voiceMessageId);
						break;	
					case 0: 
						try {
							OLog.getLogger().info(TAG, "voice message successfull download "+url);							
							// Encryption finishes before the id leaves the pending list and
							// observers are told, so an observer that calls getMessageFile finds
							// the crypted file.
							cryptAudioFile2 (voiceMessageId);
							pendingDownloadIds.remove(voiceMessageId);
							notifyMessageFileDownloaded (voiceMessageId);
						} catch (Exception e) {
							OLog.getLogger().warn(TAG, "error while crypting message file "
									+ voiceMessageId + " " + e.toString());
							e.printStackTrace();
							pendingDownloadIds.remove(voiceMessageId);
							notifyMessageFileDownloadFailed (voiceMessageId);
						}
					}
				}
			};

			// The download runs on the application executor and reports back through the handler
			// with the outcome.
			OtcApplication.getInstance().getExecutor().execute(new HttpVoiceMessageDownloader (handler, voiceMessageId, url, downloadPath));

		} else {
			// Mark as not pending
			pendingDownloadIds.remove(voiceMessageId);
			// A missing or empty URL fails at once, with no download started.
			notifyMessageFileDownloadFailed (voiceMessageId);
		}
	}

	private String getDownloadFilePath (String voiceMessageId){
		// For an id with key K this gives "<external storage>/OpenTouch/vm/K_DOWNLOAD.wav".
		return messageDir + "/" +getFileKey(voiceMessageId) + DOWNLOAD_SUFFIX + WAV_EXTENSION;
	}

	private String getCryptedFilePath (String voiceMessageId){
		// For key K this gives "<external storage>/OpenTouch/vm/K_CRYPTED.wav".
		return messageDir + "/" + getFileKey(voiceMessageId) + CRYPTED_SUFFIX + WAV_EXTENSION;
	}	

	/**
	 * A single decoded file with no per-message key: only one message can be decrypted at a time.
	 */
	private String getDecodedFilePath (){
		return messageDir + "/" + DECODED_SUFFIX + WAV_EXTENSION;
	}	

	private String getFileKey (String voiceMessageId){
		// The name comes from the MD5 of the id, so any id yields a fixed-length, repeatable name,
		// and one id always maps to one file.
		String stringToDigest = md5Hex(voiceMessageId);

		//Need to replace / -> not a valid filename character
		int length = stringToDigest.length();
		length = voiceMessageId.length();
		String result= stringToDigest.replaceAll("/", "A");
		return result;
	}

	private String md5Hex (String in){
		String out = "";
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset.
			md.update( in.getBytes( ) );
			byte[] digest = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i=0;i<digest.length;i++)
				hexString.append(Integer.toHexString(0xFF & digest[i]));
			out= hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			OLog.getLogger().error(TAG, "Failed to digest for messageId" + in );
		}     
		return out;
	}	

	private void notifyMessageFileDownloaded (String voiceMessageId){
		OLog.getLogger().verbose(TAG, "notify onMessageFileDownloaded("+voiceMessageId+") to " +  getObservers().size()+" observers");
		for (OtcObserver obs : getObservers()){
			((VoiceMessagingMgrObserver) obs).onMessageFileDownloaded(voiceMessageId);
		}		
	}

	private void notifyMessageFileDownloadFailed (String voiceMessageId){
		OLog.getLogger().verbose(TAG, "notify onMessageFileDownloadFailed("+voiceMessageId+") to " +  getObservers().size()+" observers");
		for (OtcObserver obs : getObservers()){
			((VoiceMessagingMgrObserver) obs).onMessageFileDownloadFailed(voiceMessageId);
		}		
	}

	
	/**
	 * Encrypts the downloaded file; a failure removes any partial crypted file and is rethrown.
	 */
	private void cryptAudioFile2 (String voiceMessageId) throws IllegalBlockSizeException, BadPaddingException, IOException{
		OLog.getLogger().verbose(TAG, "cryptAudioFile("+ voiceMessageId +") ");

		File sourceFile 	= new File (getDownloadFilePath(voiceMessageId));
		File cryptedFile 	= new File (getCryptedFilePath(voiceMessageId));
		try {
			CryptUtil.writeEncryptedFile(sourceFile, cryptedFile);
			// ownerOnly is false here, so the crypted file is readable by everyone.
			cryptedFile.setReadable(true, false);
		} catch (IllegalBlockSizeException e) {
			// A partial crypted file is removed because getMessageFile treats any existing crypted
			// file as complete.
			if (cryptedFile.exists()) {
				cryptedFile.delete();
			}
			throw e;
		} catch (BadPaddingException e) {
			if (cryptedFile.exists()) {
				cryptedFile.delete();
			}
			throw e;
		} catch (IOException e) {
			if (cryptedFile.exists()) {
				cryptedFile.delete();
			}
			throw e;
		} finally {
			OLog.getLogger().verbose(TAG, "cryptAudioFile() finished. delete source file");			
			// The plain download is always removed, whether or not encryption succeeded, so only
			// the crypted copy stays on storage.
			sourceFile.delete();
		}
	}

	public synchronized File decryptVoicemail (String filename) throws IllegalBlockSizeException, BadPaddingException, IOException {
		OLog.getLogger().verbose(TAG, "decryptVoicemail("+ filename +") ");

		// The previous decoded file is removed first; this method is synchronized so two callers
		// do not share that file.
		removeDecryptedVoicemail();

		File cryptedFile 	= new File (filename);
		File decryptedFile 	= new File (getDecodedFilePath());
		CryptUtil.readEncryptedFile(cryptedFile, decryptedFile);

		OLog.getLogger().verbose(TAG, "decryptVoicemail() finished.");

		return decryptedFile;
	}

	/** Remove latest decrypted VM */
	public void removeDecryptedVoicemail(){
		OLog.getLogger().verbose(TAG, "removeDecryptedVoicemail()");

		File decryptedFile 	= new File (getDecodedFilePath());
		if (decryptedFile.exists()) decryptedFile.delete();
		
	}
	
	public void deleteAllVoiceMessages (){
		File[] fileList=messageDir.listFiles();
		if (fileList!=null) {
			OLog.getLogger().verbose(TAG, "deleteAllVoiceMessages(): delete "+fileList.length+" files)");			
			for (int i = 0; i < fileList.length; i++) {
				// Only crypted files are removed; download and decoded files are kept.
				if (fileList[i].getName().endsWith(CRYPTED_SUFFIX + WAV_EXTENSION)){
					fileList[i].delete();
				}
			}
		} 
	}

	public void deleteObsoleteVoiceMessages (){
		OLog.getLogger().verbose(TAG, "deleteObsoleteVoiceMessages()");
		List<WallItem> voiceMessageWallItems=OtcApplication.getHistoryMgr().getAllVoiceMessagesList();
		List<String> voiceMessageIds = new ArrayList<String>();
		for (WallItem item : voiceMessageWallItems){
			voiceMessageIds.add(item.getId());
		}
		File[] fileList=messageDir.listFiles();
		if (fileList!=null) {
			OLog.getLogger().verbose(TAG, "deleteObsoleteVoiceMessages(): number of message files before delete : "+fileList.length);
			for (int i = 0; i < fileList.length; i++) {
				String currentFileName= fileList[i].getName();
				boolean found=false;
				for (String id : voiceMessageIds){
					if (currentFileName.endsWith(getFileKey(id)+CRYPTED_SUFFIX + WAV_EXTENSION)){
						found =true;
						break;
					}
				}
				if (!found){
					OLog.getLogger().verbose(TAG, "delete file " + currentFileName);					
					fileList[i].delete();
				} else {
					OLog.getLogger().verbose(TAG, "keep file " + currentFileName);					
				}
			}
		}
		
	}

	/**
	 * Called when all voice messages are loaded; deletes obsolete local files.
	 */
	@Override
	public void onVmLoadFinished() {
		OLog.getLogger().verbose(TAG, "onVmLoadFinished()");			
		deleteObsoleteVoiceMessages();
	}

	/**
	 * Signals an error to the MessagingMgr
	 */
	@Override
	public void onMessagingMgrErrorOccured(MwError error) {
		OLog.getLogger().error(TAG, "onMessagingMgrErrorOccured" + error.toString());
	}

	private Handler pendingCleanupHandler = null;
	private void schedulePendingDownloadCleanup (){
		if (pendingCleanupHandler==null) {
			// A Handler built without a Looper binds to the calling thread, so this must first run
			// on a thread that has one; the cleanup then runs on that thread.
			pendingCleanupHandler = new Handler ();			
		} else {
			pendingCleanupHandler.removeCallbacks(pendingDownloadCleanup);
		}
		// Each new request cancels the earlier callback and restarts the 120000 ms (two minute)
		// timer, so ids are only failed two minutes after the latest request.
		pendingCleanupHandler.postDelayed(pendingDownloadCleanup, 120000);
	}

	/**
	 * A task to remove all still pending downloads from the list, as failed,
	 * two minutes after the latest download request.
	 */
	private final Runnable pendingDownloadCleanup = new Runnable() {
		public void run() {
			if (!pendingDownloadIds.isEmpty()) {
				// CopyOnWriteArrayList iterates over a snapshot, so removing ids inside this loop
				// neither throws nor skips entries; ids added during the loop wait for the next
				// run.
				for(String id : pendingDownloadIds) {
					OLog.getLogger().warn(TAG, "removePendingDownload"+ id);	
					pendingDownloadIds.remove(id);
					notifyMessageFileDownloadFailed (id);
				}
			}
		}
	};

	/**
	 * Called with the voice mail system information from the MW
	 */
	@Override
	public void onMessagingMgrSystemInformation(String voiceMailMode, String voiceMail, boolean voiceMailAvailable, boolean voiceMailUnifiedMessaging ) {
		this.voiceMailMode=voiceMailMode;
		this.voiceMailAvailable=voiceMailAvailable;
		this.voiceMailUnifiedMessaging=voiceMailUnifiedMessaging;
		// A null or empty number keeps the previous voice mail number and does not touch the user.
		if ( (voiceMail!=null) && (!voiceMail.isEmpty()) ) {
			this.voiceMail = voiceMail;
			OtcApplication.getInstance().getUser_2().setVoiceMail(voiceMail);
		}

		refreshVoiceMessages();
	}
	
	/**
	 * Asks the proxy to refresh voice messages when voice mail is available
	 * and not unified messaging.
	 */
	public void refreshVoiceMessages(){
		// Refresh only when voice mail is available, unified messaging is off and the mode is one
		// of the two listed values.
		if (voiceMailAvailable && !voiceMailUnifiedMessaging) {
			if (("VM_LOCAL_STORAGE".equals(voiceMailMode)) 
					|| ("VM_UM".equals(voiceMailMode)) )
				proxy.refreshVoiceMessages();
		}
	}

	/** 
	 * Return true if a bubble has to be added to the voice mail button
	 * @return true if a bubble has to be added to the voice mail button
	 * */
	public boolean isVMBubbleNeeded(){
		boolean addBubble=true;
		if (("VM_LOCAL_STORAGE".equals(voiceMailMode)) 
				|| ("VM_UM".equals(voiceMailMode)) ) {
			if (unReadVMCount==0) addBubble=false;
		} else {
			if (unReadVMCount==0) addBubble=false;
		}
		return addBubble;
	}
	
	public int getUnReadVMNumber(){
		return unReadVMCount;
	}

	/**
	 * Interface to be implemented to get notified of message-related events
	 */
	public static interface VoiceMessagingMgrObserver extends OtcObserver{

		public void onVoiceMessageCountChanged (int unReadVoiceMessageNumber);		

		/** Called when a voice message has been deleted 
		 * @param voiceMessageId The voice message id
		 */
		public void onVoiceMessageDeleted (String voiceMessageId);
		
		public void onMessageFileDownloaded (String messageId);		

		public void onMessageFileDownloadFailed (String messageId);
	}

}
