/*
 * Feeds a list of contacts to a list view, one ManagerAssistantEntry row per contact. It reuses
 * rows the list hands back and rebinds them to the contact at the given position.
 */
package com.lorrero.otc.gui.me_area.manager_assistant;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrero.otc.infra.data_model.Contact;

import java.util.List;

public class ManagerAssistantAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();

	private List<Contact> contacts;
	private Activity activity;

	public ManagerAssistantAdapter(Activity activity, List<Contact> contacts) {
		this.contacts = contacts;
		this.activity = activity;

	}

	public int getCount() {
		return contacts.size();
	}

	public Object getItem(int arg0) {
		return contacts.get(arg0);
	}

	public long getItemId(int arg0) {
		// The position doubles as the id, so an id stays with a contact only while the list order
		// is unchanged.
		return arg0;
	}



	public View getView(int arg0, View arg1, ViewGroup arg2) {
		View entry = arg1;

		if (entry == null) {
			entry = new ManagerAssistantEntry(activity, null);	
		}
			
		((ManagerAssistantEntry) entry).update(contacts.get(arg0));

		return entry;
	}

}
