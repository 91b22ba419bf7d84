/*
 * Shows a dialog with connection status, Wi-Fi SSID and signal, and call quality, kept current by
 * observing the network, connection and SIP managers. Observers are added when the view is created
 * and on resume, and removed on pause. Login state is read again from user settings on every
 * refresh. SIP registration is cached in a field that the SIP callback updates, and updateStatus
 * combines both states into one of four status strings.
 */
package com.lorrero.otc.gui.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.manager.ConnectionMgr;
import com.lorrero.otc.infra.manager.SipMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.infra.network.NetworkMgr;

public class NetworkInfoFragment extends DialogFragment implements ConnectionMgr.ConnectionMgrObserver, SipMgr.SipMgrObserver, NetworkMgr.NetworkMgrObserver {

	private View			dialogView;
	/**
	 * Recomputed from user settings on each updateStatus call.
	 */
	private boolean		loggedIn				= false;
	/**
	 * Seeded from the SIP manager in onCreateView, then kept current by onSipRegisterStateChanged.
	 */
	private boolean		sipRegistered		= false;

	private TextView	statusText;
	private TextView	ssidText;
	private TextView	rssiText;
	private TextView	callQualityText;

	public NetworkInfoFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		dialogView = inflater.inflate(R.layout.dialog_network_info, null);

		statusText = (TextView) dialogView.findViewById(R.id.status_value);
		ssidText = (TextView) dialogView.findViewById(R.id.ssid_value);
		rssiText = (TextView) dialogView.findViewById(R.id.rssi_value);
		callQualityText = (TextView) dialogView.findViewById(R.id.call_quality);
		// Call quality starts as unknown until onNetworkQualityChange reports a value.
		callQualityText.setText(OtcApplication.getInstance().getString(R.string.audio_call_quality) + ": " + OtcApplication.getInstance().getString(R.string.audio_call_quality_unknown));

		getDialog().setTitle("Network info:");

		registerEvents();
		sipRegistered = OtcApplication.getSipMgr().isSipRegistred();
		updateStatus();

		return dialogView;
	}

	@Override
	public void onResume() {
		// Re-adds the observers that onPause removed.
		registerEvents();
		super.onResume();
	}

	@Override
	public void onPause() {
		unRegisterEvents();
		super.onPause();
	}

	public void registerEvents() {
		OtcApplication.getNetworkMgr().addObserver(this);
		OtcApplication.getConnectionMgr().addObserver(this);
		OtcApplication.getSipMgr().addObserver(this);
	}

	public void unRegisterEvents() {
		OtcApplication.getNetworkMgr().deleteObserver(this);
		OtcApplication.getConnectionMgr().deleteObserver(this);
		OtcApplication.getSipMgr().deleteObserver(this);
	}

	private void updateStatus() {
		// login status 1 means logged in
		loggedIn = OtcApplication.getInstance().getUser_2().getSettings().getLoginStatus() == 1;

		String status;
		// Four outcomes: both true gives connection_OK, logged in only gives connection_mdw_only,
		// SIP only gives connection_sip_only, and neither gives connection_KO. For example,
		// loggedIn true with sipRegistered false shows the middleware-only string.
		if (loggedIn && sipRegistered) {
			status = OtcApplication.getInstance().getString(R.string.connection_OK);
		} else if (loggedIn) {
			status = OtcApplication.getInstance().getString(R.string.connection_mdw_only);
		} else {
			if (sipRegistered) {
				status = OtcApplication.getInstance().getString(R.string.connection_sip_only);
			} else {
				status = OtcApplication.getInstance().getString(R.string.connection_KO);
			}
		}

		statusText.setText(status);
	}

	@Override
	public boolean equals(OtcObserver other) {
		// Overload taking OtcObserver rather than Object; it compares by reference identity.
		return this == other;
	}

	@Override
	public void onRssiChanged(String ssid, String rssi) {
		// Values are shown exactly as received, with no formatting.
		ssidText.setText(ssid);
		rssiText.setText(rssi);
	}

	@Override
	public void onLoginSuccess(boolean hasBannedCompany) {
		// Login, logout, reconnect and connect-error events all just recompute the status from the
		// current state.
		updateStatus();
	}

	@Override
	public void onConnectError(String errorCode, String errorMsg, String details) {
		updateStatus();
	}

	@Override
	public void onLogoutSuccess(String previousMode, String companyId) {
		updateStatus();
	}

	@Override
	public void onReconnectSuccess() {
		updateStatus();
	}

	/**
	 * This and the other empty callbacks below have no effect on the dialog.
	 */
	@Override
	public void onGetMiddlewareVersionSuccess(String version) {

	}

	@Override
	public void onGetMiddlewareVersionError() {

	}

	@Override
	public void onLoginRetried() {

	}

	@Override
	public void onConnectionMgrErrorOccured(String errorId) {

	}

	@Override
	public void onSipRegisterStateChanged(boolean isRegistered) {
		// Caches the new SIP state before refreshing, because updateStatus reads the field rather
		// than asking the SIP manager.
		this.sipRegistered = isRegistered;
		updateStatus();
	}

	@Override
	public void onSpeakerActivated(boolean active) {

	}

	@Override
	public void onSpeakerConfigurationChanged(boolean isSpeakerActivated, boolean needRefreshConfigMenu) {

	}

	// 0 is the best quality, 5 the worst
	@Override
	public void onNetworkQualityChange(int quality) {
		String status;
		// For quality 3 the text becomes the quality label, then ": 3", then a legend that pairs 0
		// and 5 with two symbols built from code points.
		status = OtcApplication.getInstance().getString(R.string.audio_call_quality) + ": " + quality + "    [0=" + new String(Character.toChars(0x1F60A)) + " 5=" + new String(Character.toChars(0x1F61E)) + "]";

		callQualityText.setText(status);
	}

}
