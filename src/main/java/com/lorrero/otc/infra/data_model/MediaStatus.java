/*
 * Holds which media are active in a communication, as five flags for IM, audio, video,
 * presentation and app or desktop sharing. An instance can be copied flag by flag, compared with
 * equals and hashed consistently with it. isAnyMediaUsed reports whether any of the first four
 * flags is on.
 */
package com.lorrero.otc.infra.data_model;

public class MediaStatus {
    boolean im = false;
    boolean audio = false;
    boolean video = false;
    boolean presentation = false;
    // Sharing applications/desktop bit
    boolean appSharing = false;
    
    
    public MediaStatus() {
        super();
    }

    /**
     * The copy constructor reads each flag through its getter; a null argument throws
     * NullPointerException.
     */
    public MediaStatus(MediaStatus mediaStatus) {
        this.im = mediaStatus.isIm();
        this.audio = mediaStatus.isAudio();
        this.video = mediaStatus.isVideo();
        this.presentation = mediaStatus.isPresentation();
        this.appSharing = mediaStatus.isAppSharing();
    }

    @Override
    public String toString() {
        return "MediaStatus [im=" + im + ", audio=" + audio + ", video=" + video + ", presentation=" + presentation + ", sharing app/des ="
                + appSharing + "]";
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Because of the getClass test, a subclass instance never equals a plain MediaStatus, even
        // with matching flags.
        if (getClass() != obj.getClass()) {
            return false;
        }

        MediaStatus other = (MediaStatus) obj;

        if (audio != other.audio) {
            return false;
        }

        if (im != other.im) {
            return false;
        }

        if (presentation != other.presentation) {
            return false;
        }

        if (video != other.video) {
            return false;
        }

        if (appSharing != other.appSharing) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five flags that equals compares, each as 0 or 1, with the multiplier
        // 31. Example: with im and video true and the rest false, the steps give 1, 31, 962,
        // 29822, 924482.
        int result = im ? 1 : 0;
        result = 31 * result + (audio ? 1 : 0);
        result = 31 * result + (video ? 1 : 0);
        result = 31 * result + (presentation ? 1 : 0);
        result = 31 * result + (appSharing ? 1 : 0);
        return result;
    }

    public boolean isIm() {
        return im;
    }

    public void setIm(boolean im) {
        this.im = im;
    }

    public boolean isAudio() {
        return audio;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isPresentation() {
        return presentation;
    }

    public void setPresentation(boolean presentation) {
        this.presentation = presentation;
    }

    public boolean isAppSharing() {
        return appSharing;
    }

    public void setAppSharing(boolean appSharing) {
        this.appSharing = appSharing;
    }

    public boolean isValid() {
        return true;
    }
    
    public boolean isAnyMediaUsed() {
        // appSharing is not part of this test, so an object with only appSharing set returns
        // false.
        return (video || audio || im || presentation);
    }
}
