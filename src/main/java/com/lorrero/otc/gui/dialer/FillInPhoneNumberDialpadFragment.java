package com.lorrero.otc.gui.dialer;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;

/**
 * Dialpad dialog that hands the entered number to its host activity and then closes.
 */
public class FillInPhoneNumberDialpadFragment extends DialogFragment {
	private static final String TAG = "FillInPhoneNumberDialpadFragment";
	
	private FillInPhoneNumberDialpadFragmentListener listener;
	
	private Dialpad dialpad;
	private ImageButton backspaceButton;
	private ImageButton okButton;
	private String digits = "";
	
	/**
	 * Sets the digits which should be initially displayed in the dialpad.
	 * @param                   digits the initial phone number digits.
	 * @see                     #onCreateView(LayoutInflater, ViewGroup, Bundle).
	 */
	public void setDigits(String digits) {
		// A null value is replaced by an empty String for Dialpad.setDigits.
		this.digits = (digits == null) ? "" : digits;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		OLog.getLogger().verbose(TAG, "<lc> onCreateView()");
		
		View rootView = inflater.inflate(R.layout.fill_in_phone_number_dialpad_fragment, container,
				false);
		
        dialpad = (Dialpad)rootView.findViewById(R.id.dialpad);
        // Only the value set before the view is created is shown; calling setDigits afterwards
        // does not update the dialpad.
        dialpad.setDigits(digits);
        dialpad.allowDigitEdition();
		
        backspaceButton = (ImageButton)rootView.findViewById(R.id.backspaceButton);
        backspaceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialpad.clearLastDigit();
			}
        });
		
        okButton = (ImageButton)rootView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                OLog.getLogger().info(TAG, "<From GUI> dialed number: " + dialpad.getDataEntry());
                
				// listener comes from onAttach, so the host activity must implement the listener
				// interface.
				listener.onPhoneNumberSelected(dialpad.getDataEntry());
				dismiss();
			}
        });
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time with a message naming the activity, rather than later on the OK
		// click.
		try {
			listener = (FillInPhoneNumberDialpadFragmentListener) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FillInPhoneNumberDialpadFragmentListener");
		}
	}

	/**
	 * Listener to allow the invoking activity to receive the filled
	 * in phone number.
	 * To be implemented by the invoking activity.
	 */
	public interface FillInPhoneNumberDialpadFragmentListener {
		public void onPhoneNumberSelected(String phoneNumber);
	}
}
