package com.lorrero.otc.utils;

import android.view.View;
import android.widget.RadioButton;

/**
 * Makes radio buttons that are not in the same RadioGroup exclusive: clicking one unchecks the
 * others.
 */
public class GRadioGroup {

	private final RadioButton[] radioButtons;

	public GRadioGroup(RadioButton[] radioButtons) {
		this.radioButtons = radioButtons;
		for (RadioButton radioButton : radioButtons) {
			radioButton.setOnClickListener(onClick);
		}
	}

	private final View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			for (RadioButton radioButton : radioButtons) {
				radioButton.setChecked(radioButton == view);
			}
		}
	};
}
