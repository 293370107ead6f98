/*
 * Sends AgentService the start-monitoring command when a broadcast arrives, provided that login
 * keys are stored and the poller-enabled preference is true, or its resource default is true when
 * the preference is unset.
 */
package com.talrazo.android.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

public final class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    @Nullable LoginHelper.Keys keys = LoginHelper.getKeys(context, prefs);
    // Both conditions must hold; when no keys are stored, the preference is never read.
    if (keys != null &&
        prefs.getBoolean(
            context.getString(R.string.preference_poller_enabled),
            context.getResources().getBoolean(R.bool.preference_poller_enabled_default)))
    {
      Intent startIntent = new Intent(context, AgentService.class);
      startIntent.putExtra(AgentService.KEY_COMMAND, AgentService.COMMAND_START_MONITORING);
      // startForegroundService requires the service to call startForeground soon after starting;
      // AgentService does this in startMonitoring once it finds keys.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  // Since Android 8, the service is started as a foreground service.
        context.startForegroundService(startIntent);
      else
        context.startService(startIntent);
    }
  }
}
