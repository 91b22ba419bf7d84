/*
 * Shows a dialpad whose key presses, including the long-press "+", are each sent right away as
 * DTMF on the call given by setCallIds. The digits still pile up in the field until resetDigits
 * clears them. The shown flag is set by callers through setShowed and cleared in onDetach.
 */
package com.lorrero.otc.gui.dialer;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallIdentifiers;

public class DtmfDialpadFragment extends DialogFragment implements Dialpad.IDigitClickedListener {
	private static final String TAG = "DialogFragment";
	private Dialpad dialpad;
	CallIdentifiers callIdentifiers;
	boolean shown = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		OLog.getLogger().verbose(TAG, "<lc> onCreateView()");

		View rootView = inflater.inflate(R.layout.dtmf_dialpad_fragment,
				container, false);

        dialpad = (Dialpad)rootView.findViewById(R.id.dialpad);
        dialpad.setOnDigitClickedListener(this);
		
		return rootView;
	}

    @Override
    public void onDigitClicked(String digit) {
        // callIdentifiers is passed as is, so setCallIds must come before the first key press.
        OtcApplication.getCommunicationMgr().sendDtmf(callIdentifiers, digit);
    }

	@Override
	public void onDetach() {
		// The flag is cleared here so isShowed reports false once the fragment leaves its
		// activity.
		shown = false;		
		
		OLog.getLogger().verbose(TAG, "<lc> onDetach()");
		
		super.onDetach();
	}

	public void setCallIds(CallIdentifiers callIdentifiers) {
		this.callIdentifiers = callIdentifiers;		
	}

	public void resetDigits() {
		if (dialpad != null) {
			dialpad.clearAllDigits();
		}
	}

	public CallIdentifiers getConversationIds() {
		return callIdentifiers;
	}

	public boolean isShowed() {
		return shown;
	}

	public void setShowed(boolean shown) {
		this.shown = shown;

	}
}
