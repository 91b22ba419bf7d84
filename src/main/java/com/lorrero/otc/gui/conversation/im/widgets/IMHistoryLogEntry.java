/*
 * Base row for a group of instant-message history logs from one sender. Subclasses inflate a
 * layout and assign avatar and userNameText; update then fills the sender name and, for IM logs,
 * the avatar picture and presence color. As a Contact.ContactObserver it redraws the avatar on
 * photo or presence changes while attached to a window with a contact set, and ignores the other
 * callbacks.
 */
package com.lorrero.otc.gui.conversation.im.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.avatar.SmallAvatar;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.IMHistoryLog;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.MultiMap;

import java.util.List;

public class IMHistoryLogEntry extends RelativeLayout implements Contact.ContactObserver {

	protected SmallAvatar avatar;
	protected TextView userNameText;
	protected Typeface typeface;
	protected ImageView iconView;
	protected ImageView badgeView;
	/**
	 * Kept from the constructor because update and the subclasses create fonts and child rows with
	 * it.
	 */
	Context context;
	Contact contact;

	public IMHistoryLogEntry(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void update(List<IMHistoryLog> imlogs) {
		// Only the first log is read, so the list must hold at least one entry or get(0) throws;
		// the whole group is labelled with that log's sender.
		userNameText.setText(imlogs.get(0).getSender().getDisplayName());
		userNameText.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_bold)));
		userNameText.setTextColor(context.getResources().getColor(R.color.AluPurple));
		if (imlogs.get(0).isIM()) {
			Bitmap picture = imlogs.get(0).getSender().getThumbnail();
			// A sender without a thumbnail gets the bundled avatar0 drawable instead.
			if (picture == null) {
				picture = BitmapFactory.decodeResource(OtcApplication.getInstance().getResources(), R.drawable.avatar0);
			}
			avatar.setAvatarPicture(picture);
			avatar.setPresenceColor(imlogs.get(0).getSender().getOtPresence().getStatus());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// Registration follows window attachment and is undone on detach, so a removed row stops
		// getting contact callbacks; with no contact nothing is registered.
		if (contact != null) {
			contact.addObserver(this);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (contact != null) {
			contact.deleteObserver(this);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean equals(OtcObserver observer) {
		// Identity comparison: an observer matches only this very instance.
		return this == observer;
	}

	@Override
	public void onPhotoChanged() {
		if ((contact != null) && (avatar != null)) {
			avatar.setAvatarPicture(contact.getThumbnail());
		}
	}

	@Override
	public void onIsLocalChanged(boolean isLocal) {
	}

	@Override
	public void onOtPhoneNumbersChanged(MultiMap<Contact.PhoneType, String> ph) {
	}

	@Override
	public void onNbrMissedCallsNotReadChanged(int nbr) {
	}

	@Override
	public void onPresenceChanged(Presence p) {
		if (this.avatar != null) {
			avatar.setPresenceColor(p.getStatus());
		}
	}

	@Override
	public void onNbrVMsNotReadChanged(int val) {
	}

	@Override
	public void onMiscContactChange() {
	}

	@Override
	public void onIsFavouriteChanged(boolean isFavourite) {
	}

	@Override
	public void addToFavouriteFailed() {
	}

	@Override
	public void deleteFromFavouriteFailed() {
	}

	@Override
	public void onNbrMissedIMsNotReadChanged(int badge) {
	}
}
