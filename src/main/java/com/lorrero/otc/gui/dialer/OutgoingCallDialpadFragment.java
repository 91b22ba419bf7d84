/*
 * Shows a dialpad where a tap on the call button places a normal call to the entered text. A long
 * press on the same button opens CallFromFragment so the call to that text can be placed as a 3PCC
 * call from a chosen device.
 */
package com.lorrero.otc.gui.dialer;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.utils.StringsUtil;

public class OutgoingCallDialpadFragment extends DialogFragment {
	private static final String TAG = "OutgoingCallDialpadFragment";
	
	private Dialpad dialpad;
	private ImageButton audioCallButton;
	private ImageButton backspaceButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		OLog.getLogger().verbose(TAG, "<lc> onCreateView()");
		
		View rootView = inflater.inflate(R.layout.outgoing_call_dialpad_fragment, container,
				false);
		
        dialpad = (Dialpad)rootView.findViewById(R.id.dialpad);
        dialpad.allowDigitEdition();
		
        backspaceButton = (ImageButton)rootView.findViewById(R.id.backspaceButton);
        backspaceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialpad.clearLastDigit();
			}
        });
		
		audioCallButton = (ImageButton) rootView.findViewById(R.id.audioCallButton);
		audioCallButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                OLog.getLogger().info(TAG, "<From GUI> make call number: " + dialpad.getDataEntry());
				// The text is passed as is; the blank check applies only to the long-press path.
				OtcApplication.getCommunicationMgr().makeCall(dialpad.getDataEntry());
			}
		});
		
		// long press the 'Make Call' button will open the "3PCC call from" menu
		//     => set the handler  
		audioCallButton.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				String calleeName = dialpad.getDataEntry();
				OLog.getLogger().info(TAG, "<From GUI> long click 'make call'=> 3PCC call number = '" + calleeName + "'");
				
				// Blank or space-only input opens nothing, but the long press is still consumed.
				if (!StringsUtil.isNullOrEmptyOrSpaces(calleeName)) {

					CallFromFragment callFromFragment = new CallFromFragment();
					callFromFragment.setCallee(calleeName);
					// Keeps the same CallFromFragment instance, with its callee and parent, when
					// the activity is recreated.
					callFromFragment.setRetainInstance(true);
					// Lets CallFromFragment's main call button close this dialpad as well.
					callFromFragment.setParentDialog(OutgoingCallDialpadFragment.this);
					// set the style: 	DialogFragment.STYLE_NO_TITLE: remove the dialog title
					callFromFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

			    	
					callFromFragment.show(getActivity().getFragmentManager(),
					        CallFromFragment.class.toString());
				}

				// Returning true keeps the long press from also placing a normal call through the
				// click handler.
				return true;
			}
		});
		
		return rootView;
	}
}
