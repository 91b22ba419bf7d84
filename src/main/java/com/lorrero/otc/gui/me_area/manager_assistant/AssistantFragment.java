/*
 * Shows the managers returned by getMyManagers: a header, a title chosen by how many managers
 * there are, and a list with one row per manager. onCreateView reads the manager list and finds
 * the views. onViewCreated then wraps that list in a ManagerAssistantAdapter. Between onResume and
 * onPause the fragment is registered with the manager-assistant manager, so list changes refresh
 * the title and redraw the rows.
 */
package com.lorrero.otc.gui.me_area.manager_assistant;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.wall.ListHeaderElement;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.manager.ManagerAssistantMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;

public class AssistantFragment extends Fragment implements
		ManagerAssistantMgr.ManagerAssistantMgrObserver {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Fetched in onCreateView and handed to the adapter in onViewCreated, so at that point both
	 * use the same list object.
	 */
	private ArrayList<Contact> managers;
	private ManagerAssistantAdapter adapter;
	TextView managerTitle;

	private View rootView;
	private AbsListView managersList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OLog.getLogger().verbose(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
	}

	/**
	 * Only hides the inflated view, and does nothing before onCreateView has run.
	 */
	public void hide() {
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		OLog.getLogger().verbose(TAG, "onCreateView()");
		rootView = inflater.inflate(R.layout.assistant_fragment, container,
				false);

		// Initialize header
		ListHeaderElement header = (ListHeaderElement) rootView
				.findViewById(R.id.assistant_header);
		header.update(String.format(getResources().getString(
				R.string.manager_assistant)));

		header.setBackgroundResource(R.drawable.selector_ms_cell_right_background);

		// Managers list title
		managerTitle = (TextView) rootView
				.findViewById(R.id.manager_plural_management);

		
		//Initialize managers list
		managers = OtcApplication.getManagerAssistantMgr().getMyManagers();
		// With no managers only an error is logged and the title keeps whatever text the layout
		// gives it. One manager gives the singular title, and two or more give the plural.
		if (managers.isEmpty()) {
			OLog.getLogger().error(TAG, "I have no assigned manager!");
		} else if (managers.size() == 1) {
			managerTitle.setText(getResources().getString(R.string.my_manager));
		} else {
			managerTitle
					.setText(getResources().getString(R.string.my_managers));
		}
		managersList = (AbsListView) rootView.findViewById(R.id.managers_list);

		return rootView;

	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Init of managers list adapter
		Activity activity = getActivity();
		// The adapter needs an Activity, so it is built only when the fragment is attached;
		// otherwise the list has no adapter. This relies on onCreateView having already set
		// managers and managersList.
		if (activity != null) {
			adapter = new ManagerAssistantAdapter(activity, managers);
			managersList.setAdapter(adapter);
		}
	}

	@Override
	public void onResume() {
		// The fragment listens only while resumed, and onPause removes the same instance.
		OtcApplication.getManagerAssistantMgr().addObserver(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		OtcApplication.getManagerAssistantMgr().deleteObserver(this);
		super.onPause();
	}

	// OtcObserver interface
	public boolean equals(OtcObserver o) {
		// This overloads rather than overrides Object.equals: an observer is equal only to itself,
		// compared by identity.
		return (this == o);
	}

	// ManagerAssistantMgrObserver methods
	@Override
	public void onManagerAssistantCallDelegationActivated(
			boolean isDelegationOn) {
		// Nothing to do
	}

	@Override
	public void onManagerAssistantListChange() {
		// Both fields are set only once the view exists and the adapter is built, so updates that
		// arrive earlier are ignored. The title is recomputed by the same rules as in
		// onCreateView, and then the list is asked to redraw.
		if (managerTitle != null && adapter != null) {
			managers = OtcApplication.getManagerAssistantMgr().getMyManagers();
			if (managers.isEmpty()) {
				OLog.getLogger().error(TAG, "I have no assigned manager!");
			} else if (managers.size() == 1) {
				managerTitle.setText(getResources().getString(
						R.string.my_manager));
			} else {
				managerTitle.setText(getResources().getString(
						R.string.my_managers));
			}
			adapter.notifyDataSetChanged();
		}
	}

}
