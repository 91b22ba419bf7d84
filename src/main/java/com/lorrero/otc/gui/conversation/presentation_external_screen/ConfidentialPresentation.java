/*
 * Shows a single fixed layout on the secondary display it is given, using Android's Presentation
 * dialog; it keeps no state and only inflates that layout when the dialog is first created.
 */
package com.lorrero.otc.gui.conversation.presentation_external_screen;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;

import com.lorrero.otc.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ConfidentialPresentation extends Presentation {

	public ConfidentialPresentation(Context outerContext, Display display) {
		super(outerContext, display);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confidential_mode_presentation_external_screen);
	}
}
