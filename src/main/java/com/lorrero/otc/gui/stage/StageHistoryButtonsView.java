/*
 * A row of call, IM, share and email buttons that act on the wall item last passed to update. The
 * constructor inflates the layout into this view and wires every listener; listeners read the
 * wallItem field at click time, so clicks before the first update do nothing. update stores the
 * item and enables each button from the item's own capability checks, and the audio button also
 * needs no active audio call. The context must be an Activity, since the constructor casts it.
 */
package com.lorrero.otc.gui.stage;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.conversation.im.ImSessionLauncher;
import com.lorrero.otc.gui.dialer.CallFromFragment;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.List;

public class StageHistoryButtonsView extends LinearLayout {

	final private String LOG_TAG = getClass().getSimpleName();

	ImageView audioButton;
	ImageView messagingButton;
	ImageView mailButton;
	private final View shareButton;
	View rootView;
	Activity activity;
	WallItem wallItem;

	public StageHistoryButtonsView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		OLog.getLogger().verbose(LOG_TAG, "<lc> StageHistoryButtonsView()");
		rootView = inflater.inflate(R.layout.stage_history_buttons_view, this);

		audioButton = (ImageView) rootView.findViewById(R.id.imageAudio);
		audioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG,
						"<From GUI> Make call");
				if (wallItem != null && wallItem.getContacts() != null) {
					OtcApplication.getCommunicationMgr().makeCall(wallItem);
				}
			}
		});
		audioButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				OLog.getLogger().info(
						LOG_TAG,
						"<From GUI> long click 'Make call'=> 3PCC call");
				
				// Opens a dialog that lets the user place this call from another device; returning
				// true consumes the long press so the plain click does not also fire.
				if (wallItem != null && wallItem.getContacts() != null) {
					CallFromFragment callFromFragment = new CallFromFragment();
					callFromFragment.setCallee(wallItem);
					callFromFragment.setRetainInstance(true);
					callFromFragment.setStyle(DialogFragment.STYLE_NO_TITLE,
						android.R.style.Theme_Holo_Light_Dialog);
					callFromFragment.show(((Activity) context).getFragmentManager(),
						CallFromFragment.class.toString());
				}

				return true;
			}
		});
		

		messagingButton = (ImageView) rootView
				.findViewById(R.id.imageMessaging);
		messagingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG,
						"<From GUI> Start IM session");
				if (wallItem != null && wallItem.getContacts() != null) {
					new ImSessionLauncher((Activity)context,wallItem.getContacts());
				}
			}
		});
		
		shareButton = rootView.findViewById(R.id.imageShare);
		shareButton.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG,
						"<From GUI> Start sharing and pick document");
				// Opens an IM session with the item's contacts, then asks the on-screen activity
				// to open the camera and file chooser.
				if (wallItem != null && wallItem.getContacts() != null) {
					new ImSessionLauncher((Activity)context,wallItem.getContacts());
					OtcApplication.getOnScreenDisplayStateContext().getActivity().openCameraAndFileChooser();
				}
			}

		});

		mailButton = (ImageView) rootView.findViewById(R.id.imageMail);
		mailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG,
						"<From GUI> Send email from stage");
				if (wallItem != null) {
					List<Contact> contacts = wallItem.getContacts();
					// An empty contact list sends nothing; otherwise each contact gives one
					// recipient, in list order, so 2 contacts give a 2-entry array.
					if (contacts != null && contacts.size() > 0) {
						String[] to = new String[contacts.size()];
						for( int i=0; i<contacts.size(); i++) {
							to[i] = contacts.get(i).getOtEmail();
						}
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_EMAIL, to);
						// If no installed app handles ACTION_SEND the exception is only logged, so
						// the click does nothing visible.
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							OLog.getLogger().info(LOG_TAG, "No activity to send email");
						}
					}
				}
			}
		});
	}

	/**
	 * Requires a non-null item, since its capability methods are called directly; the stage calls
	 * this only for valid items.
	 */
	public void update(WallItem wallItem) {
		this.wallItem = wallItem;
		OLog.getLogger().verbose(LOG_TAG, "<lc> update()" + wallItem);
		audioButton.setEnabled(!OtcApplication.getCommunicationMgr()
				.isThereAlreadyActiveAudioCall() && this.wallItem.isSingleCallableParticipants());
		messagingButton.setEnabled(this.wallItem.isJoinableByIM());
		shareButton.setEnabled(this.wallItem.isJoinableByIM());
		mailButton.setEnabled(this.wallItem.isJoinableByEmail());
	}
}
