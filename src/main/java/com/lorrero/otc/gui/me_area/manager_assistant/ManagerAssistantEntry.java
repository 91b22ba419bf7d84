/*
 * A list row that shows one contact: name, mood message, presence and photo through the avatar,
 * favourite and local icons, and the call-delegation state as a check box plus a mode label.
 * update binds the row to a contact and subscribes to it, and the ContactObserver callbacks then
 * redraw only the parts that changed. Subscription follows the window: attaching re-subscribes to
 * the bound contact and detaching unsubscribes, so a detached row stops receiving updates.
 */
package com.lorrero.otc.gui.me_area.manager_assistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.SmallAvatar;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.manager.ManagerAssistantMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.MultiMap;

public class ManagerAssistantEntry extends RelativeLayout implements
		Contact.ContactObserver {

	private final String TAG = getClass().getSimpleName();

	private Contact contact;
	private boolean attached = false;
	private Typeface typeface;

	private final SmallAvatar avatar;
	private final TextView nameView;
	private final TextView moodView;
	private final ImageView favouriteIcon;
	private final ImageView localIcon;

	private final CheckBox delegationCheckBox;
	private final TextView delegationModeView;

	public ManagerAssistantEntry(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.manager_assistant_entry,
				this, true);

		// Layout preview tools run without the app's assets, so the font is loaded only at run
		// time; in edit mode typeface stays null.
		if (!isInEditMode()) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					getContext().getString(R.string.roboto_bold));
		}

		this.avatar = (SmallAvatar) findViewById(R.id.contact_entry_avatar);
		this.nameView = (TextView) findViewById(R.id.contact_entry_name);
		this.moodView = (TextView) findViewById(R.id.contact_entry_mood_message);
		this.favouriteIcon = (ImageView) findViewById(R.id.contact_entry_favourite_icon);
		this.localIcon = (ImageView) findViewById(R.id.contact_entry_local_icon);

		this.delegationCheckBox = (CheckBox) findViewById(R.id.call_delegation_check_box);
		this.delegationModeView = (TextView) findViewById(R.id.call_delegation_mode);
		
	}

	// GUI updates
	public void update(Contact c) {
		// A null contact leaves the row as it was. Otherwise the old contact is unsubscribed
		// first, because a reused row would otherwise keep receiving and drawing another contact's
		// changes.
		if(c != null){
			if (this.contact != null) {
				this.contact.deleteObserver(this);
			}
			this.contact = c;
			this.contact.addObserver(this);
	
			displayName(this.contact.getDisplayName());
			displayMoodMessage(this.contact.getOtMoodMessage());
			displayPresence(this.contact.getOtPresence());
			displayPhoto(this.contact.getThumbnail());
			displayFavourite(this.contact.isFavourite());
			displayLocal(this.contact.isLocal());
			updateCallDelegation();
		}

	}

	private void displayName(String displayName) {
		nameView.setTypeface(typeface);
		nameView.setText(displayName);
		nameView.setTextColor(Color.BLACK);
	}

	private void displayMoodMessage(String moodMessage) {
		moodView.setText(moodMessage);
		moodView.setTextColor(OtcApplication.getInstance().getResources()
				.getColor(R.color.AluGrey));
	}

	private void displayFavourite(boolean isFavourite) {
		if (isFavourite) {
			favouriteIcon.setVisibility(View.VISIBLE);
		} else {
			favouriteIcon.setVisibility(View.INVISIBLE);
		}
	}

	private void displayLocal(boolean isLocal) {
		if (isLocal) {
			localIcon.setVisibility(View.VISIBLE);
		} else {
			localIcon.setVisibility(View.INVISIBLE);
		}
	}

	private void displayPhoto(Bitmap bitmap) {
		avatar.setAvatarPicture(bitmap);
	}

	private void displayPresence(Presence presence) {
		avatar.setPresenceColor(presence.getStatus());
	}

	private void updateCallDelegation() {
		// Maps the contact's filtering level onto the row. Both notification modes and
		// FORWARD_TO_ASSISTANT tick the box and show the mode in parentheses, while NO_FILTER
		// clears the label and unticks the box. An unknown level only logs an error, keeps the
		// previous label and ticks the box.
		ManagerAssistantMgr.FilteringLevel mode = contact.getFilteringLevelMgrAssistant();
		boolean isChecked = true;
		switch (mode) {
		
		case ASSISTANT_NOTIFICATION:
			delegationModeView.setText("("
					+ getContext().getString(R.string.assistant_notification)
					+ ")");
			isChecked = true;
			break;
		case MANAGER_NOTIFICATION:
			delegationModeView.setText("("
					+ getContext().getString(R.string.manager_notification)
					+ ")");
			isChecked = true;
			break;
			
		case NO_FILTER:
			delegationModeView.setText("");
			isChecked = false;
			break;
			
		default:
			OLog.getLogger().error(TAG, "unknown call delegation for manager!!");
			break;

		// There is no isChecked assignment here, so the initial true applies and forwarding ticks
		// the box. Placing this case after default changes nothing, since default ends with break.
		case FORWARD_TO_ASSISTANT:
			delegationModeView.setText("("
					+ getContext().getString(R.string.forward_to_assistant)
					+ ")");
			break;
		}
		
		delegationCheckBox.setChecked(isChecked);
		
	}

	// Observers and identity
	@Override
	protected void onAttachedToWindow() {
		attached = true;
		if (contact != null) {
			contact.addObserver(this);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		if (contact != null) {
			contact.deleteObserver(this);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean equals(OtcObserver o) {
		// Two observers are equal only when they are the same instance.
		return (this == o);
	}

	// OTC ContactObserver methods
	
	@Override
	public void onMiscContactChange() {
		// A general change can touch the name, mood or filtering level, so all three are redrawn;
		// photo, presence and the icons have their own callbacks.
		displayName(contact.getDisplayName());
		displayMoodMessage(contact.getOtMoodMessage());
		updateCallDelegation();
	}

	@Override
	public void onPhotoChanged() {
		displayPhoto(contact.getThumbnail());
	}

	@Override
	public void onIsFavouriteChanged(boolean isFavorite) {
		displayFavourite(isFavorite);
	}

	@Override
	public void onIsLocalChanged(boolean isLocal) {
		displayLocal(isLocal);
	}

	@Override
	public void onPresenceChanged(Presence presence) {
		displayPresence(presence);
	}

	

	// useless here but must be implemented nonetheless
	@Override
	public void onNbrVMsNotReadChanged(int val) {
	}

	@Override
	public void onNbrMissedCallsNotReadChanged(int val) {
	}
	@Override
	public void onNbrMissedIMsNotReadChanged(int val) {
	}

	@Override
	public void addToFavouriteFailed() {
	}

	@Override
	public void deleteFromFavouriteFailed() {
	}

	@Override
	public void onOtPhoneNumbersChanged(
			MultiMap<Contact.PhoneType, String> otPhoneNumbers) {
	}
	




}
