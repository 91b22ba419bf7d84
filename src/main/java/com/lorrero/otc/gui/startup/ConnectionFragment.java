/*
 * Shows the splash logo animation and the login form, checks the form and starts the login.
 * onCreateView inflates the layout, binds the inputs, wires the connect, QR code and remote access
 * buttons, and schedules the splash animation. The connect button and the send key of either
 * password field both lead to attemptLogin. attemptLogin runs validateInput and, when it passes,
 * saves every form value into the current User before calling onLoginRequest. update may be called
 * before or after the view exists: it always stores the values in fields and writes them to the
 * inputs only once they are bound, and onViewCreated applies the stored values again. showError
 * turns a login failure message into a toast.
 */
package com.lorrero.otc.gui.startup;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.User;

/**
 * Fragment holding the splash screen and the login form.
 */
public class ConnectionFragment extends Fragment
{

  private final static String TAG = "ConnectionFragment";

  /**
   * Host activity, captured in onCreateView; toasts, fonts and strings come from it, and showError
   * shows nothing while it is still null.
   */
  private Activity activity;
  private EditText privateServerUriInput;
  private EditText publicServerUriInput;
  private EditText loginInput;
  private EditText passwordInput;

  /**
   * Credentials of the remote access section, whose layout the reverse credentials button shows
   * and hides.
   */
  private EditText reverseLoginInput;
  private EditText reversePasswordInput;

  private CheckBox rememberPasswordCheckBox;

  private View loginAluIcon;
  /**
   * Views moved by the splash animation: the large logo shrinks and is then hidden, the mini logo
   * replaces it, and the connection panel slides in from below.
   */
  private View splashScreenLogo;
  private View miniSplashScreenLogo;
  private View splashScreenConnection;

  private View fragmentView;

  // values shown in the form, applied again to the inputs in onViewCreated
  private String privateServerUrl = "";
  private String publicServerUrl = "";
  private String login = "";
  private String password = "";
  private String reverseLogin = "";
  private String reversePassword = "";
  /**
   * Defaults to true, so the checkbox starts checked until update supplies another value.
   */
  private boolean rememberPassword = true;

  //
  //
  // Start of Fragment life cycle
  //
  //

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState)
  {

    // NB: 3rd argument MUST be false
    this.fragmentView = inflater.inflate(R.layout.connection_fragment, container, false);

    OLog.getLogger().verbose(TAG, "<lc> onCreateView");

    activity = this.getActivity();

    if (this.fragmentView == null) {
      OLog.getLogger().error(ConnectionFragment.TAG, "Can't inflate Fragment");
    }


    // Manage splash screen animation
    final Handler handler = new Handler();
    // The 500 ms delay runs the animation after the view has been laid out; createSplashAnimation
    // reads view widths and heights, which are still zero before the first layout pass. Adding the
    // set's own 1200 ms offset, the logo starts shrinking about 1.7 s after this point.
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {

        ConnectionFragment.this.startSplashAnimation();
      }
    }, 500);

    this.privateServerUriInput = (EditText) this.fragmentView.findViewById(R.id.private_server_uri);
    this.publicServerUriInput = (EditText) this.fragmentView.findViewById(R.id.public_server_uri);
    this.loginInput = (EditText) this.fragmentView.findViewById(R.id.otc_login);
    this.passwordInput = (EditText) this.fragmentView.findViewById(R.id.otc_password);

    this.reverseLoginInput = (EditText) this.fragmentView.findViewById(R.id.otc_reverse_login);
    this.reversePasswordInput = (EditText) this.fragmentView.findViewById(R.id.otc_reverse_password);

    this.rememberPasswordCheckBox = (CheckBox) this.fragmentView.findViewById(R.id.remember_password);

    // The font file path comes from a string resource and is loaded from the app's assets; it is
    // applied to the six text inputs and to the connect and QR code buttons, but not to the remote
    // access button.
    final Typeface textFont = Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string.roboto_regular));
    this.privateServerUriInput.setTypeface(textFont);
    this.publicServerUriInput.setTypeface(textFont);
    this.loginInput.setTypeface(textFont);
    this.passwordInput.setTypeface(textFont);

    this.reverseLoginInput.setTypeface(textFont);
    this.reversePasswordInput.setTypeface(textFont);

    this.loginAluIcon = this.fragmentView.findViewById(R.id.login_alu_icon);
    this.splashScreenLogo = this.fragmentView.findViewById(R.id.splash_screen_logo);
    this.miniSplashScreenLogo = this.fragmentView.findViewById(R.id.mini_splash_screen_logo);
    this.splashScreenConnection = this.fragmentView.findViewById(R.id.splash_screen_connection);

    final Button connectButton = (Button) this.fragmentView.findViewById(R.id.connect_button);
    final Button qrCodeButton = (Button) this.fragmentView.findViewById(R.id.qr_code_button);

    final Button reverseCredentialsButton = (Button) this.fragmentView.findViewById(R.id.btn_display_reverse_credentials);

    connectButton.setTypeface(textFont);
    qrCodeButton.setTypeface(textFont);

    // Pressing send on the keyboard clicks the connect button, so the keyboard and the button
    // share one login flow; any other action returns false and keeps its default handling.
    this.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
      {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEND) {
          // connect when the send action is triggered
          connectButton.performClick();
          handled = true;
        }
        return handled;
      }
    });

    // Same send handling for the remote access password field.
    this.reversePasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
      {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEND) {
          // connect when the send action is triggered
          connectButton.performClick();
          handled = true;
        }
        return handled;
      }
    });

    connectButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View paramView)
      {
        // The network flag is set to available on every click, even when validation fails
        // afterwards; the soft keyboard is hidden before validation and login run.
        OtcApplication.getInstance().getNetWorkAccess().seNetworkAvailable(true);
        OLog.getLogger().info(TAG, "<From GUI><c> Start login");
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(paramView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        ConnectionFragment.this.attemptLogin();
      }
    });

    qrCodeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View paramView)
      {
        OLog.getLogger().info(TAG, "<From GUI><c> Start scanning Qr code");
        // Assumes the host is MainActivity; any other host makes this cast throw
        // ClassCastException.
        final MainActivity mainActivity = (MainActivity) getActivity();
        // Runtime camera permission exists from API 23 (M); below that it is granted at install,
        // so scanning starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // When the permission is missing, only the request with code 3 is sent; startScanQrCode
          // is not called on that path.
          if (mainActivity.checkSelfPermission(Manifest.permission.CAMERA) !=
              PackageManager.PERMISSION_GRANTED) {
            if (mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
              // TODO
              // explain to the user why the camera permission is required
            }

            // 3 is the camera permission request code
            mainActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
          } else {
            // CAMERA permission is already granted, so we start Qr code capture
            mainActivity.startScanQrCode();
          }
        } else {
          mainActivity.startScanQrCode();
        }
      }
    });

    reverseCredentialsButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View paramView)
      {
        final LinearLayout linearLayoutReverseAccessLogin =
                (LinearLayout) ConnectionFragment.this.fragmentView.findViewById(R.id.layout_reverse_credentials);

        // Anything that is not GONE, INVISIBLE included, counts as shown. The first click on a
        // GONE section reveals it and switches the label to the hide text; the next click hides it
        // again.
        if (linearLayoutReverseAccessLogin.getVisibility() == View.GONE) {
          linearLayoutReverseAccessLogin.setVisibility(View.VISIBLE);
          reverseCredentialsButton.setText(ConnectionFragment.this.activity.getString(R.string.hide_remote_access));
        } else {
          linearLayoutReverseAccessLogin.setVisibility(View.GONE);
          reverseCredentialsButton.setText(ConnectionFragment.this.activity.getString(R.string.show_remote_access));
        }
      }
    });

    return this.fragmentView;
  }

  /**
   * Stores the seven form values and, when every input and the checkbox are already bound, writes
   * them into the views. Before onCreateView has run the views are null, so only the fields change
   * and onViewCreated writes them later. After it, the inputs are overwritten at once, replacing
   * anything the user typed.
   */
  public void update(final String privateServerUrl, final String publicServerUrl, final String login, final String password, final String reverseLogin, final String reversePassword, final boolean rememberPassword)
  {
    this.publicServerUrl = publicServerUrl;
    this.privateServerUrl = privateServerUrl;
    this.login = login;
    this.password = password;
    this.reverseLogin = reverseLogin;
    this.reversePassword = reversePassword;
    this.rememberPassword = rememberPassword;


    if ((this.publicServerUriInput != null) && (this.privateServerUriInput != null) && (this.loginInput != null) && (this.passwordInput != null) && (this.reverseLoginInput != null) &&
            (this.reversePasswordInput != null) && (this.rememberPasswordCheckBox != null)) {
      this.publicServerUriInput.setText(publicServerUrl);
      this.privateServerUriInput.setText(privateServerUrl);
      this.loginInput.setText(login);
      this.passwordInput.setText(password);
      this.reverseLoginInput.setText(reverseLogin);
      this.reversePasswordInput.setText(reversePassword);
      this.rememberPasswordCheckBox.setChecked(rememberPassword);
    }
  }


  /**
   * Runs right after onCreateView returns, when all inputs are bound, so values given to update
   * earlier reach the form here.
   */
  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState)
  {
    update(this.privateServerUrl, this.publicServerUrl, this.login, this.password, this.reverseLogin, this.reversePassword, this.rememberPassword);

    super.onViewCreated(view, savedInstanceState);
  }


  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  /**
   * launch animation of the Spash sceen
   */
  private void startSplashAnimation()
  {
    // Both animations start at the same moment. The slide-in waits 1000 ms and the logo 1200 ms,
    // and both end 2000 ms after this call.
    this.splashScreenLogo.startAnimation(createSplashAnimation());

    this.splashScreenConnection.startAnimation(createSlideInAnimation());
  }

  /**
   * @return an animation which reduces and translates an image
   */
  private Animation createSplashAnimation()
  {
    // true makes both child animations share the set's linear interpolator. The set runs from 1200
    // ms to 2000 ms after it starts. fillAfter false drops the transform at the end, which is why
    // onAnimationEnd hides the big logo and shows the mini one.
    final AnimationSet set = new AnimationSet(true);

    set.setStartOffset(1200);
    set.setDuration(800);
    set.setInterpolator(new LinearInterpolator());
    set.setFillAfter(false);

    set.setAnimationListener(new Animation.AnimationListener()
    {

      @Override
      public void onAnimationStart(final Animation arg0)
      {
        // At the start of the shrink both views become visible, and the connection panel gets new
        // MATCH_PARENT params whose top margin is a quarter of the logo height, e.g. 50 px for a
        // 200 px logo. These params replace any that came from the layout file.
        ConnectionFragment.this.splashScreenLogo.setVisibility(View.VISIBLE);
        ConnectionFragment.this.splashScreenConnection.setVisibility(View.VISIBLE);

        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);


        lp.setMargins(0, ConnectionFragment.this.splashScreenLogo.getHeight() / 4, 0, 0);
        ConnectionFragment.this.splashScreenConnection.setLayoutParams(lp);
      }

      @Override
      public void onAnimationRepeat(final Animation arg0)
      {
        // Do nothing
      }

      @Override
      public void onAnimationEnd(final Animation arg0)
      {
        ConnectionFragment.this.splashScreenLogo.setVisibility(View.GONE);
        ConnectionFragment.this.miniSplashScreenLogo.setVisibility(View.VISIBLE);
      }
    });

    // The scale halves width and height, pivoting on the logo's horizontal centre and the top of
    // its parent. The translation keeps a fixed X offset and moves Y to 0, using sizes read when
    // this method runs, with integer division. For a 1080 x 1920 fragment and a 400 x 400 logo, X
    // stays at 340 px and Y goes from 760 px to 0.
    set.addAnimation(new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_PARENT, 0f));

    // Manage translation from the center of the stage
    set.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, (this.fragmentView.getWidth() / 2) - (this.splashScreenLogo.getWidth() / 2), Animation.ABSOLUTE, (this.fragmentView.getWidth() / 2) - (this.splashScreenLogo.getWidth() / 2), Animation.ABSOLUTE, (this.fragmentView.getHeight() /
        2) - (this.splashScreenLogo.getHeight() / 2), Animation.ABSOLUTE, 0));

    return set;
  }

  /**
   * @return an animation which move login_alu_icon to the bottom of the form panel
   */
  @SuppressWarnings("unused")
  private Animation createLoginIconAnimation()
  {
    final TranslateAnimation trlateAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.ABSOLUTE, this.fragmentView.getHeight() - this.loginAluIcon.getHeight(), Animation.ABSOLUTE, 0f);

    trlateAnim.setStartOffset(1000);
    trlateAnim.setDuration(1000);
    trlateAnim.setInterpolator(new LinearInterpolator());
    trlateAnim.setFillAfter(true);

    return trlateAnim;
  }

  /**
   * @return an animation which translates from below display to origin
   */
  private Animation createSlideInAnimation()
  {
    // Y starts one own height below the laid-out position (RELATIVE_TO_SELF 1) and ends on it; X
    // does not move. fillAfter true keeps the end state, which is the view's normal position.
    final TranslateAnimation trlateAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);

    trlateAnim.setStartOffset(1000);
    trlateAnim.setDuration(1000);
    trlateAnim.setInterpolator(new LinearInterpolator());
    trlateAnim.setFillAfter(true);

    return trlateAnim;
  }

  /**
   * Saves the form values and requests the login if they are valid.
   */
  protected void attemptLogin()
  {
    // The user is fetched before validation but written to only when every check passes; on
    // failure validateInput has already shown a toast and nothing is saved.
    final User activeUser = OtcApplication.getInstance().getUser_2();

    if (this.validateInput()) {

      // Values are read from the inputs, not from the fields that update set, so anything edited
      // since the last update is what gets saved.
      activeUser.savePublicServerUrl(this.publicServerUriInput.getText().toString());
      activeUser.savePrivateServerUrl(this.privateServerUriInput.getText().toString());
      activeUser.saveLogin(this.loginInput.getText().toString());
      activeUser.saveReverseLogin(this.reverseLoginInput.getText().toString());
      activeUser.savePassword(this.passwordInput.getText().toString());
      activeUser.saveReversePassword(this.reversePasswordInput.getText().toString());
      activeUser.saveRememberPassword(this.rememberPasswordCheckBox.isChecked());

      // Called only after all seven values above have been saved.
      OtcApplication.getOnScreenDisplayStateContext().onLoginRequest();

    }
    else {
      OLog.getLogger().info(ConnectionFragment.TAG, "Login cancelled no Mgr available");
    }
  }

  /**
   * @return true if the server urls, the login and the password are valid
   */
  protected boolean validateInput()
  {
    boolean isFormOk = false;

    final String publicServerUrl = this.publicServerUriInput.getText().toString();
    final String privateServerUrl = this.privateServerUriInput.getText().toString();
    // Both URLs empty is its own error; if only one is empty, the branches below decide.
    if (publicServerUrl.isEmpty() && privateServerUrl.isEmpty()) {
      Toast.makeText(this.activity, R.string.config_error_no_url, Toast.LENGTH_SHORT).show();
    }
    else {
      // if the public url is empty, we check the private url at least
      if (publicServerUrl.isEmpty()) {
        // Only the private URL is checked here, since the public one is empty and not required.
        if (!this.isValidServerUrl(privateServerUrl)) {
          Toast.makeText(this.activity, R.string.config_error_invalid_private_url, Toast.LENGTH_SHORT).show();
        }
        else if (TextUtils.isEmpty(this.loginInput.getText().toString())) {
          // No login specified
          Toast.makeText(this.activity, R.string.config_error_no_loginpassword, Toast.LENGTH_SHORT).show();
        }
        else if (TextUtils.isEmpty(this.passwordInput.getText().toString())) {
          // No password specified
          Toast.makeText(this.activity, R.string.config_error_no_loginpassword, Toast.LENGTH_SHORT).show();
        }
        else {
          isFormOk = true;
        }
      }
      else {
        // at this moment, we are pretty sure that the public url is not empty
        if (privateServerUrl.isEmpty()) {
          Toast.makeText(this.activity, R.string.config_error_invalid_private_url, Toast.LENGTH_SHORT).show();
        }
        else {
          // Public validity, then private validity, then login, then password; the first failure
          // decides the message, and login and password share one message.
          if (!this.isValidServerUrl(publicServerUrl)) {
            Toast.makeText(this.activity, R.string.config_error_invalid_public_url, Toast.LENGTH_SHORT).show();
          }
          else {
            if (!this.isValidServerUrl(privateServerUrl)) {
              Toast.makeText(this.activity, R.string.config_error_invalid_private_url, Toast.LENGTH_SHORT).show();
            }
            else {
              if (TextUtils.isEmpty(this.loginInput.getText().toString())) {
                // No login specified
                Toast.makeText(this.activity, R.string.config_error_no_loginpassword, Toast.LENGTH_SHORT).show();
              }
              else {
                if (TextUtils.isEmpty(this.passwordInput.getText().toString())) {
                  // No password specified
                  Toast.makeText(this.activity, R.string.config_error_no_loginpassword, Toast.LENGTH_SHORT).show();
                }
                else {
                  isFormOk = true;
                }
              }
            }
          }
        }
      }
    }
    return isFormOk;
  }

  /**
   * Checks URL validity with URLUtil, after replacing an http:// or https:// prefix by http://
   * 
   * @param urlString
   * @return true if the url is valid
   */
  private boolean isValidServerUrl(String urlString)
  {
    String urlValue = urlString;
    if (urlString.startsWith("http://")) {
      urlValue = urlString.replace("http://", "");
    }
    else if (urlString.startsWith("https://")) {
      urlValue = urlString.replace("https://", "");
    }
    return !urlValue.isEmpty() && URLUtil.isValidUrl("http://" + urlValue);
  }

  public void showError(final String tag, final String message, final String comment)
  {
    String errorString;
    // Every failure is logged, whether or not a toast follows.
    OLog.getLogger().verbose(ConnectionFragment.TAG, "login failed " + message + " Comment: " + comment);

    // The toast appears only when the activity is set and the application reports the certificate
    // as cancelled or accepted; otherwise nothing is shown. message must not be null, since
    // startsWith is called on it.
    if ((this.activity != null) && OtcApplication.isCertificateCancelledOrAccepted()) {
      // Prefixes are matched in order and the first match wins; ERROR_SERVICE_UNAVAILABLE is
      // tested before ERROR_SERVICE, which would also match it. Some branches append ": " and the
      // comment, so ERROR_LICENSE_REQUIRED with comment "x" gives the licence text followed by ":
      // x".
      if (message.startsWith("SERVER_FAILURE_UNREACHABLE")) {
        errorString =  this.activity.getString(R.string.login_error_server_unreachable);
      } else if (message.startsWith("SERVER_FAILURE_LOCATOR_SERVICE_TAGS")) {
        errorString =  this.activity.getString(R.string.login_error_locator_service_tags);
      } else if (message.startsWith("REMOTE_LOCATOR_SERVICE_TAGS")) {
        errorString =  this.activity.getString(R.string.login_error_remote_locator_service_tags);
      } else if (message.startsWith("PUBLIC_LOCATOR_SERVICE_TAGS")) {
        errorString =  this.activity.getString(R.string.login_error_public_locator_service_tags);
      } else if (message.startsWith("LOCATOR_SERVICE_TAGS")) {
        errorString =  this.activity.getString(R.string.login_error_locator_service_tags) + ": " + comment;
      } else if (message.startsWith("ERROR_LICENSE_REQUIRED")) {
        errorString =  this.activity.getString(R.string.login_error_licence_required) + ": " + comment;
      } else if (message.startsWith("ERROR_SERVICE_UNAVAILABLE")) {
        errorString =  this.activity.getString(R.string.login_error_service_unavailable) + ": " + comment;
      } else if (message.startsWith("ERROR_BAD_PARAMETER_VALUE")) {
        errorString =  this.activity.getString(R.string.login_error_bad_parameter_value) + ": " + comment;
      } else if (message.startsWith("ERROR_SERVICE")) {
        errorString =  this.activity.getString(R.string.login_error_service) + ": " + comment;
      } else if (message.startsWith("SERVER_FAILURE_FWK_SERVICE_LOGIN")) {
        errorString =  this.activity.getString(R.string.login_error_server_failure_fwk_service_login) + ": " + comment;
      } else if (message.startsWith("ERROR_UNEXPECTED")) {
        errorString =  this.activity.getString(R.string.login_error_unexpected) + ": " + comment;
      } else if (message.startsWith("ERROR_AUTHENTICATION_FAILED")) {
        errorString =  this.activity.getString(R.string.login_error_authentication_failed);
      } else if (message.startsWith("Failed to load Middleware")) {
        errorString =  this.activity.getString(R.string.login_error_failed_to_load_mw);
      } else if (message.startsWith("ERROR_SERVICE")) {
        errorString =  this.activity.getString(2131165451) + ": " + comment;
      } else if (message.startsWith("ERROR_UNABLE_TO_CONNECT_TO_SERVER")) {
        errorString =  this.activity.getString(R.string.login_error_unable_to_connect_to_server);
      } else if (message.startsWith("onConnectionMgr_ServerReachable")) {
        errorString =  this.activity.getString(R.string.login_error_server_reachable_again);
      } else {
        // An unknown prefix shows the raw text, e.g. message "FOO" and comment "bar" give "login
        // failed", a newline, then "FOO comment: bar".
        errorString = "login failed\n" + message + " comment: " + comment;
      }
      Toast.makeText(activity, errorString, Toast.LENGTH_SHORT).show();
    }

  }

}
