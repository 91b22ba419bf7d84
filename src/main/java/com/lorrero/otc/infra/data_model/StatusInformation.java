/*
 * Holds eleven independent boolean status flags with plain getters and setters, and a toString
 * that prints them all. No field has an initializer, so every flag starts false. No setter touches
 * any other flag, so combinations such as muted audio without active audio are not prevented here.
 */
package com.lorrero.otc.infra.data_model;

public class StatusInformation 
{
	/**
	 * Leadership flag. The getter and setter names mix the "is", "has" and "isHas" prefixes, so
	 * callers must use each accessor name exactly as declared.
	 */
	private boolean leader;
	private boolean activeIM;
	private boolean activeAudio;
	private boolean activeSharingApp;
	private boolean activeSharingAppView;
	private boolean audioMuted;
	private boolean sipMuted;
	private boolean videoMuted;
	private boolean speaker;
	private boolean answeredAudio;
	private boolean droppedAudioOnError;

	public boolean isLeader() {
		return leader;
	}

	public void setLeader(boolean isLeader) {
		this.leader = isLeader;
	}

	public boolean hasActiveIM() {
		return activeIM;
	}

	public void setHasActiveIM(boolean hasActiveIM) {
		this.activeIM = hasActiveIM;
	}

	public boolean hasActiveAudio() {
		return activeAudio;
	}

	public void setHasActiveAudio(boolean hasActiveAudio) {
		this.activeAudio = hasActiveAudio;
	}

	public boolean hasActiveSharingApp() {
		return activeSharingApp;
	}

	public void setHasActiveSharingApp(boolean hasActiveSharingApp) {
		this.activeSharingApp = hasActiveSharingApp;
	}
	
	/**
	 * Uses the isHas prefix, unlike hasActiveSharingApp, even though both read independent fields.
	 */
	public boolean isHasActiveSharingAppView() {
		return activeSharingAppView;
	}

	public void setHasActiveSharingAppView(boolean hasActiveSharingAppView) {
		this.activeSharingAppView = hasActiveSharingAppView;
	}


	public boolean isAudioMuted() {
		return audioMuted;
	}

	public void setAudioMuted(boolean isAudioMuted) {
		this.audioMuted = isAudioMuted;
	}

	/**
	 * The SIP mute state is tracked separately from audioMuted; setting one leaves the other
	 * unchanged.
	 */
	public boolean isSIPMuted() {
		return sipMuted;
	}

	public void setSIPMuted(boolean isSIPMuted) {
		this.sipMuted = isSIPMuted;
	}
	
	public boolean isVideoMuted() {
		return videoMuted;
	}

	public void setVideoMuted(boolean muted) {
		this.videoMuted = muted;
	}

	public boolean isSpeaker() {
		return speaker;
	}

	public void setSpeaker(boolean speaker) {
		this.speaker = speaker;
	}

	public boolean isHasAnsweredAudio() {
		return answeredAudio;
	}

	public void setHasAnsweredAudio(boolean answeredAudio) {
		this.answeredAudio = answeredAudio;
	}

	public boolean isHasDroppedAudioOnError() {
		return droppedAudioOnError;
	}

	public void setHasDroppedAudioOnError(boolean droppedAudioOnError) {
		this.droppedAudioOnError = droppedAudioOnError;
	}

	/**
	 * The labels printed here use the is/has accessor style rather than the field names. For
	 * example, the sipMuted field appears as "isSIPMuted=".
	 */
	@Override
	public String toString() {
		return "StatusInformation [isLeader=" + leader +  ", hasActiveIM=" + activeIM + ", hasActiveAudio="
				+ activeAudio + ", hasActiveSharingApp=" + activeSharingApp + ", hasActiveSharingAppView=" + activeSharingAppView 
				+  ", isAudioMuted=" + audioMuted + ", isSIPMuted=" + sipMuted + ", isVideoMuted=" + videoMuted 
				+ ", isSpeaker=" + speaker + ", hasAnsweredAudio=" + answeredAudio + ", hasDroppedAudioOnError="
				+ droppedAudioOnError + "]";
	}
	
	
}
