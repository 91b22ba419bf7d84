/*
 * Watches the device contact book and, about one second after the last reported change, re-runs
 * the native phone-number or email lookup for every contact the ContactMgr holds. A change that
 * arrives within that second cancels the pending run and restarts the delay, so a burst of edits
 * gives one resync. While listening is stopped, changes only set pendingChange, and
 * startListeningChanges then runs the resync at once on the calling thread. register must come
 * before unregister, which uses the saved context.
 */
package com.lorrero.otc.infra.native_contact;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.manager.ContactMgr;

public class ContactContentObserver extends ContentObserver {
	private final String TAG = getClass().getSimpleName();
	
	private Context context;
	
	private final long notifyDelayMillis = 1000;
	private boolean pendingChange = false;
	
	Handler handler;
	private ContactMgr contactMgr;
	
	private boolean listening = true;
			
	public ContactContentObserver(ContactMgr mgr) {
		// With a null handler the framework calls onChange on a binder thread, so the work is
		// moved to the handler below.
		super(null);
		contactMgr = mgr;
		// Handler() binds to the looper of the constructing thread, so the resync runs on that
		// thread.
		handler = new Handler();
	}

	public void register(Context context) {
		this.context = context;
		context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
	}

	public void unregister() {
		context.getContentResolver().unregisterContentObserver(this);
		context = null;
	}
	
	public void startListeningChanges() {
		listening = true;	
		if (pendingChange)
			syncRunnable.run();
	}
	
	public void stopListeningChanges() {
		listening = false;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		super.onChange(selfChange, uri);
		
		OLog.getLogger().verbose(TAG, "onChange(selfChange="+ (selfChange?"yes":"no") + ",uri=" + uri);
		
		pendingChange = true;
		
		if (listening) {
			// Removing the queued run before posting is what merges rapid changes into a single
			// resync.
			handler.removeCallbacks(syncRunnable);
			handler.postDelayed(syncRunnable, notifyDelayMillis);
		}
	}
	
	private final Runnable syncRunnable = new Runnable() {
		@Override
		public void run() {
			// resync all contacts from the native contact book
			for (Contact contact : contactMgr.getContacts())
				contactMgr.searchNativeContactsByPhoneNumberOrEmail(contact);
			
			// Cleared only after the loop, so a change reported during a run that was stopped
			// while listening still leaves a pending resync.
			pendingChange = false;
		}
	};
}
