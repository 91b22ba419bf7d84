/*
 * Binds the application's voice-message player to on-screen controls: play/pause and delete
 * buttons, a seek bar with current and total time labels, a spinner, and a loud-speaker toggle.
 * Each player state callback reaches onStateChanged, which sets visibility, the play icon and
 * clickability, and starts or stops a Handler-posted runnable that polls the playback position
 * every 200 ms. Seek bar progress is counted in 200 ms units, so positions are divided by
 * PROGRESS_UNIT_MS on the way in and multiplied on the way out. The view observes SipMgr only
 * while attached to a window. After clearContent releases the player, setContent or
 * onAttachedToWindow attaches it again.
 */
package com.lorrero.otc.gui.stage;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.stage.VmPlayer.VmPlayerObserver;
import com.lorrero.otc.gui.stage.VmPlayer.VmPlayerState;
import com.lorrero.otc.gui.utils.CheckableImageView;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.manager.SipMgr.SipMgrObserver;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

/**
 * The stage voice message player view in charge of handling the playing of a voice message.
 */
public class StageVmPlayerView extends LinearLayout implements OnSeekBarChangeListener, VmPlayerObserver, SipMgrObserver {
    
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Length of one seek-bar step and also the polling period; a 5000 ms message gives a seek bar
     * max of 25.
     */
    private static final int PROGRESS_UNIT_MS = 200;

    /**
     * Null between releasePlayer and the next attachPlayer; code that reads the player state must
     * run after it is attached.
     */
    private VmPlayer vmPlayer = null;
    private VoiceMessagingWallItem voiceMessage;
    private final View rootView;
    private final ImageButton playButton;
    private final ImageButton trashButton;
    private final SeekBar seekBar;
    private final TextView currentTimeLabel;
    private final TextView totalTimeLabel;
    private final ProgressBar spinner;
    private final CheckableImageView speakerButton;

    
    public StageVmPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // isInEditMode is true when the view is rendered by a layout editor, so logging is skipped
        // there.
        if ( !isInEditMode() ) { // Disable log in design mode
            OLog.getLogger().verbose(TAG, "<lc> " + "StageVmPlayerView constructor");
        }
        
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root adds the layout's children to this LinearLayout, so lookups
        // on rootView and on this find the same views.
        rootView = layoutInflater.inflate(R.layout.stage_vm_player_view, this);
        playButton = (ImageButton) rootView.findViewById(R.id.vmPlayBtn);
        trashButton = (ImageButton) rootView.findViewById(R.id.vmTrashBtn);
        seekBar = (SeekBar)rootView.findViewById(R.id.vmSeekBar);
        currentTimeLabel = (TextView)rootView.findViewById(R.id.vmCurrentTimeLabel);
        totalTimeLabel = (TextView)rootView.findViewById(R.id.vmTotalTimeLabel);
        spinner = (ProgressBar)findViewById(R.id.vmSpinner);
        
        // Setup speaker button
        speakerButton = (CheckableImageView) findViewById(R.id.btnSpeaker);
        // Sets the speaker button from the current SipMgr state, since callbacks only report later
        // changes.
        updateSpeakerControls();
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the negated current state, which is the state the toggle is about to
                // produce.
                OLog.getLogger().info(TAG, "<From GUI> Loud speaker state changed to:" + String.valueOf(!OtcApplication.getSipMgr().isSpeakerActivated()));
                OtcApplication.getSipMgr().toggleLoudSpeaker();
            }
        });
        
        // Setup player and play button
        attachPlayer();
        
        // Listen for position change in seekBar
        seekBar.setOnSeekBarChangeListener(this);
        
        // Play stays unclickable until onStateChanged reports a state where playing or resuming is
        // possible.
        playButton.setClickable(false);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vmPlayer != null){
                    try{
                        // isReady also covers PAUSED, so a paused message resumes here. In
                        // DOWNLOADING or DECRYPTING neither test holds and the click does nothing;
                        // from IDLE, start asks for the message file.
                        if(vmPlayer.isPlaying()){          
                            OLog.getLogger().info(TAG,"<From GUI> stop playing VM");
                            vmPlayer.pause();
                        }
                        else if ( vmPlayer.isReady() || vmPlayer.isIdle() ) {
                            OLog.getLogger().info(TAG,"<From GUI> start playing VM");
                            vmPlayer.start();
                        }
                    } catch (IllegalStateException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        });
        
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OLog.getLogger().info(TAG,"<From GUI> delete VM");
                if(voiceMessage != null) {
                	// The view clears itself right after asking for deletion, releasing the player
                	// and dropping its message reference.
                	OtcApplication.getVoiceMessagingMgr().deleteMessage(voiceMessage.getId());
                	StageVmPlayerView.this.clearContent();
                }
            }
        });
    }

    public void setContent(VoiceMessagingWallItem voiceMessage) {
        if (voiceMessage == null) {
            OLog.getLogger().verbose(TAG, "setContent(VoiceMessagingWallItem item) will clear vmplayerContent (because item is null)");
            clearContent();
        } else {
            OLog.getLogger().verbose(TAG, "<lc> " + "setContent(" + voiceMessage.getId() + ")");
            // The player is reloaded only for a different item (compared by reference), a detached
            // player, or a player in RESET. Calling this twice with the same item while it plays
            // leaves playback running.
            if ( this.voiceMessage != voiceMessage || vmPlayer == null || vmPlayer.getState() == VmPlayerState.RESET) {
                this.voiceMessage = voiceMessage;
                attachPlayer(); // In case it has previously been detached => state has been reset
                vmPlayer.setContent(voiceMessage);
            }
            // VmPlayer.setState notifies only on a real change, so without this an unchanged state
            // would leave these controls stale.
            onStateChanged(vmPlayer.getState()); // Synchronise with player state
        }
    }

    public void clearContent() {
        OLog.getLogger().verbose(TAG, "<lc> " + "clearContent()");
        // Polling stops first so no position update is posted against a released player.
        stopProgressBarUpdate();
        releasePlayer(); // Must be called before settings vmPlayerContent to null
        voiceMessage = null;
        OtcApplication.getVoiceMessagingMgr().removeDecryptedVoicemail();
    }
    
    /**
     * Setup player
     */
    private void attachPlayer() {
        vmPlayer = OtcApplication.getVmPlayer();
        vmPlayer.addObserver(this);
    }
    
    private void releasePlayer() {
        if(vmPlayer != null){
            vmPlayer.release();
            // VmPlayer.release sets RESET while this view is still an observer, so onStateChanged
            // hides the view before it is unregistered.
            vmPlayer.deleteObserver(this);
            vmPlayer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        OLog.getLogger().verbose(TAG, "<lc> " + "onAttachedToWindow() observe SipMgr");
        
        // Needed after clearContent, which leaves the player null; the state sync below
        // dereferences it.
        if (vmPlayer == null ) {
            attachPlayer(); // Make sure player is attached
        }
        
        onStateChanged(vmPlayer.getState()); // Synchronise with player state
        
        // Add this as observer
        OtcApplication.getSipMgr().addObserver(this);

        // Set/Update controls
        updateSpeakerControls();

        super.onAttachedToWindow();
    }
    
    private void updateSpeakerControls() {
        if(speakerButton != null) {
            // Show/Hide based on ability to switch between loud speaker and headset
            speakerButton.setVisibility(OtcApplication.getSipMgr().isSpeakerSwitchable() ? VISIBLE : GONE);
            // Set based on what device is currently in use
            speakerButton.setChecked(OtcApplication.getSipMgr().isSpeakerActivated());
            // The alternate appearance follows whether a headset is connected.
            speakerButton.setAlternate(OtcApplication.getSipMgr().isHeadsetConnected());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        OLog.getLogger().verbose(TAG, "<lc> " + "onDetachedFromWindow() remove observer and release Media player");
        
        // Only the SipMgr registration ends here; the player observer and playback are ended only
        // by clearContent.
        OtcApplication.getSipMgr().deleteObserver(this);
        
        super.onDetachedFromWindow();
    }

    /**
     * Starts the periodic progress bar update
     * */
    public void startProgressBarUpdate() {
        // Remove old one if any
        mHandler.removeCallbacks(progressUpdater);
        
        // Start it
        mHandler.postDelayed(progressUpdater, PROGRESS_UNIT_MS);
    }

    public void stopProgressBarUpdate() {
        mHandler.removeCallbacks(progressUpdater);
    }
      
    /**
     * A Handler created without a Looper binds to the constructing thread's looper, so the updater
     * runs on the UI thread.
     */
    private final Handler mHandler = new Handler();  

    /**
     * Updates the progress bar seek bar periodically
     * */
    private final Runnable progressUpdater = new Runnable(){
        // Kept between runs, so when reading the position throws, the previous value is shown
        // again.
        int position = 0;
        
        @Override
        public void run() {
            if(vmPlayer != null){
                try{
                    position = vmPlayer.getCurrentPosition();
                }catch(IllegalStateException e){
                    Log.e(TAG, e.toString());
                }
                currentTimeLabel.setText(milliSecondsToString(position));
                // A position of 3450 ms gives progress 17, which maps back to 3400 ms when
                // dragged.
                seekBar.setProgress(position / PROGRESS_UNIT_MS); // divide per PROGRESS_UNIT_MS to take account rounding errors after seek
                // The chain continues until removeCallbacks is called or the player becomes null.
                mHandler.postDelayed(this, PROGRESS_UNIT_MS);
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls from the updater also arrive here with fromUser false and are ignored.
        // A drag to progress 17 seeks to 3400 ms, and VmPlayer.seekTo ignores it unless the player
        // is ready.
        if (fromUser) { // User moved slider
            stopProgressBarUpdate();
            currentTimeLabel.setText(milliSecondsToString(progress * PROGRESS_UNIT_MS));
            if(vmPlayer != null){
                try{
                    vmPlayer.seekTo(progress * PROGRESS_UNIT_MS);
                }catch(IllegalStateException e){
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Polling pauses during a drag so the updater does not move the thumb under the finger.
        stopProgressBarUpdate();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Restarts whatever the player state; the next onStateChanged stops it again if not
        // playing.
        startProgressBarUpdate();
    }
    
    /**
     * The value is truncated to int; seconds are the remainder modulo 60 and minutes take the
     * rest, so 125000 ms gives "02:05" and 6000000 ms gives "100:00".
     */
    public String milliSecondsToString(long milliseconds){
        int msec = (int)milliseconds;
        int seconds = msec / 1000 % 60;
        int minutes = (msec / 1000 - seconds) / 60;
        return String.format("%1$02d:%2$02d", minutes, seconds);

    }

    
    @Override
    public boolean equals(OtcObserver other) {
        // Observers are matched by identity, not by value.
        return this == other;
    }

    @Override
    public void onSipRegisterStateChanged(boolean registered) {
        //do nothing
    }
    
    @Override
    public void onSpeakerActivated(boolean isActivated) {
        if(speakerButton != null) {
            speakerButton.setChecked(isActivated);
        }
    }

    @Override
    public void onSpeakerConfigurationChanged(boolean isConnected,
            boolean isSwitchable) {
        if(speakerButton != null) {
            speakerButton.setVisibility(isSwitchable ? VISIBLE : GONE);
            speakerButton.setAlternate(isConnected);
        }
    }
    
    @Override
    public void onNetworkQualityChange(int qual) {
        //do nothing
    }

    @Override
    public void onStateChanged(VmPlayerState state) {
        // INVISIBLE hides the player in RESET but keeps its layout space.
        this.setVisibility( state == VmPlayerState.RESET ? View.INVISIBLE : View.VISIBLE );
        spinner.setVisibility( (state == VmPlayerState.DOWNLOADING)||(state == VmPlayerState.DECRYPTING) ? View.VISIBLE : View.INVISIBLE);
        updateTimeLabels(state);

        // Loading states disable play; PAUSED, IDLE and READY offer play; only PLAYING shows pause
        // and keeps the position polling.
        switch(state){
        case RESET:
        case DOWNLOADING:
        case DECRYPTING:
            playButton.setImageResource(R.drawable.btn_radio_off_disabled_holo_light_custo_alu);
            playButton.setClickable(false);
            stopProgressBarUpdate();
            break;
        case PAUSED:
        case IDLE:
        case READY:
            playButton.setClickable(true);
            playButton.setImageResource(R.drawable.selector_bt_play);
            stopProgressBarUpdate();
            break;
        case PLAYING:
            playButton.setClickable(true);
            playButton.setImageResource(R.drawable.selector_bt_pause);
            startProgressBarUpdate();
            break;
          default:
        }
    }

    private void updateTimeLabels(VmPlayerState state) {
        // Outside PLAYING and PAUSED, the shown position returns to zero.
        if (state != VmPlayerState.PLAYING && state != VmPlayerState.PAUSED) {
            seekBar.setProgress(0);
            currentTimeLabel.setText(milliSecondsToString(0));
        }
        // In IDLE the file is not fetched yet, so the total comes from the message's own duration
        // text, or "0" with no message. DOWNLOADING, DECRYPTING and RESET show 00:00, and the
        // remaining states read the real duration from the player.
        if ( vmPlayer.isIdle() ) {
            seekBar.setMax(1);
            totalTimeLabel.setText(voiceMessage == null ? "0" : voiceMessage.getDuration());
            stopProgressBarUpdate();
        }
        else if( !vmPlayer.isReady() ){
            seekBar.setMax(1);
            totalTimeLabel.setText(milliSecondsToString(0));
        }
        else {
            int duration = vmPlayer.getDuration();
            // A 150 ms message still gets max 1 rather than 0; 5000 ms gets 25.
            if (duration < PROGRESS_UNIT_MS) {
                // Too short to be cut into units
                seekBar.setMax(1);
            }
            else {
                seekBar.setMax(duration / PROGRESS_UNIT_MS);
            }
            totalTimeLabel.setText(milliSecondsToString(duration));
            // For PLAYING, onStateChanged restarts polling after this method returns, because its
            // switch runs after updateTimeLabels.
            stopProgressBarUpdate();
        }
    }

}
