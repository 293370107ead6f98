/*
 * Runs the monitoring agent as a service driven by command intents. Starting monitoring creates a
 * single-thread task executor for periodic status uploads and configuration loads, and a monitor
 * executor with a preference-defined thread count that runs one UrlMonitorTask per URL monitor.
 * loadConfig fetches configuration, stores it in the database within a transaction, and then
 * reconciles the scheduled tasks with the stored monitors, all under configLock. Stopping shuts
 * down both executors and waits for them, then releases the wake lock and stops the service.
 * Logging out stops monitoring and deletes the keys and all stored data.
 */
package com.talrazo.android.agent;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.talrazo.android.agent.db.DaoSession;
import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorDao;
import com.talrazo.android.agent.db.UrlMonitorData;
import com.talrazo.android.agent.db.UrlMonitorDataDao;
import com.talrazo.android.agent.util.Android;
import com.talrazo.android.agent.util.CrashingScheduledThreadPoolExecutor;
import com.talrazo.android.agent.util.Utils;

import de.greenrobot.dao.query.WhereCondition;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import junit.framework.AssertionFailedError;

import org.apache.http.client.methods.HttpGetHC4;

public final class AgentService extends Service {
  // Commands
  public static final String COMMAND_LOAD_CONFIGURATION =
      "load_configuration";
  public static final String COMMAND_LOGOUT =
      "logout";
  public static final String COMMAND_START_MONITORING =
      "start_monitoring";
  public static final String COMMAND_STOP_MONITORING =
      "stop_monitoring";
  // Intent keys
  public static final String KEY_COMMAND = "command";
  private static final String TAG = "AgentService";
  /**
   * Used as a fixed delay, so 300 seconds pass between the end of one upload and the start of the
   * next.
   */
  private static final long AGENT_STATUS_UPDATE_INTERVAL_SECONDS = 300L;  // Upload agent status every 300 seconds of time
  private static final long CONFIG_UPDATE_INTERVAL_SECONDS = 300L;  // Load config every 300 seconds of time
  /**
   * Must match the channel registered by AgentApplication, or the foreground notification has no
   * channel on Android O and later.
   */
  public static final String DEFAULT_CHANNEL_ID = "com.talrazo.android.agent.Default";
  /**
   * Serializes loadConfig, which runs on the task executor both from the periodic schedule and
   * from executeLoadConfig.
   */
  private final Object configLock = new Object();
  /**
   * Volatile because it is written by start and stop on the command thread and read by loadConfig
   * on executor threads.
   */
  private volatile boolean isMonitoring;
  /**
   * True only while stopMonitoring runs; it blocks both new starts and nested stops.
   */
  private boolean isStopping;
  private @Nullable PowerManager.WakeLock wakeLock;
  private int monitoringStartId;
  private @Nullable CrashingScheduledThreadPoolExecutor taskExecutor,
      monitorExecutor;
  /**
   * Maps each scheduled future to its task so that the future can be cancelled when its monitor
   * changes or is removed; null whenever monitoring is off.
   */
  private @Nullable HashMap<ScheduledFuture<?>, UrlMonitorTask> urlMonitorTasks;

  @Override
  public void onCreate() {
    // Create the wake lock held while monitoring.
    wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every command is a start request. The newest id is remembered so that stopSelfResult stops
    // the service only if no newer request has arrived since.
    monitoringStartId = startId;
    // Switching on a null String throws NullPointerException, so every intent must carry a command
    // extra.
    switch (intent.getStringExtra(KEY_COMMAND)) {
      case COMMAND_LOAD_CONFIGURATION:
        executeLoadConfig();
        return START_NOT_STICKY;
      case COMMAND_LOGOUT:
        logout();
        return START_NOT_STICKY;
      case COMMAND_START_MONITORING:
        startMonitoring();
        // Redelivering the start intent lets the system restart monitoring if the process is
        // killed.
        return START_REDELIVER_INTENT;
      case COMMAND_STOP_MONITORING:
        stopMonitoring();
        return START_NOT_STICKY;
    }
    throw new AssertionFailedError("Unhandled command: " + intent.getStringExtra(KEY_COMMAND));
  }

  @Override
  public @Nullable IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Queues a configuration load on the single task thread, behind any upload or load already
   * running; the request is dropped when monitoring is off.
   */
  private void executeLoadConfig() {
    // If there is no task executor, this service has not yet been notified to start monitoring.
    if (isMonitoring)
      taskExecutor.execute(new ConfigLoadTask());
  }

  /**
   * Returns early, with nothing changed, when no keys are stored, when the fetch fails, or when
   * parsing fails; in the parsing case the transaction is rolled back because
   * setTransactionSuccessful is never reached.
   */
  private void loadConfig() {
    @Nullable List<UrlMonitor> urlMonitors;

    synchronized (configLock) {
      // Ensure app is configured.
      @Nullable LoginHelper.Keys keys = LoginHelper.getKeys(this, null);
      if (keys == null) return;

      // Acquire new configuration.
      String config;
      try {
        config = ConfigurationHelper
            .getConfig(new HttpGetHC4(), keys.apiKey, keys.agentKey, Constants.AGENT_HOSTNAME, Utils.getFirstIPAddress(true));
      } catch (IOException e) {
        // Ignore; the stored configuration stays unchanged.
        return;
      }

      // Persist configuration and clean up orphaned data.
      DaoSession daoSession = DaoHelper.getDaoMaster(this).newSession();
      SQLiteDatabase db = daoSession.getDatabase();
      db.beginTransactionNonExclusive();  // Locks the database.
      try {
        // Write configuration to DB.
        {
          // Disposes of configuration reader before releasing transaction.
          StringReader configReader = new StringReader(config);
          try {
            ConfigurationHelper.updateUrlMonitors(configReader, daoSession);
          } catch (ConfigurationHelper.ConfigurationParseException e) {
            // Ignore; the transaction is not committed.
            return;
          }
          finally {
            configReader.close();
          }
        }

        // Remove data for URL monitors removed from configuration.
        daoSession.queryBuilder(UrlMonitorData.class)
            .where(
                new WhereCondition.StringCondition(
                    UrlMonitorDataDao.Properties.UrlMonitorKey.columnName + " NOT IN " +
                    "(SELECT " + UrlMonitorDao.Properties.Key.columnName + " FROM URL_MONITOR)"))
            .buildDelete()
            .executeDeleteWithoutDetachingEntities();

        // Ensure updates are flushed and new references to updated URL monitors are retrieved.
        urlMonitors = daoSession.loadAll(UrlMonitor.class);
        // The to-many lists are loaded here, while the session is still attached, because after
        // __setDaoSession(null) the detached entity cannot fetch them for the tasks that use it.
        for (UrlMonitor urlMonitor : urlMonitors) {
          // Referenced subordinate entities should be in consistent state to be scheduled.
          urlMonitor.resetUrlMonitorDataList();
          urlMonitor.getUrlMonitorHeaderList();
          urlMonitor.getUrlMonitorKeywordList();
          urlMonitor.getUrlMonitorPostParamList();

          // Detach the URL monitor from the session.
          daoSession.getUrlMonitorDao().detach(urlMonitor);
          urlMonitor.__setDaoSession(null);
        }

        // Reached only when parsing succeeded, so the configuration and the cleanup of orphaned
        // data commit together.
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }

      // If monitoring is underway, update monitoring tasks.
      if (isMonitoring) {
        // Remove invalidated or deleted task(s) from the schedule.
        Iterator<Map.Entry<ScheduledFuture<?>, UrlMonitorTask>> existingTaskEntryIterator =
            urlMonitorTasks.entrySet().iterator();
        while (existingTaskEntryIterator.hasNext()) {
          Map.Entry<ScheduledFuture<?>, UrlMonitorTask> existingTaskEntry =
              existingTaskEntryIterator.next();
          ScheduledFuture<?> existingScheduledFuture = existingTaskEntry.getKey();
          UrlMonitorTask existingTask = existingTaskEntry.getValue();

          boolean toKeep = false;
          findMatch:
          for (UrlMonitor urlMonitor : urlMonitors) {
            // Matches tasks by monitor key. A task is kept only if both its updated time and its
            // discovery value are unchanged; for example, a newer updated time cancels the old
            // future, and the scheduling loop below creates a fresh task from the new entity.
            // Monitors missing from the new configuration never match, so their tasks are removed.
            if (existingTask.getUrlMonitor().getKey().equals(urlMonitor.getKey())) {
              if (existingTask.getUrlMonitor().getUpdatedTime() ==
                  urlMonitor.getUpdatedTime() &&
                  existingTask.getUrlMonitor().getDiscovery() ==
                      urlMonitor.getDiscovery()) {
                toKeep = true;
              }
              break findMatch;
            }
          }

          if (!toKeep) {
            // cancel(false) lets a check that is already running finish, while stopping future
            // runs.
            existingScheduledFuture.cancel(false);
            existingTaskEntryIterator.remove();
          }
        }

        try {
          // Schedule new task(s).
          nextUrlMonitor:
          for (UrlMonitor urlMonitor : urlMonitors)
            if (urlMonitor.getInterval() > 0) {
              // Skip URL monitors that already have a scheduled task.
              for (UrlMonitorTask task : urlMonitorTasks.values())
                if (urlMonitor.getKey().equals(task.getUrlMonitor().getKey()))
                  continue nextUrlMonitor;

              UrlMonitorTask urlMonitorTask = new UrlMonitorTask(urlMonitor);
              urlMonitorTasks.put(
                  monitorExecutor.scheduleWithFixedDelay(
                      urlMonitorTask,
                      0L, urlMonitor.getInterval(),
                      TimeUnit.SECONDS),
                  urlMonitorTask);
            }
        } catch (RejectedExecutionException e) {
          // Ignore, because the monitor executor has been shut down.
        }

        // Repopulate monitoring activity.
        Intent broadcastIntent = new Intent();
        // Sent only while monitoring, after the task map has been updated.
        broadcastIntent.setAction(Constants.UPDATE_MONITOR_LIST);
        sendBroadcast(broadcastIntent);
      }
    }
  }

  /**
   * Stops monitoring first, which waits for every running task, so no task writes data while
   * deletion runs. The caller blocks until the deletion thread has finished; an interruption while
   * waiting becomes a RuntimeException.
   */
  public void logout() {
    if (isMonitoring)
      stopMonitoring();

    LoginHelper.deleteKeys(this, null);

    Thread deleteThread = new Thread(new Runnable() {
      @Override
      public void run() {
        DaoSession daoSession = DaoHelper.getDaoMaster(AgentService.this).newSession();
        SQLiteDatabase db = daoSession.getDatabase();
        db.beginTransactionNonExclusive();  // Locks the database.
        try {
          ConfigurationHelper.deleteConfig(daoSession);
          ConfigurationHelper.deleteData(daoSession);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
      }
    });
    deleteThread.start();
    try {
      deleteThread.join();
    } catch (InterruptedException e) {
      throw new RuntimeException("Interrupted while waiting for deletion.", e);
    }
  }

  private void startMonitoring() {
    // Does nothing while monitoring is active or a stop is in progress; without stored keys, the
    // flag stays false and nothing is started.
    if (!isMonitoring && !isStopping) {
      // Prevent device from sleeping to keep repeating monitors executing.
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      @Nullable LoginHelper.Keys keys = LoginHelper.getKeys(this, prefs);
      if (keys != null) {
        isMonitoring = true;
        wakeLock.acquire();

        Intent notificationIntent = new Intent(this, LauncherActivity.class)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setAction(Intent.ACTION_MAIN);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
            .setContentIntent(pendingIntent)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.agent_service_monitoring))
            .setSmallIcon(R.drawable.notification_icon_small)
            .setChannelId(DEFAULT_CHANNEL_ID)
            .setTicker(getString(R.string.app_name))
            .setAutoCancel(true)
            .setColor(getResources().getColor(R.color.appTheme))
            .build();
        // From Android 13 (TIRAMISU), the data-sync foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
          startForeground(Constants.NOTIFICATION_AGENT, notification);
        }
        else {
          startForeground(Constants.NOTIFICATION_AGENT, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }

        // Create task executor.
        taskExecutor = new CrashingScheduledThreadPoolExecutor(1);
        // With both policies false, shutdown drops pending periodic and delayed runs, so
        // awaitTermination in stopMonitoring waits only for runs already in progress.
        taskExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        taskExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

        // Create monitor executor.
        monitorExecutor = new CrashingScheduledThreadPoolExecutor(
            prefs.getInt(
                getString(R.string.preference_monitor_threads),
                getResources().getInteger(R.integer.preference_monitor_threads_default)));
        monitorExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        monitorExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

        // Create lists.
        urlMonitorTasks = new HashMap<>();

        // Start main agent activities.
        taskExecutor.scheduleWithFixedDelay(
                    new AgentStatusUpdateTask(),
                    0L, AGENT_STATUS_UPDATE_INTERVAL_SECONDS,
                    TimeUnit.SECONDS);
        taskExecutor.scheduleWithFixedDelay(
                    new ConfigLoadTask(),
                    0L, CONFIG_UPDATE_INTERVAL_SECONDS,
                    TimeUnit.SECONDS);
      }
    }
  }

  private void stopMonitoring() {
    // Waits with no practical time limit for running checks and loads to finish before it returns.
    if (isMonitoring && !isStopping) {
      // Prevent further start and stop operations.
      isStopping = true;
      isMonitoring = false;

      // Stop the monitor and task executors.
      monitorExecutor.shutdown();
      taskExecutor.shutdown();
      try {
        monitorExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        taskExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
      } catch (InterruptedException e) {
        throw new RuntimeException("Interrupted while awaiting termination.", e);
      }

      // Null out collections.
      urlMonitorTasks = null;

      // Null out executors.
      monitorExecutor = null;
      taskExecutor = null;

      // Stop the service.
      stopForeground(true);
      wakeLock.release();
      // Stops the service only if no start request newer than monitoringStartId has arrived.
      stopSelfResult(monitoringStartId);

      // Cleared last so that a later start command can begin monitoring again.
      isStopping = false;
    }
  }

  /**
   * Builds the XML status for the agent key and uploads it with both keys; it does nothing when no
   * keys are stored.
   */
  private void updateAgentStatus() {
    @Nullable LoginHelper.Keys keys = LoginHelper.getKeys(this, null);
    if (keys == null) return;
    try {
      String xmlResponse = UploadHelper.getXmlAgentStatusResponse(keys.agentKey);
      UploadHelper.uploadXmlResponse(xmlResponse, keys.apiKey, keys.agentKey);
    } catch (UploadHelper.XmlResponseException |
        IOException e) {
      // Ignore; the status is uploaded again on the next scheduled run.
    }
  }

  /**
   * Runs at background thread priority and skips the upload when the device has no network
   * connection.
   */
  private final class AgentStatusUpdateTask implements Runnable {
    @Override
    public void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      if (!Android.isConnected(AgentService.this)) return;

      updateAgentStatus();
    }
  }

  /**
   * Same pattern as AgentStatusUpdateTask: background priority, and no config load without a
   * network connection.
   */
  private final class ConfigLoadTask implements Runnable {
    @Override
    public void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      if (!Android.isConnected(AgentService.this)) return;

      loadConfig();
    }
  }
}
