/*
 * Records which conference actions the local participant may perform, as sixteen boolean flags.
 * They cover presentations, document upload, adding participants, escalation, video, drop, hold,
 * device switching, muting and retrieval. Every flag starts false, so a new object grants nothing
 * until setters enable actions. Callers set flags one by one, compare two instances with equals,
 * which checks every flag, and print all of them with toString for logging.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.common.tool.log.OLog;

public class LocalParticipantCapabilities {

    /**
     * Start, stop, delete and navigate are separate flags, so holding one presentation right does
     * not imply the others.
     */
    private boolean ableToStartPresentation = false;

    private boolean ableToStopPresentation = false;

    private boolean ableToDeletePresentation = false;

    private boolean ableToUploadDocument = false;

    private boolean ableToNavigateInPresentation = false;

    /**
     * Adding a participant is split by medium, with IM and audio granted separately, and the two
     * escalation flags below are split the same way.
     */
    private boolean ableToAddIMParticipant = false;

    private boolean ableToAddAudioParticipant = false;

    private boolean ableToMakeAudioEscalation = false;

    private boolean ableToMakeIMEscalation = false;

    private boolean ableToAddVideo = false;

    /**
     * Drop, hold and retrieve are independent flags; nothing in this class ties retrieve to hold.
     */
    private boolean ableToDrop = false;

    private boolean ableToHold = false;

    private boolean ableToSwitchDevice = false;

    /**
     * Mute and unmute are granted separately, so a participant may be able to do one without the
     * other.
     */
    private boolean ableToMuteParticipant = false;

    private boolean ableToUnMuteParticipant = false;

    private boolean ableToRetrieve = false;

    @Override
    public String toString() {
        // Prints every flag in field order under a label that differs from the class name, so
        // search logs for the label as written.
        return "CommunicationCapabilities [ableToStartPresentation=" + ableToStartPresentation + ", ableToStopPresentation="
                + ableToStopPresentation + ", ableToDeletePresentation=" + ableToDeletePresentation + ", ableToUploadDocument=" + ableToUploadDocument
                + ", ableToNavigateInPresentation=" + ableToNavigateInPresentation + ", ableToAddIMParticipant=" + ableToAddIMParticipant
                + ", ableToAddAudioParticipant=" + ableToAddAudioParticipant + ", ableToMakeAudioEscalation=" + ableToMakeAudioEscalation
                + ", ableToMakeIMEscalation=" + ableToMakeIMEscalation + ", ableToAddVideo=" + ableToAddVideo + ", ableToDrop=" + ableToDrop
                + ", ableToHold=" + ableToHold + ", ableToSwitchDevice=" + ableToSwitchDevice + ", ableToMuteParticipant=" + ableToMuteParticipant
                + ", ableToUnMuteParticipant=" + ableToUnMuteParticipant + ", ableToRetrieve=" + ableToRetrieve + "]";
    }

    @Override
    public boolean equals(Object obj) {

        // The identity shortcut comes first, then the null and type checks, so no field is read
        // from an invalid argument.
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // An instanceof test lets a subclass instance compare equal when all sixteen flags match,
        // unlike a getClass test.
        if (!(obj instanceof LocalParticipantCapabilities)) {
            return false;
        }

        LocalParticipantCapabilities other = (LocalParticipantCapabilities) obj;

        // Flags are compared one by one in field order, and the first mismatch returns false. For
        // example, two objects that differ only in ableToRetrieve pass fifteen checks and fail the
        // last one.
        if (this.ableToStartPresentation != other.ableToStartPresentation) {
            return false;
        }

        if (this.ableToStopPresentation != other.ableToStopPresentation) {
            return false;
        }

        if (this.ableToDeletePresentation != other.ableToDeletePresentation) {
            return false;
        }

        if (this.ableToUploadDocument != other.ableToUploadDocument) {
            return false;
        }

        if (this.ableToNavigateInPresentation != other.ableToNavigateInPresentation) {
            return false;
        }

        if (this.ableToAddIMParticipant != other.ableToAddIMParticipant) {
            return false;
        }

        if (this.ableToAddAudioParticipant != other.ableToAddAudioParticipant) {
            return false;
        }

        if (this.ableToMakeAudioEscalation != other.ableToMakeAudioEscalation) {
            return false;
        }

        if (this.ableToMakeIMEscalation != other.ableToMakeIMEscalation) {
            return false;
        }

        if (this.ableToAddVideo != other.ableToAddVideo) {
            return false;
        }

        if (this.ableToDrop != other.ableToDrop) {
            return false;
        }

        if (this.ableToHold != other.ableToHold) {
            return false;
        }

        if (this.ableToSwitchDevice != other.ableToSwitchDevice) {
            return false;
        }

        if (this.ableToMuteParticipant != other.ableToMuteParticipant) {
            return false;
        }

        if (this.ableToUnMuteParticipant != other.ableToUnMuteParticipant) {
            return false;
        }

        if (this.ableToRetrieve != other.ableToRetrieve) {
            return false;
        }

        // Reached only when all sixteen flags match.
        return true;
    }

    public boolean isAbleToStartPresentation() {
        return ableToStartPresentation;
    }

    public void setAbleToStartPresentation(boolean ableToStartPresentation) {
        this.ableToStartPresentation = ableToStartPresentation;
    }

    public boolean isAbleToStopPresentation() {
        return ableToStopPresentation;
    }

    public void setAbleToStopPresentation(boolean ableToStopPresentation) {
        this.ableToStopPresentation = ableToStopPresentation;
    }

    public boolean isAbleToDeletePresentation() {
        return ableToDeletePresentation;
    }

    public void setAbleToDeletePresentation(boolean ableToDeletePresentation) {
        this.ableToDeletePresentation = ableToDeletePresentation;
    }

    public boolean isAbleToUploadDocument() {
        return ableToUploadDocument;
    }

    public void setAbleToUploadDocument(boolean ableToUploadDocument) {
        this.ableToUploadDocument = ableToUploadDocument;
    }

    public boolean isAbleToNavigateInPresentation() {
        return ableToNavigateInPresentation;
    }

    public void setAbleToNavigateInPresentation(boolean ableToNavigateInPresentation) {
        this.ableToNavigateInPresentation = ableToNavigateInPresentation;
    }

    public boolean isAbleToAddIMParticipant() {
        return ableToAddIMParticipant;
    }

    public void setAbleToAddIMParticipant(boolean ableToAddIMParticipant) {
        this.ableToAddIMParticipant = ableToAddIMParticipant;
    }

    public boolean isAbleToAddAudioParticipant() {
        return ableToAddAudioParticipant;
    }

    public void setAbleToAddAudioParticipant(boolean ableToAddAudioParticipant) {
        this.ableToAddAudioParticipant = ableToAddAudioParticipant;
    }

    public boolean isAbleToMakeAudioEscalation() {
        return ableToMakeAudioEscalation;
    }

    public void setAbleToMakeAudioEscalation(boolean ableToMakeAudioEscalation) {
        // This is the only setter that logs. It tags the message with the class name and the new
        // value, so changes to audio escalation can be traced in the debug log.
        OLog.getLogger().debug("LocalParticipantCapabilities", "setAbleToMakeAudioEscalation(" + ableToMakeAudioEscalation + ")");
        this.ableToMakeAudioEscalation = ableToMakeAudioEscalation;
    }

    public boolean isAbleToMakeIMEscalation() {
        return ableToMakeIMEscalation;
    }

    public void setAbleToMakeIMEscalation(boolean ableToMakeIMEscalation) {
        this.ableToMakeIMEscalation = ableToMakeIMEscalation;
    }

    public boolean isAbleToAddVideo() {
        return ableToAddVideo;
    }

    public void setAbleToAddVideo(boolean ableToAddVideo) {
        this.ableToAddVideo = ableToAddVideo;
    }

    public boolean isAbleToDrop() {
        return ableToDrop;
    }

    public void setAbleToDrop(boolean ableToDrop) {
        this.ableToDrop = ableToDrop;
    }

    public boolean isAbleToHold() {
        return ableToHold;
    }

    public void setAbleToHold(boolean ableToHold) {
        this.ableToHold = ableToHold;
    }

    public boolean isAbleToSwitchDevice() {
        return ableToSwitchDevice;
    }

    public void setAbleToSwitchDevice(boolean ableToSwitchDevice) {
        this.ableToSwitchDevice = ableToSwitchDevice;
    }

    public boolean isAbleToMuteParticipant() {
        return ableToMuteParticipant;
    }

    public void setAbleToMuteParticipant(boolean ableToMuteParticipant) {
        this.ableToMuteParticipant = ableToMuteParticipant;
    }

    public boolean isAbleToUnMuteParticipant() {
        return ableToUnMuteParticipant;
    }

    public void setAbleToUnMuteParticipant(boolean ableToUnMuteParticipant) {
        this.ableToUnMuteParticipant = ableToUnMuteParticipant;
    }

    public boolean isAbleToRetrieve() {
        return ableToRetrieve;
    }

    public void setAbleToRetrieve(boolean ableToRetrieve) {
        this.ableToRetrieve = ableToRetrieve;
    }
}
