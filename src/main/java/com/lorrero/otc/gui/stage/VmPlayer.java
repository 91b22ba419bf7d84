package com.lorrero.otc.gui.stage;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.manager.VoiceMessagingMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.StringsUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * Voice message player: downloads, decrypts and plays a voice message, notifying observers of its state.
 */
public class VmPlayer extends OtcObservable implements MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener ,VoiceMessagingMgr.VoiceMessagingMgrObserver{

    private static final String TAG = "VmPlayer";
    
    public static enum VmPlayerState {
        RESET("reset") ,          // Player is nothing loaded
        IDLE("idle"),             // Player is loaded with a message but not prepared
        DOWNLOADING("downloading"), // Message file is being downloaded
        DECRYPTING("decrypting"), // Message file is being decrypted
        READY("ready"),           // Message is prepared but not playing
        PLAYING("playing"),       // Message is playing
        PAUSED("paused");         // Message pausing
        
        private final String name;
        VmPlayerState(String s) { name = s; }
        @Override
        public String toString() { return name; }
    }
    
    /**
     * The VM player observer to derive from to be notified of VM player state change.
     */
    public interface VmPlayerObserver extends OtcObserver {
        public void onStateChanged(VmPlayerState newState);
    }
    private VmPlayerState state = VmPlayerState.RESET;
    private VoiceMessagingWallItem voiceMessage;
    private MediaPlayer mediaPlayer; 
    private String messageFilePath = null;
    private boolean downloadFailed = false; // notify download failed; do not ask for redownload a second time 
    
    public VmPlayer(){
        OLog.getLogger().verbose(TAG, "<lc> VmPlayer constructor");
        createMediaPlayer();
        OtcApplication.getVoiceMessagingMgr().addObserver(this); // listen for download progress notification
    }
    
    private void createMediaPlayer(){
        OLog.getLogger().verbose(TAG, "<lc> createMediaPlayer()");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
        // Playback uses the voice-call audio stream and volume.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
    }
    
    /** 
     * setup a new voice message to be played.
     * will do nothing if message is already setup. 
     **/
    public void setContent(VoiceMessagingWallItem voiceMessage) {
        // A null message clears the player, the same message is a no-op, and a new one resets to
        // IDLE without downloading.
        if (voiceMessage == null) { 
            clearContent();
        } else if (this.voiceMessage != voiceMessage) {
            OLog.getLogger().verbose(TAG, "<lc> " + "setContent(" + voiceMessage.getId() + ")");
            if ( mediaPlayer!=null) {
                try{
                    // stop() is invalid in some MediaPlayer states, for example before
                    // preparation, so the exception is ignored.
                    mediaPlayer.stop();
                }catch(IllegalStateException e){
                    // do nothing
                }
            }
            this.voiceMessage = voiceMessage;
            // A failure recorded for the previous message must not block the new one.
            this.downloadFailed = false;
            setState(VmPlayerState.IDLE);
        }
    }

    public void clearContent() {
        OLog.getLogger().verbose(TAG, "<lc> " + "clearContent()");
        // RESET is notified before the media player is released, so observers react while content
        // is still set.
        this.setState(VmPlayerState.RESET);
        // The released media player is kept in the field; prepareToPlay replaces it when its
        // reset() fails.
        mediaPlayer.release();
        voiceMessage = null;
        OtcApplication.getVoiceMessagingMgr().removeDecryptedVoicemail();
    }
    
    private void setState(VmPlayerState state) {
        // Observers are notified only on real transitions; repeating a state is silent.
        if ( this.state != state ) {
            OLog.getLogger().verbose(TAG, "<lc> " + "setState(" + state + ")");
            this.state = state;
            this.notifyStateChanged();
        }
            
    }

    /**
     * @return Current player state, must be one of the enum values. Never return null.
     */
    public VmPlayerState getState() { return state; }

    /**
     * @return The current voice message loaded in the player, null if none.
     */
    public VoiceMessagingWallItem getContent() { return this.voiceMessage; }
    
    private void requestMessageFile() {
    	// After a failed download, requests are ignored until setContent or a media server error
    	// clears the flag.
    	if (downloadFailed == false) {
	        OLog.getLogger().verbose(TAG, "requestMessageFile() => VoiceMessagingMgr.getMessageFile(" + voiceMessage.getId() + ")");
	        setState(VmPlayerState.DOWNLOADING);
	        messageFilePath = OtcApplication.getVoiceMessagingMgr().getMessageFile(voiceMessage.getId());
	        // An empty path means the file is still downloading. The state stays DOWNLOADING and
	        // onMessageFileDownloaded calls back here when done.
	        if(StringsUtil.isNullOrEmptyOrSpaces(messageFilePath)){
	            OLog.getLogger().verbose(TAG, "file is not yet ready to be played");
	        } else {
	            OLog.getLogger().verbose(TAG, "file is ready to be played");
	            prepareToPlay(messageFilePath);
	        }
    	}
    }
    
    private void prepareToPlay(String msgFilePath){
        OLog.getLogger().verbose(TAG, "prepareToPlayMessage(" + msgFilePath + ")");
        if(StringsUtil.isNullOrEmpty(msgFilePath)){
            return;
        }
        try{
            // reset() throws on a released player; a new player is created in that case.
            mediaPlayer.reset();
        } catch(Exception e1){
            try{
                OLog.getLogger().verbose(TAG, "mediaPlayer.reset() failed. create a new player (" + e1.toString() + ")");
                createMediaPlayer();
            }catch(Exception e2){
                OLog.getLogger().warn(TAG, "prepareToPlayMessage() error in recreating a new mediaplayer :" + e1.toString());
            }
        }
        try{
            setState(VmPlayerState.DECRYPTING);
            // Decryption runs on the calling thread and blocks it until done.
            File decryptedAudioFile = OtcApplication.getVoiceMessagingMgr().decryptVoicemail(msgFilePath);
            FileInputStream fis = new FileInputStream(decryptedAudioFile);
            try{
                mediaPlayer.setDataSource(fis.getFD());
            }finally{
                // The stream can be closed once setDataSource has returned with its descriptor.
                fis.close();
            }
            mediaPlayer.prepare();
            // A prepared message starts playing immediately; READY is reached only after
            // completion. Any failure here is logged and the state returns to IDLE so start()
            // can request the message again.
            setState(VmPlayerState.PLAYING);
            mediaPlayer.start();
        }catch(Exception ex){
            OLog.getLogger().error(TAG, "prepareToPlayMessage() error " + ex.toString());
            setState(VmPlayerState.IDLE);
        }
    }
    
    private void notifyStateChanged() {
        // Every registered observer must implement VmPlayerObserver, or the cast throws.
        for ( OtcObserver observer : getObservers() ) {
            ((VmPlayerObserver) observer).onStateChanged(state);
        }
    }

    @Override
    public boolean equals(OtcObserver other) { return this == other; }

    @Override
    public void onVoiceMessageCountChanged(int nbUnreadVoiceMessages) {
        // Do nothing
    }

    @Override
    public void onMessageFileDownloaded(String id) {
        OLog.getLogger().verbose(TAG, "onMessageFileDownloaded(" + id + ")");
        if ( voiceMessage != null ) { // this VM player could have been disabled in between
            if ( id.equals(voiceMessage.getId()) ) {
                requestMessageFile();
            }
        }
    }

    @Override
    public void onMessageFileDownloadFailed(String id) {
        OLog.getLogger().verbose(TAG, "onMessageFileDownloadFailed(" + id + ")");
        if( voiceMessage != null ){
            if ( id.equals(voiceMessage.getId()) ) {
                // Download failed: return VM player state to reset
                setState(VmPlayerState.RESET);
                this.downloadFailed = true; // do not ask for redownload a second time 
            }
        }
    }

	@Override
	public void onVoiceMessageDeleted(String id) {
        if( voiceMessage != null ){
            if ( id.equals(voiceMessage.getId()) ) {
                OLog.getLogger().verbose(TAG, "onVoiceMessageDeleted(" + id + ")");
                this.clearContent();
            }
        }
	}

    // ============================= //
    // region Player control methods //
    // ============================= //

    /**
     * Releases the media player and resets the player state.
     */
    public void release(){
        OLog.getLogger().verbose(TAG, "release()");
        if( mediaPlayer != null ){
            // Releasing an already released player may throw; it is ignored so the state reset
            // below always runs.
            try{ mediaPlayer.release(); }catch(IllegalStateException e){}
        }
        setState(VmPlayerState.RESET);
        // Leaving playback also turns the loud speaker off.
        OtcApplication.getSipMgr().loudSpeakerOff();
        voiceMessage = null;
    }

    public boolean isPlaying(){ return state == VmPlayerState.PLAYING; }

    public void pause(){
        if(state == VmPlayerState.PLAYING){
            // The state is changed before the media player, so observers stop the progress polling
            // first.
            setState(VmPlayerState.PAUSED);
            mediaPlayer.pause();
        }
    }

    public void start(){
        // Request the message file when idle, otherwise resume playback
        if (state == VmPlayerState.IDLE) {
            requestMessageFile();
        } else if (state == VmPlayerState.READY || state == VmPlayerState.PAUSED) { // do not start player if still decrypting
            setState(VmPlayerState.PLAYING);
            mediaPlayer.start();
        }
    }
    
    public void seekTo(int msec){
        // Seeking before preparation is ignored, and the position and duration getters below
        // return 0 until then.
        if(isReady()){
            mediaPlayer.seekTo(msec);
        }
    }

    public int getCurrentPosition(){
        return isReady() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration(){
        return isReady() ? mediaPlayer.getDuration() : 0;
    }

    // ============================ //
    //  Media player event callbacks
    // ============================ //
    @Override
    public void onCompletion(MediaPlayer mp){
        MainActivity activity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
        // With the activity shown, playback returns to READY so it can be replayed. Otherwise the
        // player is fully released.
        if(activity != null && activity.isActive()){
            if(state == VmPlayerState.PLAYING){
                setState(VmPlayerState.READY);
            }
        }else{
            this.release();
        }
    }

    /**
     * {@link MediaPlayer.OnErrorListener#onError(MediaPlayer, int, int)}
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra){
        OLog.getLogger().warn(TAG, "<lc> " + "onError(" + what + ", " + extra + ")");
        // Returning true keeps MediaPlayer from calling onCompletion after this handler.
        final boolean error_handled = true;
        switch( what ){
            // Media server died: request the message file again
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                try{
                    mediaPlayer.stop();
                }catch(IllegalStateException e){
                    // do nothing
                }
                // DOWNLOADING is set and the failure flag cleared so requestMessageFile fetches
                // the file again and restarts playback.
                setState(VmPlayerState.DOWNLOADING);
                this.downloadFailed = false; // allow to redownload message
                requestMessageFile();
                break;
            default:
                this.release();
                break;
        }
        return error_handled;
    }

    public boolean isReady(){
        // Ready means media is prepared: READY, PLAYING or PAUSED.
        switch( state ){
        case RESET:
        case IDLE:
        case DECRYPTING:
        case DOWNLOADING:
            return false;
        case READY:
        case PLAYING:
        case PAUSED:
        default:
            return true;
        }
    }
    
    public boolean isIdle(){
        return state== VmPlayerState.IDLE;
    }

    // endregion

}
