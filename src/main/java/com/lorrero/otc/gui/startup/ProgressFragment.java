/*
 * Shows the login progress screen, a spinner label with an abort button, and shows login errors as
 * toasts. From onCreateView until onDestroy the fragment is registered as a ConnectionMgr
 * observer, and onLoginSuccess and onLoginRetried change the label text once the view exists.
 * showError picks a toast message from the prefix of an error code. The abort button resets the
 * stored login status and then sends onStop to the display state context.
 */
package com.lorrero.otc.gui.startup;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.manager.ConnectionMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

public class ProgressFragment extends Fragment implements ConnectionMgr.ConnectionMgrObserver {

	private static final String LOG_TAG = ProgressFragment.class.getSimpleName();

	/**
	 * Assigned in onCreateView and null before it; the callbacks and showError test it to skip
	 * work until the view exists.
	 */
	private TextView	spinnerText;
	/**
	 * Host activity, used for strings, assets and the toast context; it is null until onCreateView
	 * runs.
	 */
	Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		OLog.getLogger().info(LOG_TAG, "<lc> onCreateView()");
		activity			= getActivity();
		// Paired with deleteObserver in onDestroy, so the fragment receives connection callbacks
		// for that whole span.
		OtcApplication.getConnectionMgr().addObserver(this);

		View vr = inflater.inflate(R.layout.progress_fragment, container, false);
		spinnerText = (TextView)vr.findViewById(R.id.spinner_text);
		// The font path is itself a string resource, resolved against the activity's assets.
		Typeface tf = Typeface.createFromAsset(activity.getAssets(),
				activity.getString(R.string.roboto_regular));
		spinnerText.setTypeface(tf);
		spinnerText.setText(R.string.login_in_progress);
		final Button abort = (Button)vr.findViewById(R.id.abort_button);
		abort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG, "click 'abort' button");
				// Any exception while reaching the user settings is swallowed, so the onStop call
				// below still runs.
				try{
					OtcApplication.getInstance().getUser_2().getSettings().setLoginStatus(0);
				}catch(Exception e){
					// Do nothing
				}
				OtcApplication.getOnScreenDisplayStateContext().onStop();
			}
		});

		return vr;
	}

	/**
	 * Does nothing if called before onCreateView, or when neither certificate check passes. error
	 * must be non-null, because startsWith is called on it.
	 */
	public void showError(String trace, String error, String comment){
		OLog.getLogger().verbose(LOG_TAG, "login failed" + error +" comment: "+comment);
		if (spinnerText == null || activity == null) {
			return;
		}
		if (OtcApplication.isCertificateCancelledOrAccepted() || OtcApplication.isCertificateValid()){
			// Prefixes are tested top to bottom, so a longer code must come before any shorter
			// code that it starts with. For example, ERROR_SERVICE_UNAVAILABLE gets its own
			// message only because its branch comes before the plain ERROR_SERVICE branch. A code
			// that matches no prefix gets the unexpected-error toast.
			if (error.startsWith("SERVER_FAILURE_UNREACHABLE")) {
				// An unreachable server also clears the application's middleware-ready flag before
				// the message is shown.
				OtcApplication.setMiddlewareReady(false);
				showMessage(R.string.login_error_server_unreachable);
			} else if (error.startsWith("SERVER_FAILURE_LOCATOR_SERVICE_TAGS")) {
				showMessage(R.string.login_error_locator_service_tags);
			} else if (error.startsWith("REMOTE_LOCATOR_SERVICE_TAGS")) {
				showMessage(R.string.login_error_remote_locator_service_tags);
			} else if (error.startsWith("PUBLIC_LOCATOR_SERVICE_TAGS")) {
				showMessage(R.string.login_error_public_locator_service_tags);
			} else if (error.startsWith("LOCATOR_SERVICE_TAGS")) {
				showErrorMessage(R.string.login_error_locator_service_tags, comment);
			} else if (error.startsWith("ERROR_LICENSE_REQUIRED")) {
				showErrorMessage(R.string.login_error_licence_required, comment);
			} else if (error.startsWith("ERROR_SERVICE_UNAVAILABLE")) {
				showErrorMessage(R.string.login_error_service_unavailable, comment);
			} else if (error.startsWith("ERROR_BAD_PARAMETER_VALUE")) {
				showErrorMessage(R.string.login_error_bad_parameter_value, comment);
			} else if (error.startsWith("ERROR_SERVICE")) {
				showErrorMessage(R.string.login_error_service, comment);
			} else if (error.startsWith("SERVER_FAILURE_FWK_SERVICE_LOGIN")) {
				showErrorMessage(R.string.login_error_server_failure_fwk_service_login, comment);
			} else if (error.startsWith("ERROR_UNEXPECTED")) {
				showErrorMessage(R.string.login_error_unexpected, comment);
			} else if (error.startsWith("ERROR_AUTHENTICATION_FAILED")) {
				showMessage(R.string.login_error_authentication_failed);
			} else if (error.startsWith("Failed to load Middleware")) {
				showMessage(R.string.login_error_failed_to_load_mw);
			} else if (error.startsWith("timeout")) {
				showMessage(R.string.timeout);
			}else if (error.startsWith("ERROR_SERVICE")) {
				showErrorMessage(R.string.login_error_error_service, comment);
			} else if (error.startsWith("ERROR_UNABLE_TO_CONNECT_TO_SERVER")) {
				showMessage(R.string.login_error_unable_to_connect_to_server);
			} else if (error.startsWith("onConnectionMgr_ServerReachable")) {
				showMessage(R.string.login_error_server_reachable_again);
			} else {
				showErrorMessage(R.string.login_error_unexpected, comment);
			}
		}
	}

	private void showErrorMessage(int stringId, String comment) {
		// Long toast with the resolved string; activity must be non-null, which showError checks
		// before calling here.
		Toast.makeText(activity, activity.getString(stringId), Toast.LENGTH_LONG).show();
	}

	private void showMessage(int msg) {
		Toast.makeText(activity, activity.getString(msg), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDestroy(){
		OLog.getLogger().info(LOG_TAG, "<lc> onDestroy()");
		// Undoes the addObserver call from onCreateView before the fragment is torn down.
		OtcApplication.getConnectionMgr().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void onResume(){
		OLog.getLogger().info(LOG_TAG, "<lc> onResume()");

		super.onResume();
	}

	@Override
	public void onPause(){
		OLog.getLogger().info(LOG_TAG, "<lc> onPause()");

		super.onPause();
	}

	@Override
	public boolean equals(OtcObserver otcobserver) {
		return this == otcobserver;
	}

	@Override
	public void onLoginSuccess(boolean retry) {
		// Does nothing until onCreateView has assigned spinnerText.
		if (spinnerText == null) {
			return;
		}
		spinnerText.setText(R.string.loading_user_data);
	}

	@Override
	public void onLoginRetried(){
		// Same guard as onLoginSuccess: the call is ignored until the view exists.
		if (spinnerText == null) {
			return;
		}
		spinnerText.setText(R.string.login_retried);
	}

	@Override
	public void onReconnectSuccess() {
		// nothing to display
	}

	@Override
	public void onLogoutSuccess(String cause, String comment) {
		// nothing to display
	}

	@Override
	public void onConnectError(String trace, String error, String comment) {
		// nothing to display
	}

	@Override
	public void onGetMiddlewareVersionSuccess(String version) {
		// nothing to display
	}

	@Override
	public void onGetMiddlewareVersionError() {
		// nothing to display
	}

	@Override
	public void onConnectionMgrErrorOccured(String errorMsg) {
		// nothing to display
	}
}
