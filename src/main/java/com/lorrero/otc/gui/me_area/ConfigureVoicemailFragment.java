/*
 * Screen with a header and one button that places a call to voicemail through the communication
 * manager. hide makes the inflated view invisible, and does nothing before onCreateView has run.
 */
package com.lorrero.otc.gui.me_area;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.wall.ListHeaderElement;

public class ConfigureVoicemailFragment extends Fragment {

	private static final String TAG = "ConfigureVoicemailFragment";
	private View rootView;
    ListHeaderElement headerElement;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.configure_voicemail_fragment, container, false);
		Button goVoicemailButton = (Button)rootView.findViewById(R.id.btn_call_voicemail);

        headerElement =(ListHeaderElement)rootView.findViewById(R.id.configure_voicemail_header);
        // If the layout has no header with this id, the update is skipped.
        if(headerElement != null) {
            headerElement.update(String.format(getResources().getString(R.string.configure_voicemail)));
        }

        goVoicemailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OLog.getLogger().info(TAG, "<From GUI> Configure VoiceMail (TUI)");
                OtcApplication.getCommunicationMgr().callVoiceMail();
			}
		});

		return rootView;
	}

    public void hide(){
        if (rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }
}
