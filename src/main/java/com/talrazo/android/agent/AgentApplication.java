/*
 * Sets up process-wide state at startup: it initializes the IAM OAuth SDK and Apptics, stores the
 * singleton instance and application context, registers the default notification channel on
 * Android O and later, and sets up the WebView user agent. getContext throws until onCreate has
 * stored the context, and onCreate throws if one is already stored, so the class expects exactly
 * one onCreate per process. The NotificationManager is fetched lazily and cached for channel
 * creation.
 */
package com.talrazo.android.agent;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.zoho.accounts.zohoaccounts.IAMConfig;
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK;
import com.zoho.apptics.common.Apptics;

public final class AgentApplication extends Application {
  /**
   * Same string as AgentService.DEFAULT_CHANNEL_ID, so the foreground monitoring notification is
   * posted to the channel created here.
   */
  public static final String DEFAULT_CHANNEL_ID = "com.talrazo.android.agent.Default";
  public static final String DEFAULT_CHANNEL_NAME = "Default";
  public static AgentApplication instance;
  /**
   * Volatile so that threads other than the one running onCreate see the stored context.
   */
  private static volatile Context applicationContext;
  private NotificationManager mManager;
  /**
   * Comma-separated scope list passed as-is to the IAM SDK init call.
   */
  public static String scopes="Site24x7.Account.ALL,Site24x7.Admin.ALL,Site24x7.Reports.ALL,Site24x7.Operations.ALL,Site24x7.Internal.ALL,Site24x7.Msp.ALL,Site24x7.Bu.ALL,zohocontacts.userphoto.READ";

  /**
   * Throws instead of returning null when called before onCreate has stored the context.
   */
  public static Context getContext() {
    if (applicationContext == null) {
      throw new IllegalStateException("Application Context not yet initialised.");
    }
    return applicationContext;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    initializeIamSdk();
    try {
      // Any exception from Apptics initialization is only printed, so startup continues without
      // it.
      Apptics.INSTANCE.init(this);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    instance = this;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createChannels();
    }
    // The class lock makes the null check and the assignment of the static context a single step.
    synchronized (AgentApplication.class) {
      if (applicationContext != null) {
        throw new IllegalStateException("Application Context already initialised. Application class may have been created twice.");
      }
      applicationContext = getApplicationContext();
      if (applicationContext == null) {
        throw new IllegalStateException("Application Context retrieval returned null.");
      }

    }
    Constants.initWebViewUserAgent(this);
  }

  public void initializeIamSdk(){
    // Resource strings are used as format templates; any exception here is swallowed, so a failed
    // setup leaves the SDK uninitialized without stopping application startup.
    try{
      String client_id = String.format(getResources().getString(R.string.c_id),"CLIENT_ID_PLACEHOLDER");
      String serverURL = String.format(getResources().getString(R.string.iam_server_url),Constants.SERVERNAMES.IAM_SERVER_URL_LIVE);
      IAMOAuth2SDK.getInstance(this).init(client_id,getString(R.string.poller_app_name), serverURL,getResources().getString(R.string.redirect_url), scopes, false);
      IAMConfig.Builder.getBuilder().setChromeTabColor(R.color.appTheme);
      IAMOAuth2SDK.getInstance(this).isCNSupported(true,true);
    }catch (Exception ignore){}
  }

  public void createChannels() {
    // Checked again because NotificationChannel exists only from API 26, and this public method
    // can be called directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // create android channels only on Android O and above
      NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

      // Configure the notification channel.
      defaultChannel.enableLights(true);
      defaultChannel.enableVibration(true);
      // Sets the notification light color for notifications posted to this
      // channel, if the device supports this feature.
      defaultChannel.setLightColor(Color.GREEN);
      defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      getManager().createNotificationChannel(defaultChannel);
    }
  }

  /**
   * Fetches the NotificationManager on first use and reuses it afterwards.
   */
  private NotificationManager getManager() {
    if (mManager == null) {
      mManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    return mManager;
  }

}
