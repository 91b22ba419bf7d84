/*
 * Shows a dialog list of developer actions: turning on auto-answer, forcing a native or Java
 * crash, and injecting hunting group create, modify and remove events. Each hunting group action
 * builds its JSON payload locally and hands it to the hunting group proxy's mwEventCallback under
 * an event name such as onHuntingGroupMgr_groupCreated. The host must call setActivity before the
 * view is created, or the list is never filled. Every tap runs one action and then dismisses the
 * dialog.
 */
package com.lorrero.otc.gui.preferences;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.NativeCrashManager;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.HuntingGroup;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.infra.mw_builder.ParticipantBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HiddenMenuFragment extends DialogFragment {
	private static final String TAG = "HiddenMenuFragment";
	
	private ListView buttonList;
	/**
	 * Context for the list adapter and the preferences write, set by the caller through
	 * setActivity; onCreateView leaves the list empty while it is null.
	 */
	private Activity activity;
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		OLog.getLogger().verbose(TAG, "<lc> onCreateView()");
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.hidden_menu_fragment, container, false);

		if (activity != null) {
			// getDialog is null when the fragment is embedded rather than shown as a dialog, so
			// the title is set only in dialog form.
			if (getDialog() != null) {
				getDialog().setTitle("Hidden menu");
			}
			
			buttonList = (ListView) view.findViewById(R.id.list_buttons);
			// Item order matters: the click switch below maps each position to these labels, 0 for
			// AutoAnswer through 5 for removing all groups.
			ArrayList<String> values = new ArrayList<String>();
			values.add("AutoAnswer");
			values.add("Crash NDK");
			values.add("Crash SDK");
			values.add("HG - Create 3 groups");
			values.add("HG - Modify (logout)");
			values.add("HG - Remove all groups");
			buttonList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, values));
			buttonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unused")
				@Override
				public void onItemClick(AdapterView< ? > parent, View itemView, int position, long id) {
					switch (position) {
					case 0:
						OLog.getLogger().info(TAG, "<From GUI> Activate auto-answer");
						// commit writes synchronously, so the flag is stored before the dialog
						// closes.
						PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_auto_answer_call", true).commit();
						break;
					case 1:
						OLog.getLogger().info(TAG, "<From GUI> Simulate a native crash");
						// simulate that a first dump file was stored
						NativeCrashManager.createFakeDumpFiles(OtcApplication.getInstance().getSqualeDirectoryForLog());
						// then crash the SIP stack to generate a second dump file
						OtcApplication.getSipMgr().crash();
						OtcApplication.getInstance().killApplication();
						break;
					case 2:
						OLog.getLogger().info(TAG, "<From GUI> Simulate a java crash");
						int x = 42 / OtcApplication.getInstance().return0(); // ArithmeticException
						break;
					case 3:
						// Group 2 gives the current user the AGENT role; groups 1 and 3 use NONE.
						createHuntingGroup("id_group_1", "Group n°1", "NONE");
						createHuntingGroup("id_group_2", "Group n°2", "AGENT");
						createHuntingGroup("id_group_3", "Group n°3", "NONE");
						break;
					case 4:
						logoutHuntingGroup();
						break;
					case 5:
						ArrayList<HuntingGroup> huntingGroups = OtcApplication.getHuntingGroupMgr().getHuntingGroups();
						// Ids are copied into a separate list first, so the removal loop never
						// walks the list returned by getHuntingGroups while groups are being
						// removed.
						ArrayList<String> hgIds = new ArrayList<String>();
						for (HuntingGroup hg : huntingGroups)
						{
							hgIds.add(hg.getId());
						}
						for (String hgId : hgIds)
						{
							removeHuntingGroup(hgId);
						}
						break;

					default:
						break;
					}
					
					// Runs after every position, including unknown ones, so each tap closes the
					// menu.
					HiddenMenuFragment.this.dismiss();
				}
			});
		}
		
		return view;
	}
	
	/**
	 * Builds {"data": "[{"group": {...}}]"}, where data holds the group array serialized to a
	 * string rather than a nested array, and the current user is the only member, in the given
	 * role. It is passed to the proxy as a groupCreated event; any exception, JSON or not, is only
	 * logged by its message.
	 */
	public void createHuntingGroup(String groupId, String groupName, String role) {
		try {
			User currentUser = OtcApplication.getInstance().getUser_2();
			JSONObject jsonParticipant = new ParticipantBuilder(currentUser).getJson();
			JSONObject member = new JSONObject();
			member.put("participant", jsonParticipant);
			member.put("roles", role);
			
			JSONArray membersJsonArray = new JSONArray();
			membersJsonArray.put(member);
			
			JSONObject groupJson = new JSONObject();
			groupJson.put("identifier", groupId);
			groupJson.put("name", groupName);
			groupJson.put("groupType", "mon_type");
			groupJson.put("members", membersJsonArray);
			
			JSONObject objectJsonGroup = new JSONObject();
			objectJsonGroup.put("group", groupJson);
			
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(objectJsonGroup);
			
			JSONObject parameters = new JSONObject();
			parameters.put("data", jsonArray.toString());
			
			OtcApplication.getHuntingGroupMgr().getHuntingGroupProxy().mwEventCallback(
					"onHuntingGroupMgr_groupCreated", parameters);
		} catch (Exception e) {
			OLog.getLogger().info(TAG, e.getMessage());
		}
	}
	
	/**
	 * Does nothing when there is no current group. Otherwise it resends that group's id, name and
	 * type with the current user under membersModified in role NONE, as a groupModified event;
	 * JSON errors are swallowed without logging.
	 */
	public void logoutHuntingGroup() {
		try {
			HuntingGroup currentHuntingGroup = OtcApplication.getHuntingGroupMgr().getCurrentHuntingGroup();
			if (currentHuntingGroup != null) {
				JSONObject member = new JSONObject();
				User currentUser = OtcApplication.getInstance().getUser_2();
				member.put("participant", new ParticipantBuilder(currentUser).getJson());
				member.put("roles", "NONE");
				
				JSONArray membersJsonArray = new JSONArray();
				membersJsonArray.put(member);
				
				JSONObject group = new JSONObject();
				group.put("identifier", currentHuntingGroup.getId());
				group.put("name", currentHuntingGroup.getName());
				group.put("groupType", currentHuntingGroup.getType());
				group.put("membersModified", membersJsonArray);
				
				JSONArray groupsArray = new JSONArray();
				groupsArray.put(group);
				
				JSONObject parameters = new JSONObject();
				parameters.put("data", groupsArray.toString());
				OtcApplication.getHuntingGroupMgr().getHuntingGroupProxy()
					.mwEventCallback("onHuntingGroupMgr_groupModified", parameters);
			}
		} catch (JSONException e) {}
	}
	
	/**
	 * Sends only the group identifier as a groupRemoved event; the data value is again the array
	 * serialized to a string.
	 */
	public void removeHuntingGroup(String groupId) {
		try {
			JSONObject group = new JSONObject();
			group.put("identifier", groupId);
			
			JSONArray groupArray = new JSONArray();
			groupArray.put(group);
			
			JSONObject parameters = new JSONObject();
			parameters.put("data", groupArray.toString());
			OtcApplication.getHuntingGroupMgr().getHuntingGroupProxy()
				.mwEventCallback("onHuntingGroupMgr_groupRemoved", parameters);
		} catch (JSONException e) {
			OLog.getLogger().info(TAG, e.getMessage());
		}
	}
}
