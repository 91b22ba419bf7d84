/*
 * Handles the WebView's HTTP authentication, client certificate and TLS error callbacks for a
 * Cordova engine. HTTP auth challenges are answered from credentials stored in the WebView or from
 * the user's reverse-proxy login. Client certificate requests take the first alias in the app's
 * delegate key manager that has both a key and a chain. SSL errors are checked against the app's
 * own trust store before falling back to a dialog on the UI thread of the activity held by the
 * display state context. Two static flags on OtcApplication carry the outcome:
 * certificateCancelledOrAccepted is cleared when an error arrives and set again on the early
 * cancel paths or when the user presses a dialog button, and certificateValid is set only when the
 * trust store accepts the certificate.
 */
package com.lorrero.otc.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.utils.ssl.DelegateKeyManager;
import com.lorrero.otc.utils.ssl.SSLInitException;
import com.lorrero.otc.utils.ssl.SSLUtil;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

@SuppressLint({"NewApi"})
public class OtcWebViewClient extends SystemWebViewClient {
  private static final String LOG_TAG = "OtcWebViewClient";

  public OtcWebViewClient(SystemWebViewEngine parentEngine) {
    super(parentEngine);
    // The flag starts true, so no certificate decision counts as pending until the first SSL error
    // clears it.
    OtcApplication.setCertificateCancelledOrAccepted(true);
  }

  // Picks credentials in three steps: reverse-proxy login when nothing is stored, then the stored
  // pair if the handler allows it, otherwise cancel.
  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
  {
    // The user record is read from the application context, so the challenge is answered with
    // whichever user the application currently holds.
    User user = ((OtcApplication)view.getContext().getApplicationContext()).getUser_2();

    OLog.getLogger().info(LOG_TAG, "<c> onReceivedHttpAuthRequest host:" + host + " realm: " + realm);

    // No stored credentials: try with the reverse proxy credentials
    if (view.getHttpAuthUsernamePassword(host, realm) == null)
    {
      // The reverse-proxy pair is sent and then stored for this host and realm, so a second
      // challenge for the same host/realm takes the stored-credentials branch instead. For
      // example, if the proxy rejects the pair, the next challenge finds it stored, and
      // useHttpAuthUsernamePassword returning false leads to cancel rather than an endless retry.
      handler.proceed(user.getReverseLogin(), user.getReversePassword());
      OLog.getLogger().info(LOG_TAG, "<c> getHttpAuthUsernamePassword = null trying with RP credentials : " + user.getReverseLogin());
      view.setHttpAuthUsernamePassword(host, realm, user.getReverseLogin(), user.getReversePassword());
    }
    else if (handler.useHttpAuthUsernamePassword()){
      // The stored value is a two-element array with the username at index 0 and the password at
      // index 1.
      handler.proceed(view.getHttpAuthUsernamePassword(host, realm)[0], view.getHttpAuthUsernamePassword(host, realm)[1]);
      OLog.getLogger().info(LOG_TAG, "<c> useHttpAuthUsernamePassword = true >>");
    }
    else
    {
      OLog.getLogger().info(LOG_TAG, "<c> useHttpAuthUsernamePassword = false>>");
      // Cancelling ends the challenge, so the page gets the server's authentication failure
      // instead of being asked again.
      handler.cancel();
    }
  }

  @Override
  @SuppressLint({"NewApi"})
  public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
    OLog.getLogger().verbose(LOG_TAG, "onReceivedClientCertRequest");

    DelegateKeyManager keyManager = SSLUtil.getSecurityContext().getDelegateKeyManager();
    String host = request.getHost();
    String[] keyTypes = request.getKeyTypes();
    int port = request.getPort();

    Principal[] principals = request.getPrincipals();
    OLog.getLogger().verbose(LOG_TAG, "<c> onReceivedClientCertRequest() host=" + host + " keyTypes=" + keyTypes + " port=" + port + " principals=" + principals);

    // A null key-type array is treated as empty, which skips the loop and cancels the request.
    for (String keyType : keyTypes != null ? keyTypes : new String[0]) {
      // Passing null issuers asks for every alias of this key type, whatever CA issued it.
      String[] aliases = keyManager.getClientAliases(keyType, null);
      OLog.getLogger().verbose(LOG_TAG, "<c> onReceivedClientCertRequest() aliases for keyType=" + keyType + " : " + aliases);
      if (aliases != null) {
        for (String alias : aliases) {
          OLog.getLogger().verbose(LOG_TAG, "<c> onReceivedClientCertRequest() request.proceed   keyType = " + keyType + "  alias = " + alias);
          PrivateKey pk = keyManager.getPrivateKey(alias);
          X509Certificate[] certificates = keyManager.getCertificateChain(alias);
          // An alias is used only when both its private key and a non-empty chain are present;
          // otherwise the search moves on to the next alias.
          if (pk != null && certificates != null && certificates.length > 0) {
            request.proceed(pk, certificates);
            return;
          }
        }
      }
    }

    OLog.getLogger().warn(LOG_TAG, "<c> onReceivedClientCertRequest() client Certificate not found");
    // Cancel sends the request on without a client certificate once no alias qualifies.
    request.cancel();
  }

  @Override
  public synchronized void onReceivedSslError(final WebView webView, final SslErrorHandler handler, final SslError error) {
    OLog.getLogger().warn(LOG_TAG, "<c> onReceivedSslError begin");
    // Both flags are cleared first, so until this error is settled the certificate counts as
    // neither decided nor valid.
    OtcApplication.setCertificateCancelledOrAccepted(false);
    OtcApplication.setCertificateValid(false);
    final Bundle bundle = SslCertificate.saveState(error.getCertificate());
    // The bundle written by saveState holds the certificate's encoded X.509 bytes under this key,
    // which the factory below parses.
    final byte[] bytes = bundle.getByteArray("x509-certificate");

    X509Certificate certificate;
    X509Certificate[] certificates = null;

    OLog.getLogger().info(LOG_TAG, "<c> onReceivedSslError error: " + error.toString());

    // An expired certificate skips parsing and the trust check entirely, leaving certificates
    // null, and goes straight to the informational dialog.
    if (error.getPrimaryError() != SslError.SSL_EXPIRED)
    {
      try {
        // If the bytes cannot be parsed, the request is cancelled and marked settled without
        // showing any dialog.
        certificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
        certificates = new X509Certificate[]{certificate};
        OLog.getLogger().verbose(LOG_TAG, "<c> issuer is " + certificate.getIssuerDN());
      } catch (CertificateException e) {
        OLog.getLogger().error(LOG_TAG, "<c> onReceivedSslError invalid server certificate" + error);
        handler.cancel();
        OtcApplication.setCertificateCancelledOrAccepted(true);
        return;
      }

      try {
        // Only the leaf certificate is checked against the app's trust store; a
        // CertificateException means it is not trusted there, and control falls through to the
        // dialog.
        SSLUtil.checkServerTrusted(certificates, "x509");
        // The trust store check does not look at the host name, so a trusted certificate is still
        // refused when the error set includes a host mismatch.
        if (error.hasError(SslError.SSL_IDMISMATCH)) {
          OLog.getLogger().error(LOG_TAG, "<c> onReceivedSslError certificate does not match host" + error);
          handler.cancel();
          OtcApplication.setCertificateCancelledOrAccepted(true);
          return;
        }
        // Proceeding loads the page over this connection; certificateValid records that the trust
        // store accepted it.
        handler.proceed();
        OtcApplication.setCertificateValid(true);
        return;
      } catch (CertificateException e) {
        // Not trusted: the user decides in the dialog below
      }
    }

    // With no activity there is nowhere to show a dialog, so the request is cancelled and marked
    // settled at once.
    if (OtcApplication.getOnScreenDisplayStateContext().getActivity() == null) {
      OLog.getLogger().warn(LOG_TAG, "<c> onReceivedSslError no activity");
      handler.cancel();
      OtcApplication.setCertificateCancelledOrAccepted(true);
    } else {
      // The anonymous class can capture only effectively final locals, and certificates is
      // assigned twice, so a copy is made here. It is null on the expired path.
      X509Certificate[] serverCertificates = certificates;
      // The dialog work is posted to the UI thread, so this method returns before the user
      // answers.
      OtcApplication.getOnScreenDisplayStateContext().getActivity().runOnUiThread(new Runnable() {
        public void run() {
          // On this branch the certificate parsed but failed the trust store check; the dialog
          // shows its issuer and validity dates and lets the user accept or reject it.
          if (error.getPrimaryError() != SslError.SSL_EXPIRED) {
            View appCertifView = LayoutInflater.from(webView.getContext()).inflate(R.layout.dialog_certif, null);
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(webView.getContext());
            URL url = null;


            try {
              url = new URL(error.getUrl());
            } catch (MalformedURLException e) {
              e.printStackTrace();
            }

            String hostname = url.getHost();
            // A URL without a host yields null here, and it is shown as an empty string.
            if (hostname == null) {
              hostname = "";
            }

            ((TextView) appCertifView.findViewById(R.id.certNameServerVal)).setText(hostname);
            ((TextView) appCertifView.findViewById(R.id.certNameVal)).setText(error.getCertificate().getIssuedBy().getCName());
            ((TextView) appCertifView.findViewById(R.id.certOrgVal)).setText(error.getCertificate().getIssuedBy().getOName());
            ((TextView) appCertifView.findViewById(R.id.certUnitVal)).setText(error.getCertificate().getIssuedBy().getUName());
            ((TextView) appCertifView.findViewById(R.id.certDateBeforeVal)).setText(dateFormat.format(error.getCertificate().getValidNotBeforeDate()));
            ((TextView) appCertifView.findViewById(R.id.certDateAfterVal)).setText(dateFormat.format(error.getCertificate().getValidNotAfterDate()));

            // The activity is looked up again because it may have changed, or lost focus, between
            // posting and running.
            Activity activity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
            if (activity != null && activity.hasWindowFocus()) {
              AlertDialog alert = (new OtcAlertDialog.Builder(activity)).setIcon(android.R.drawable.ic_lock_lock).setTitle(webView.getContext().getString(R.string.certificate_accept_title)).setView(appCertifView).setPositiveButton(R.string.certificate_accept, new DialogInterface.OnClickListener() {
                                                                                                                                                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                                                                                                                                                          OLog.getLogger().info(LOG_TAG, "<From GUI><c>  user accepts certificate");
                                                                                                                                                                                                                          OtcApplication.setCertificateCancelledOrAccepted(true);
                                                                                                                                                                                                                          try {
                                                                                                                                                                                                                            // Accepting adds the leaf certificate to the
                                                                                                                                                                                                                            // internal trust store, so a later
                                                                                                                                                                                                                            // checkServerTrusted call for the same certificate
                                                                                                                                                                                                                            // succeeds and that request proceeds. If adding
                                                                                                                                                                                                                            // fails, the error is only logged.
                                                                                                                                                                                                                            SSLUtil.addTrustedCertificate(serverCertificates);
                                                                                                                                                                                                                          } catch (SSLInitException e) {
                                                                                                                                                                                                                            OLog.getLogger().error(LOG_TAG, "<c> no way to add the certificate to internal trust store: " + e.getMessage());
                                                                                                                                                                                                                          }

                                                                                                                                                                                                                          // Forcing a reconnect lets a fresh load meet the
                                                                                                                                                                                                                          // updated trust store, since the current request was
                                                                                                                                                                                                                          // already cancelled when the dialog appeared.
                                                                                                                                                                                                                          OtcApplication.getOnScreenDisplayStateContext().onForceReconnect();
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                      }).setNegativeButton(R.string.certificate_reject, new DialogInterface.OnClickListener() {
                                                                                                                                                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                                                                                                                                                          OLog.getLogger().info(LOG_TAG, "<From GUI><c>  user rejectscertificate");
                                                                                                                                                                                                                          // Rejecting only marks the decision as settled; the
                                                                                                                                                                                                                          // request itself was cancelled when the dialog was
                                                                                                                                                                                                                          // shown.
                                                                                                                                                                                                                          OtcApplication.setCertificateCancelledOrAccepted(true);
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                      }).create();

              // Neither back nor outside taps dismiss the dialog, so one of the button handlers
              // always runs and sets the flag.
              alert.setCancelable(false);
              alert.setCanceledOnTouchOutside(false);
              alert.show();
              OtcApplication.getOnScreenDisplayStateContext().onShowConnection();
              // The handler is cancelled right after the dialog is shown instead of waiting for an
              // answer; acceptance takes effect through the trust store and the reconnect.
              handler.cancel();
            } else {
              OLog.getLogger().info(LOG_TAG, "<c> certificate displayed w/o activity => cancel");
              // Without a focused window the dialog is not shown and the request is cancelled; the
              // decided flag stays false on this path.
              handler.cancel();
            }
          } else {
            // Expired certificates get only an informational dialog with one OK button and no way
            // to accept.
            Activity activity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
            if (activity != null && activity.hasWindowFocus()) {
              OLog.getLogger().info(LOG_TAG, "<c> invalid certificate" + error.toString());
              AlertDialog.Builder builder = new OtcAlertDialog.Builder(activity);
              builder.setTitle(activity.getString(R.string.app_name));
              builder.setMessage(activity.getString(R.string.invalid_server_certificat, new Object[]{error.getUrl()}));
              builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                  OtcApplication.setCertificateCancelledOrAccepted(true);
                  OtcApplication.getOnScreenDisplayStateContext().onShowConnection();
                  // Here the request is cancelled only when OK is pressed, so it stays pending
                  // while the message is on screen.
                  handler.cancel();
                }
              });
              AlertDialog alertDialog = builder.create();
              alertDialog.setCancelable(false);
              alertDialog.setCanceledOnTouchOutside(false);
              alertDialog.show();
            } else {
              OLog.getLogger().info(LOG_TAG, "<c> certificate displayed w/o activity => cancel");
              handler.cancel();
            }
          }

        }
      });
      // This is logged right after posting, before the posted dialog work has run.
      OLog.getLogger().warn(LOG_TAG, "<c> onReceivedSslError end");
    }
  }

}
