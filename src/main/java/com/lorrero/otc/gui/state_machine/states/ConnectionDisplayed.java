/*
 * Shows the login form as the center pane and keeps the connection values that pre-fill it. The
 * constructor loads server URLs, logins and, if remember-password is set, passwords from the
 * application's user, and then shows the form. Each call to showConnectionFragment pushes the
 * current field values into the fragment. Credentials XML replaces those values through
 * resetCredentials and parseCredentialNode. A login request or forced reconnect moves to
 * LoadingDisplayed, a successful login moves to DashboardDisplayed, and back leaves through the
 * context.
 */
package com.lorrero.otc.gui.state_machine.states;

import android.app.FragmentTransaction;
import android.widget.Toast;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.startup.ConnectionFragment;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.utils.XMLfunctions;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class ConnectionDisplayed extends OnScreenDisplayState {

	/**
	 * Connection values start empty. The constructor and XML parsing fill them, and they reach the
	 * fragment only when showConnectionFragment next runs.
	 */
	private String privateServerUrl = "";
	private String publicServerUrl = "";
	private String otLogin = "";
	private String password = "";
	private String reverseLogin = "";
	private String reversePassword = "";
	private boolean rememberPassword = true;

	/**
	 * Null until the first show and again after onMainActivityPause. onStart and reattachFragment
	 * find the instance again by its class-name tag.
	 */
	private ConnectionFragment connectionFragment;
	private boolean qrCodeRequested = false;


	/***
	 * Constructor
	 * @param context
	 */
	public ConnectionDisplayed(OnScreenDisplayStateContext context) {
		super(context);
		OLog.getLogger().verbose(TAG, "ConnectionDisplayed state");

		// A getter that returns the text "null", in any case, leaves the matching field as the
		// empty string.
		User user = OtcApplication.getInstance().getUser_2();
		//get login and server information from user, if any
		if (!user.getPublicServerUrl().equalsIgnoreCase( "null")) {
			publicServerUrl = user.getPublicServerUrl();
		}
		if (! user.getPrivateServerUrl ().equalsIgnoreCase( "null" )){
			privateServerUrl =user.getPrivateServerUrl();
		}
		if (! user.getOtLogin ().equalsIgnoreCase( "null" )){
			otLogin = user.getOtLogin();
		}
		
		if (! user.getReverseLogin ().equalsIgnoreCase( "null" )){
			reverseLogin = user.getReverseLogin();
		}
		
		// Passwords are copied only when remember-password is set. Otherwise both password fields
		// are cleared, even if the user has stored values.
		rememberPassword = user.getRememberPassword ();
		if (rememberPassword )
		{
			if (! user.getPassword().equalsIgnoreCase( "null" )){
				
				password = user.getPassword();
			}
			if (! user.getReversePassword().equalsIgnoreCase( "null" )){
				
				reversePassword = user.getReversePassword();
			}			
		} else {
			password = "";
			reversePassword = "";
			
		}

		showConnectionFragment();

	}

	@Override
	public void onStateEnter(){		
		super.onStateEnter();
	}

	/***
	 * Removes the connection fragment from the fragment manager.
	 * @see OnScreenDisplayState
	 */
	@Override
	public void onStateExit(){
		// Works only while an activity exists. The transaction is committed even when there is no
		// fragment to remove.
		if (context.getActivity() !=null ){
			OLog.getLogger().verbose (TAG,"<u> onStateExit() removing all fragments from the fragment manager" );
			FragmentTransaction fragmentTransaction = context.getFragmentManager().beginTransaction();
			if (connectionFragment!=null)
			{
				fragmentTransaction.remove(connectionFragment);
			}
			fragmentTransaction.commit();		
		}
		super.onStateExit();
	}

	@Override
	public void onLoginRequest() {

		// Sets login status 2 in settings, then passes true to LoadingDisplayed. onForceReconnect
		// passes false for the same flag.
		OtcApplication.getInstance().getUser_2().getSettings()
		.setLoginStatus(2);
		OLog.getLogger().verbose (TAG, "onLoginRequest():" );
		context.setState(new LoadingDisplayed(context, true));


	}


	@Override
	public void onForceReconnect() {

		super.onForceReconnect();
		OLog.getLogger().verbose(TAG, "onForceReconnect():");
		context.setState(new LoadingDisplayed(context, false));
	}

	@Override
	public void onBackPressed() {

		// Back leaves through the context and does not move to another state.
		context.onExit();

	}

	@Override
	public void onQrCodeRequest() {

		qrCodeRequested = true;

	}

	@Override
	public void onStart() {

		// Looks the fragment up by the tag it was added under, so an instance the fragment manager
		// kept is reused rather than a second one being created.
		connectionFragment = (ConnectionFragment) context.getFragmentManager().findFragmentByTag(ConnectionFragment.class.toString());
		showConnectionFragment ();
		
	}

	@Override
	public void onPortraitMode() {

		reattachFragment();
	}


	@Override
	public void onLandscapeMode() {
		reattachFragment();
	}


	/**
	 * this function is used for the orientation change 
	 */
	private void reattachFragment() {
		// After a rotation the held reference may not be the live fragment, so it is found again
		// by tag before the form is shown.
		connectionFragment = (ConnectionFragment) context.getFragmentManager().findFragmentByTag(ConnectionFragment.class.toString());
		showConnectionFragment ();
	}

	@Override
	public void onLoginFailed(final String server, final String title, final  String details) {
		// Without an activity or a fragment, the error is dropped. Otherwise the error is shown
		// and the form is shown again with the stored values.
		if (context.getActivity() !=null && connectionFragment != null){
			connectionFragment.showError(server, title, details);
			showConnectionFragment ();
		}
	}

	@Override
	public void onLoginSuccess() {
		// A successful login opens the dashboard with spinner state 0.
		context.setState(new DashboardDisplayed(context, 0));
	}

	/**
	 * This Function is used to display the connection Fragment.
	 */
	private void showConnectionFragment() {
		
		// Does nothing at all while there is no activity.
		if (context.getActivity() !=null ){
			if (connectionFragment == null){				
				connectionFragment = new ConnectionFragment();
			}
			// Values are pushed before the add check, so a new fragment and an already-added one
			// both get the current fields.
			connectionFragment.update(privateServerUrl, publicServerUrl, otLogin, password, reverseLogin, reversePassword, rememberPassword);
			context.getActivity().getActionBar().hide();

			// Flushes earlier commits so isAdded reflects them. Without this, a fragment whose add
			// is still pending would read as not added and be committed a second time.
			context.getFragmentManager().executePendingTransactions();
			if (! connectionFragment.isAdded()){
				FragmentTransaction fragmentTransaction = context.getActivity().getFragmentManager().beginTransaction();
				// replace clears whatever is in centerPane. The tag is what onStart and
				// reattachFragment look up.
				fragmentTransaction.replace(R.id.centerPane, connectionFragment, ConnectionFragment.class.toString());

				fragmentTransaction.commit();
			}

			//adjust panes
			context.getDisplayHandler().setVisibility(false, true, false);
		}
	}

	@Override
	public void onCredentialsXmlLoaded(String xml) {
		// Clears first, so any tag missing from the XML ends up empty instead of keeping an old
		// value. The stored settings credentials are cleared too, so a null string still leaves
		// everything cleared.
		resetCredentials();
		readCredentialsFromXmlString(xml);
	}

	/**
	 * set the connection fragment to null when on main activity in onPause() is called.
	 */
	@Override
	public void  onMainActivityPause (){
		connectionFragment = null;
	}

	
	public void readCredentialsFromXmlString(String qrcodeInString) {

		// Null input is ignored without a toast.
		if (qrcodeInString != null) {
			Document doc;
			try {
				doc = XMLfunctions.XMLfromString(qrcodeInString);
				Element docEle=null;
				if (doc!=null)
					docEle = doc.getDocumentElement();
				
				if (docEle!= null) {	
					//Retreive the root element node and iterate through all its children
					Node rootChild = docEle.getFirstChild();
					while (rootChild != null) {

						try {
							// A failure on one node is logged, and the loop moves on to the next
							// sibling.
							parseCredentialNode(rootChild);						    				
						} catch(Exception e) {
							OLog.getLogger().warn (TAG,"exception while parsing node " + rootChild.toString() + " : "+e.toString() );
						}
						rootChild = rootChild.getNextSibling();	
					}
				} else {			    

					// A document or root that comes back null gives the same toast as a parse
					// exception.
					OLog.getLogger().warn (TAG, "readCredentialsFromXmlString() invalid string");
					Toast.makeText(OtcApplication.getInstance().getApplicationContext(), R.string.invalid_qr_code, Toast.LENGTH_LONG).show();		            

				}

			} catch (Exception e1) {
				Toast.makeText(OtcApplication.getInstance().getApplicationContext(), R.string.invalid_qr_code, Toast.LENGTH_LONG).show();	
				OLog.getLogger().warn(TAG, "readCredentialsFromXmlString() invalid string, Exception: " + e1.getClass().getName());
			}
		}


	}


	/**
	 * Used to clear login password and server url and reset rememberPassword
	 */
	private void resetCredentials() {
		// rememberPassword goes back to its default of true.
		otLogin = "";
		password="";
		reverseLogin ="";
		reversePassword ="";
		privateServerUrl = "";
		publicServerUrl = "";
		rememberPassword = true;
		
		OtcApplication.getInstance().getUser_2().getSettings().clearCredentials();
	}
	
	/**
	 * Used to treat node .
	 * @param rootChild
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	private void parseCredentialNode(Node rootChild) throws XmlPullParserException, IOException, IllegalArgumentException{ 
		
		// Tag names are matched case-sensitively, and unknown tags are skipped. For a repeated tag
		// the last one wins: two login children holding "a" then "b" leave otLogin as "b".
		String tagName = rootChild.getNodeName();
		
		OLog.getLogger().verbose (TAG,"qrcode element ; " + tagName);
		// getTextContent joins the text of all descendants, so nested markup is flattened into one
		// value.
		String text = rootChild.getTextContent();			

		//Treatment according the information retreived from the XML
		if ("login".equals(tagName))
		{
			OLog.getLogger().verbose (TAG,"qrcode Login ; " + text);
			otLogin = text;
			
		}
		else if ("pwd".equals(tagName))
		{
			// The password values themselves are not logged; only the asterisks are.
			OLog.getLogger().verbose (TAG,"qrcode Pwd ; ***");
			password = text;
		}
		else if ("RpLogin".equals(tagName))
		{
			OLog.getLogger().verbose (TAG,"qrcode RpLogin ; " + text);
			reverseLogin = text;
		}
		else if ("RpPwd".equals(tagName))
		{
			OLog.getLogger().verbose (TAG,"qrcode RpPwd ; ***");
			reversePassword = text;
		}
		else if ("privateUrl".equals(tagName))
		{
			OLog.getLogger().verbose (TAG,"qrcode privateUrl ; " + text);
			privateServerUrl = text;
		}
		else if ("publicUrl".equals(tagName))
		{
			OLog.getLogger().verbose (TAG,"qrcode publicUrl ; " + text);
			publicServerUrl = text;
		}		
	}


}
