package com.lorrero.otc.gui.conversation.presentation_external_screen;

import android.app.Activity;
import android.view.MotionEvent;

import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.infra.data_model.Conversation;

/**
 * Turns a quick vertical swipe into showing (finger moving up) or hiding (finger moving down) the
 * conversation on the external screen.
 */
public class TriggerPresentationExternalScreen {

    private MainActivity 	mainActivity = null;

    private final long 		sweepTimeoutMs  = 600;		// Sweeping must be done in this time
    private final long 		sweepDistance = 400;   	// Sweeping distance in pixel to notify the action
    private float 			touchDownY = 0;				// Y coordinate of the touch down event
    private float 			lastY = 0;					// Last Y coordinate of touch position
    private Conversation 	conversation;

    private SweepingState 				sweepState = null;				// State of action sequence, null = not initiate
    private  SweepingState 				currentDirection  = null ;
    private long 						touchDownTime = 0;  				// Touch down time in ms
    
    enum SweepingState {
    	INITIAL,
    	STOP,
    	ACTIVATING,
    	DISACTIVATING;
    }
    
    public TriggerPresentationExternalScreen(Activity activity) {
		try {
			// Any other activity throws ClassCastException here; mainActivity then stays null and
			// every swipe is ignored.
			mainActivity = (MainActivity) activity;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

    /**
     * Touch event : 1st entry, called when finger touch the sensible view area
     * @param event
     */
    public void onTouchActionDown(MotionEvent event, Conversation conversation) {
        // Start a sweep only if the external screen presentation is available
        if ((mainActivity == null) || (mainActivity.getPresentationExternalScreen() == null)) {
            // STOP makes onTouchActionMove ignore the rest of this gesture.
            sweepState = SweepingState.STOP;
        } else {
            touchDownY = event.getY();
            lastY = touchDownY;
            sweepState = SweepingState.INITIAL;
            touchDownTime = System.currentTimeMillis();
            this.conversation = conversation; 
        }
    }

    /**
     * During swiping, call repeatedly
     * @param event
     */
    public void onTouchActionMove(MotionEvent event) {
        if (sweepState == SweepingState.STOP) {
        	// Do nothing
        } else {
        	// Direction comes from the last kept position: a smaller Y means the finger moved up,
        	// which is ACTIVATING.
        	currentDirection = ((event.getY() - lastY < 0) ? SweepingState.ACTIVATING : SweepingState.DISACTIVATING);

        	// Manage the 1st action
        	if (sweepState == SweepingState.INITIAL) {
        		// The first move fixes the direction for the whole swipe.
        		sweepState = currentDirection;
        	}
        	
        	// Example: moving more than 400 px from touch down in one direction within 600 ms
        	// triggers the action; a reversal or a slower swipe cancels it.
        	if ((sweepState == currentDirection)  && ((System.currentTimeMillis() - touchDownTime) < sweepTimeoutMs)) {
        		if (Math.abs(event.getY() - touchDownY) > sweepDistance) {
        			// Manage the end of the action
                    if (sweepState == SweepingState.ACTIVATING) {
                        mainActivity.getPresentationExternalScreen().show(conversation);
                    } else if (sweepState == SweepingState.DISACTIVATING) {
                        mainActivity.getPresentationExternalScreen().hide(conversation);
                    }
                    // Back to STOP so that each gesture triggers at most one action.
                    sweepState = SweepingState.STOP;
        		} else {
        			// Keep the last touch position
        			lastY = event.getY();
        		}
        	} else {
        		// direction changed or timeout before end => cancel the process
        		sweepState = SweepingState.STOP;
        	}
        }
    }

}
