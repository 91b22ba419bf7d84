/*
 * Turns a manager/assistant payload into a manager contact, an assistant contact, lists of
 * assistants and managers, and a filtering level, delegating contact parsing to
 * OnParticipantMgrEvent. The constructor reads each key only if present, and the getters return
 * whatever it stored.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.manager.ManagerAssistantMgr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OnManagerAssitantMgrEvent extends OnMiddlewareMgrEvent {

	private Contact manager = null;
	private Contact assistant = null;
	private List<Contact> assistantList = null;
	private List<Contact> managerList = null;

	private ManagerAssistantMgr.FilteringLevel filteringLevel;

	/**
	 * <b>Manager/Assistant manager assistant </b>
	 * 
	 * @param data
	 * @throws JSONException
	 */
	public OnManagerAssitantMgrEvent(OtcJsonObject data) throws JSONException {
		// Defaults are set before the key checks, so an absent key leaves an empty Contact or
		// empty list rather than null; only filteringLevel stays null when its key is missing.
		manager = new Contact();
		assistant = new Contact();
		assistantList = new ArrayList<Contact>();
		managerList = new ArrayList<Contact>();
		if (data.has("manager")) {
			OtcJsonObject jData = new OtcJsonObject(data.getString("manager"));
			OnParticipantMgrEvent onParticipantMgrEvent = new OnParticipantMgrEvent(jData);
			// The single manager object is parsed as a contact list, and only its first entry is
			// kept.
			manager = onParticipantMgrEvent.getContacts().get(0);
		}

		if (data.has("assistant")) {
			OtcJsonObject jData = new OtcJsonObject(data.getString("assistant"));
			OnParticipantMgrEvent onParticipantMgrEvent = new OnParticipantMgrEvent(jData);
			assistant = onParticipantMgrEvent.getContacts().get(0);
		}

		if (data.has("assistants")) {
			// Arrays are passed to OnParticipantMgrEvent as a JSONArray rather than as text, and
			// its whole contact list replaces the empty default.
			OnParticipantMgrEvent onParticipantMgrEvent = new OnParticipantMgrEvent(data.getJSONArray("assistants"));
			assistantList = onParticipantMgrEvent.getContacts();
		}

		if (data.has("managers")) {
			OnParticipantMgrEvent onParticipantMgrEvent = new OnParticipantMgrEvent(data.getJSONArray("managers"));
			managerList = onParticipantMgrEvent.getContacts();
		}

		if (data.has("filteringLevel"))
			filteringLevel = parseFilteringLevel(data.getString("filteringLevel"));
	}

	public Contact getManager() {
		return manager;
	}

	public Contact getAssistant() {
		return assistant;
	}

	public List<Contact> getAssistantList() {
		return assistantList;
	}

	public List<Contact> getManagerList() {
		return managerList;
	}

	public ManagerAssistantMgr.FilteringLevel getFilteringLevel() {
		return filteringLevel;
	}

	/**
	 * Matches case-insensitively: "forward_to_assistant" gives FORWARD_TO_ASSISTANT, and any text
	 * that matches none of the three names gives NO_FILTER.
	 */
	private ManagerAssistantMgr.FilteringLevel parseFilteringLevel(String state) {
		ManagerAssistantMgr.FilteringLevel l = ManagerAssistantMgr.FilteringLevel.NO_FILTER;

		if (state.equalsIgnoreCase("ASSISTANT_NOTIFICATION"))
			l = ManagerAssistantMgr.FilteringLevel.ASSISTANT_NOTIFICATION;
		else if (state.equalsIgnoreCase("FORWARD_TO_ASSISTANT"))
			l = ManagerAssistantMgr.FilteringLevel.FORWARD_TO_ASSISTANT;
		else if (state.equalsIgnoreCase("MANAGER_NOTIFICATION"))
			l = ManagerAssistantMgr.FilteringLevel.MANAGER_NOTIFICATION;

		return l;
	}
}
