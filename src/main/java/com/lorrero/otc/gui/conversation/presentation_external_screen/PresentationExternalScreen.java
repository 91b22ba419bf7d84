/*
 * Manages what the activity shows on the first presentation-category display: an optional
 * confidential-mode screen and a screen mirroring one conversation. The activity's onResume looks
 * up that display, shows the confidential screen if enabled, restores a conversation screen hidden
 * by the last release and starts listening for display changes; onPause releases both dialogs and
 * forgets the display. Display added and removed events rerun the same refresh and release paths,
 * and setting openingFileChooser lets one release pass without hiding anything.
 */
package com.lorrero.otc.gui.conversation.presentation_external_screen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Conversation;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class PresentationExternalScreen implements DisplayManager.DisplayListener {

    private final String LOG_TAG = getClass().getSimpleName();

    private Activity                      activity;
    private DisplayManager	              displayManager = null;
    /**
     * Set before a file chooser opens so the pause it causes keeps both screens up; releaseDisplay
     * clears it after one use.
     */
    private boolean                       openingFileChooser = false;
    /**
     * Set when a release hides a visible conversation screen; refreshDisplays clears it only once
     * show actually succeeds.
     */
    private boolean                       showPendingOnResume = false;
    private ConfidentialPresentation      confidentialPresentation = null;
    private ConversationPresentation      conversationPresentation = null;
    /**
     * Kept after hide, so a later refresh can show the same conversation again.
     */
    private Conversation                  conversation = null;
    private Display                       externalDisplay = null;
    private boolean                       confidentialModeEnabled;

    public PresentationExternalScreen(Activity activity) {
        this.activity = activity;
        displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        confidentialModeEnabled = PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance()).getBoolean("pref_confidential_mode", true);
    }

    public void onResume() {
        refreshDisplays();
        displayManager.registerDisplayListener(this, null);
    }

    public void onPause() {
        releaseDisplay();
    	displayManager.unregisterDisplayListener(this);
    }

    public void onActivityResultAfterSettings() {
        // We check if confidential-mode preference has changed
        boolean newState = PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance()).getBoolean("pref_confidential_mode", true);
        // Acts only on a change, so returning from settings with the same value neither recreates
        // nor dismisses the confidential screen.
        if (confidentialModeEnabled != newState) {
        	confidentialModeEnabled = newState;
        	if (confidentialModeEnabled) {
        		showConfidentialPresentation();
        	} else {
        		hideConfidentialPresentation();
        	}
        }
    }

    /**
     * @param conv conversation to present
     * @return true if presentation is displayed
     */
    public boolean show(Conversation conv) {
        boolean isDisplayed = false;

        // The dialog is built lazily and needs a display; with none, nothing is shown and false is
        // returned.
        if ((conversationPresentation == null) && (externalDisplay != null)) {
            conversationPresentation = new ConversationPresentation(activity, externalDisplay);
        }

        // Proceeds for a different conversation or a dialog that is not showing; the same
        // conversation on a showing dialog returns false and changes nothing.
        if ((conversationPresentation != null) && (!conv.equals(conversation) || !conversationPresentation.isShowing())) {
            // we had a previous conversation, we remove observers
            if (conversation != null) {
                OLog.getLogger().verbose(LOG_TAG, "<lc> <leak-test>" + hashCode() + " show() delete observer from old conversation presentation");
                conversation.getPresentation().deleteObserver(conversationPresentation);
                conversation.deleteObserver(conversationPresentation);
            }
            OLog.getLogger().verbose(LOG_TAG, "<lc> <leak-test>" + hashCode() + " show() add observer to new conversation presentation");
            conv.getPresentation().addObserver(conversationPresentation);
            conv.addObserver(conversationPresentation);

            // new conversation, and we show the new presentation
            conversation = conv;
            // On a new dialog this update runs before onCreate, so it only stores the conversation
            // and onCreate applies it.
            conversationPresentation.update(conversation);
            if (!conversationPresentation.isShowing()) {
                conversationPresentation.show();
            }
            isDisplayed = true;
        }

        return isDisplayed;
    }

    /**
     * <br>=> if conversation no more managed, do nothing
     * @param conv conversation whose presentation is hidden
     * @return true if presentation is hidden
     */
    public boolean hide(Conversation conv) {
        boolean isHidden = false;
        // Only the managed conversation with a showing dialog is hidden; any other call returns
        // false.
        if ((conversation != null) && (conversation.equals(conv) && (conversationPresentation != null) && conversationPresentation.isShowing())) {
            conversation.deleteObserver(conversationPresentation);
            if (conversation.getPresentation() != null) {
                conversation.getPresentation().deleteObserver(conversationPresentation);
            }
            conversationPresentation.dismiss();
            conversationPresentation = null;
            isHidden = true;
        }
        return isHidden;
    }

    private boolean showConfidentialPresentation() {
        boolean isDisplayed = false;

        // At most one confidential dialog exists, so repeated refreshes do not stack them.
        if ((confidentialPresentation == null) && (externalDisplay != null)) {
            confidentialPresentation = new ConfidentialPresentation(activity, externalDisplay);

            confidentialPresentation.show();
            isDisplayed = true;
        }
        return isDisplayed;
    }

    private boolean hideConfidentialPresentation() {
        boolean isHidden = false;

        if (confidentialPresentation != null) {
            confidentialPresentation.dismiss();
            confidentialPresentation = null;
            isHidden = true;
        }
        return isHidden;
    }

    /**
     * get external display and adjust presentation according to pending requests
     */
    private void refreshDisplays() {
        Display[] presentationDisplays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        externalDisplay = presentationDisplays.length > 0 ? presentationDisplays[0] : null;
        if (confidentialModeEnabled) {
            showConfidentialPresentation();
        }
        // If show returns false, for example because release nulled the dialog and no display was
        // found, the flag stays set and a later onDisplayAdded retries.
        if (showPendingOnResume && show(conversation)) {
            showPendingOnResume = false;
        }
    }

    /**
     * release external display, hiding presentations unless a file chooser is being opened
     */
    private void releaseDisplay() {
        // Recorded before hide runs, since hide dismisses the dialog and nulls it.
        if (!openingFileChooser && (conversationPresentation != null) && conversationPresentation.isShowing()) {
            showPendingOnResume = true;
        }

        if (!openingFileChooser) {
            hideConfidentialPresentation();
            hide(conversation);
        } else {
            // With a file chooser nothing is hidden and the flag is reset, so only one release is
            // skipped.
            setOpeningFileChooser(false);
        }
        // Cleared either way, so no new dialog can be created until the next refresh finds a
        // display.
        externalDisplay = null;
    }

    public void setOpeningFileChooser(boolean openingFileChooser) {
        this.openingFileChooser = openingFileChooser;
    }

    public void setConfidentialModeEnabled(boolean confidentialModeEnabled) {
        // Only the cached flag changes; no screen is shown or hidden here.
        this.confidentialModeEnabled = confidentialModeEnabled;
    }

	@Override
	public void onDisplayAdded(int displayId) {
		refreshDisplays();
	}

	@Override
	public void onDisplayRemoved(int displayId) {
		// Any removed display triggers a release, whatever its id; a showing conversation screen
		// is then marked for restore on the next refresh.
		releaseDisplay();
	}

	@Override
	public void onDisplayChanged(int displayId) {
		// Do nothing
	}

}
