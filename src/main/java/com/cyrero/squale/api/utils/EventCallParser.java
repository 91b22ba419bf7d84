/*
 * Reads one call event from XML text into an EventCall. The root's type attribute and the first
 * call element under it choose the result: created or modified give an EventCallCreatedModified,
 * and removed gives an EventCallRemoved, each filled from the call's attributes. Any other type, a
 * missing call element or a parse error leaves a plain EventCall marked unknown. Every result
 * keeps the raw text.
 */
package com.cyrero.squale.api.utils;

import com.cyrero.squale.api.EventCall;
import com.cyrero.squale.api.EventType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the call events of the native stack:
 * {@code <callEvent type="created|modified|removed"><call id=".." state=".." participant=".."/><reason value=".."/></callEvent>}.
 * Never returns null: what cannot be read is a CET_UNKNOWN event.
 */
public final class EventCallParser {

	public static class EventCallCreatedModified extends EventCall {
		public String callId;
		public String callState;
		public String participantNumber;
	}

	public static class EventCallRemoved extends EventCall {
		public String callId;
		public String reason;
	}

	public static EventCall parseCallEvent(String xml) {
		EventCall event = new EventCall();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			Element root = doc.getDocumentElement();
			Element call = first(root, "call");
			String type = root.getAttribute("type");
			// For example, type="modified" with a call element gives CET_MODIFIED, while
			// type="created" without one falls through to unknown.
			if (call != null && ("created".equals(type) || "modified".equals(type))) {
				EventCallCreatedModified ccm = new EventCallCreatedModified();
				ccm.eventType = "created".equals(type) ? EventType.CET_CREATED : EventType.CET_MODIFIED;
				ccm.callId = call.getAttribute("id");
				ccm.callState = call.getAttribute("state");
				ccm.participantNumber = call.getAttribute("participant");
				event = ccm;
			} else if (call != null && "removed".equals(type)) {
				EventCallRemoved removed = new EventCallRemoved();
				removed.eventType = EventType.CET_REMOVED;
				removed.callId = call.getAttribute("id");
				Element reason = first(root, "reason");
				// DOM getAttribute returns an empty string for an absent attribute, so reason is
				// empty both without the element and without its value.
				removed.reason = reason == null ? "" : reason.getAttribute("value");
				event = removed;
			}
		} catch (Exception e) {
			// unreadable: stays unknown
		}
		if (event.eventType == null) {
			event.eventType = EventType.CET_UNKNOWN;
		}
		event.rawEvent = xml;
		return event;
	}

	private static Element first(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		// Searches all descendants in document order, so a call element nested deeper also counts
		// as the first.
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}
}
