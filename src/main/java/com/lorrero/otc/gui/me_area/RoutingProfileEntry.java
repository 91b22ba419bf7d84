/*
 * Shows one routing profile as a list row. update() binds a profile, shows the display name the
 * routing manager gives it, and checks the button when the manager reports that id as current.
 * Pressing the button asks the manager to activate the bound profile by name, so update() must run
 * before any click.
 */
package com.lorrero.otc.gui.me_area;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.MsRelativeLayout;
import com.lorrero.otc.gui.utils.CheckableImageView;
import com.lorrero.otc.infra.data_model.RoutingProfile;

public class RoutingProfileEntry extends MsRelativeLayout { 

	private final static String TAG = "RoutingProfileEntry";

	private Typeface typeface;

	private final CheckableImageView selectButton;
	private final TextView profileNameView;

	private RoutingProfile profile;


	public RoutingProfileEntry(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setBackgroundResource(R.drawable.selector_ms_cell_right_background);
		LayoutInflater.from(context).inflate(R.layout.routing_profile_entry, this, true);	
		// isInEditMode is true in the layout-editor preview; the font asset is loaded only outside
		// it, so typeface stays null there.
		if (!isInEditMode()) {
			typeface = Typeface.createFromAsset(context.getAssets(), getContext().getString(R.string.roboto_bold));
		}		

		selectButton = (CheckableImageView) findViewById(R.id.select_profile_button);
		profileNameView = (TextView) findViewById(R.id.profile_name);
		profileNameView.setTypeface(typeface);	
		selectButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				//user pressed button to change profile
				OLog.getLogger().info(TAG, "<From GUI> activate profile :" + profile.getName());
				// Activation goes by profile name, while the checked state in update() is decided
				// by profile id.
				OtcApplication.getRoutingMgr().setActiveProfile(profile.getName());			
			}
		});
	}	


	public void update(RoutingProfile theProfile) {
		profile = theProfile;
		profileNameView.setText(OtcApplication.getRoutingMgr().getName(profile.getName()));
		selectButton.setChecked(OtcApplication.getRoutingMgr().isCurrentProfile(profile.getId()));
	}
}
