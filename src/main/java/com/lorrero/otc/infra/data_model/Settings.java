/*
 * Keeps the client's connection and credential settings in fields loaded once from the default
 * SharedPreferences when the Context constructor runs. Each setter first writes to preferences
 * with a synchronous commit and then updates its field, so the stored value and the cached value
 * agree once the setter returns. Login status is the exception: it is never cached and is read
 * from preferences on every call. The preferences field is assigned only by the Context
 * constructor; the no-argument constructor leaves it unset.
 */
package com.lorrero.otc.infra.data_model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.lorrero.otc.common.tool.log.OLog;

import java.util.HashSet;

/**
 * The "Settings" holds the settings of client like server url, login or password.
 */
public class Settings  {

    private final String TAG = this.getClass().getSimpleName();
    
    /**
     * Login status values stored as ints under the LOGSTATUS key. NOTLOGGED is returned when
     * nothing has been stored.
     */
    public static final int LOGGEDOUT       = 0;
    public static final int LOGGEDIN        = 1;
    public static final int NOTLOGGED       = 2;
    public static final int LOGGIN_ONGOING  = 3;
    
    private static String publicUrlKey      = "pref_public_url";
    private static String privateUrlKey     = "pref_private_url";
    private static String loginKey          = "login";
    private static String PASSWORD         = "password";
    private static String reverseLoginKey = "reverseLogin";
    private static String reversePasswordKey = "reversePassword";
    private static String rememberPasswordKey = "rememberPassword";
    private static String keystorePasswordKey = "ksPassword";
    private static String validConfigKey    = "ValidConfig";
    private static String loginStatusKey    = "LOGSTATUS";
    private static String certificatesKey   = "Certificates";
    
    private String publicServerUrl          = "";
    private String privateServerUrl         = "";
    private String login                    = "";
    private String password                 = "";
    private String reverseLogin = "";
    private String reversePassword = "";
    /**
     * Defaults to true both here and when the preference is missing on load.
     */
    private boolean rememberPassword        = true;
    private String keystorePassword;
    
    private HashSet<String> listCertif      = new HashSet<String>();
    
	SharedPreferences preferences;

	public Settings(Context context)
	{

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		publicServerUrl = preferences.getString(publicUrlKey, "");
		privateServerUrl = preferences.getString(privateUrlKey, "");
		login = preferences.getString(loginKey, "");
		password = preferences.getString(PASSWORD, "");
		reverseLogin = preferences.getString(reverseLoginKey, "");
		reversePassword = preferences.getString(reversePasswordKey, "");
		rememberPassword = preferences.getBoolean(rememberPasswordKey, true);
		keystorePassword = preferences.getString(keystorePasswordKey, "");
		// The stored string set is cast to HashSet; the cast assumes that runtime type.
		listCertif = (HashSet<String>) preferences.getStringSet(certificatesKey, new HashSet<String>());
    }
    
    public Settings(){}
	
	public String getPublicServerURL(){
		return publicServerUrl;
	}

    public void setPublicServerURL(String publicUrl)
    {
        OLog.getLogger().debug(TAG,"New public server URL : "+publicUrl);
        saveString(publicUrlKey, publicUrl);
        this.publicServerUrl = publicUrl;
    }
	
	public String getPrivateServerURL(){
		return privateServerUrl;
	}
	
    public void setPrivateServerURL(String privateUrl)
    {
        OLog.getLogger().debug(TAG,"new private server URL : "+privateUrl);
        saveString(privateUrlKey, privateUrl);
        this.privateServerUrl = privateUrl;
    }
	
	public String getLogin(){
		return login;
	}
	
	public void setLogin(String login) {
		saveString(loginKey, login);
        this.login = login;
	}

	public String getPassword(){
		return password;
	}
	
    public void setPassword(String pwd){
        saveString(PASSWORD, pwd);
        this.password = pwd;
    }
    
	/**
	 * True only when the private URL, login and password are all non-empty and the stored status
	 * is not LOGGEDOUT; the public URL is not checked. For example, with all three set and no
	 * status stored, the status defaults to NOTLOGGED (2), so the result is true. After
	 * setLoginStatus(LOGGEDOUT) it becomes false.
	 */
	public boolean getValidConfig()
	{
	    boolean validOtcConfig = ! privateServerUrl.isEmpty() && ! login.isEmpty() && ! password.isEmpty();
	    validOtcConfig = validOtcConfig && getLoginStatus() != LOGGEDOUT;
	    return validOtcConfig;
	}


	/**
	 * Uses commit, which writes synchronously. The boolean result of commit is ignored, so a
	 * failed write leaves no trace here.
	 */
	private void saveString(String key, String value){
		Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	private void saveBoolean(String key, boolean value){
		Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	

	/**
	 * Reads preferences on each call rather than caching, so it reflects the latest setLoginStatus
	 * immediately.
	 */
	public int getLoginStatus(){
		return preferences.getInt(loginStatusKey, NOTLOGGED);
	}
	
	public void setLoginStatus(int loginStatus){
		Editor editor = preferences.edit();
		editor.putInt(loginStatusKey, loginStatus);
		editor.commit();
	}

    public String getReverseLogin() {
        return reverseLogin;
    }
    
    public void setReverseLogin(String login) {
        saveString(reverseLoginKey, login);
        this.reverseLogin = login;
    }
    public String getReversePassword(){
        return reversePassword;
    }
    
    public void setReversePassword(String pwd){
        saveString(reversePasswordKey, pwd);
        this.reversePassword = pwd;
    }
	
    public void setRememberPassword(boolean status){
        saveBoolean(rememberPasswordKey, status);
        this.rememberPassword = status;
    }
    
    public boolean getRememberPassword()
    {
        return rememberPassword;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }
    
    public void setKeystorePassword(String password) {
        saveString(keystorePasswordKey, password);
        keystorePassword = password;
    }
    
    /**
     * Resets the cached fields and then writes each default back to preferences, one commit per
     * key. The keystore password and the login status are left untouched, so a stored status
     * survives this call. The login key receives the just-cleared field, which is the empty
     * string.
     */
    public void clearCredentials() {
        publicServerUrl = "";
        privateServerUrl = "";
        login = "";
        password = "";
        reverseLogin = "";
        reversePassword = "";
        rememberPassword = true;
        listCertif = new HashSet<String>();
        
        saveString(publicUrlKey, "");
        saveString(privateUrlKey, "");
        saveString(loginKey, login);
        saveString(PASSWORD, "");
        saveString(reverseLoginKey, "");
        saveString(reversePasswordKey, "");
        saveBoolean(rememberPasswordKey, true);
        setListCertif(listCertif);
    }
    
    public HashSet<String> getListCertif() {
        return listCertif;
    }

    /**
     * Stores and caches the very set instance passed in, so the caller and this object share it.
     */
    public void setListCertif(HashSet<String> listCertif) {
        Editor editor = preferences.edit();
        editor.putStringSet(certificatesKey, listCertif);
        editor.commit();
        this.listCertif = listCertif;
        
    }
    
	public boolean isValid()
	{
		return true;
	}



}
