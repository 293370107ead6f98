/*
 * Polls one URL monitor on a background thread, stores the result, then uploads the monitor's
 * pending results to the server in batches. The task ends early when the device is offline (before
 * polling) or when no login keys exist (after storing). For non-discovery monitors a second copy
 * of each result is kept as the monitor's single last-data row, which is never uploaded. For
 * discovery monitors, once uploading finishes, the agent service is asked to reload its
 * configuration.
 */
package com.talrazo.android.agent;

import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.talrazo.android.agent.db.DaoSession;
import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorData;
import com.talrazo.android.agent.db.UrlMonitorDataDao;
import com.talrazo.android.agent.util.Android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.Args;

final class UrlMonitorTask implements Runnable {

  private static final String TAG = "UrlMonitorTask";

  private final UrlMonitor urlMonitor;

  UrlMonitorTask(final UrlMonitor urlMonitor) {
    this.urlMonitor = Args.notNull(urlMonitor, "urlMonitor");
  }

  @Override
  public void run() {
    // Lowers the thread priority so polling and uploading don't compete with the UI thread.
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

    // Without a connection the task ends before polling, storing or uploading anything.
    if (!Android.isConnected(AgentApplication.getContext())) {
      return;
    }

    final UrlMonitorData urlMonitorData = new UrlMonitorPoller(urlMonitor).call();

    // Insert the data into the database since we have anything
    final DaoSession daoSession = DaoHelper.getDaoMaster(AgentApplication.getContext()).newSession();
    daoSession.insertOrReplace(urlMonitorData);
    // Detaching lets the same object be inserted again below as a separate row without the
    // session's identity scope still tying it to the first row.
    daoSession.getUrlMonitorDataDao().detach(urlMonitorData);

    // Save on disk the last data of the URL
    if (!urlMonitor.getDiscovery()) {
      // A null id makes insertOrReplace add a new row, and greenDAO writes the new row id back
      // into the entity; the delete below relies on that id to spare this copy.
      urlMonitorData.setId(null);
      urlMonitorData.setLastData(true);
      daoSession.insertOrReplace(urlMonitorData);
      daoSession.getUrlMonitorDataDao().detach(urlMonitorData);

      // remove previous last data since it is stored in the on-disk list of data
      daoSession.queryBuilder(UrlMonitorData.class)
          .where(UrlMonitorDataDao.Properties.LastData.eq(true),
                 UrlMonitorDataDao.Properties.UrlMonitorKey.eq(urlMonitorData.getUrlMonitorKey()),
                 UrlMonitorDataDao.Properties.Id.notEq(urlMonitorData.getId()))
          .buildDelete()
          .executeDeleteWithoutDetachingEntities();
    }

    final LoginHelper.Keys keys = LoginHelper.getKeys(AgentApplication.getContext(), null);
    // The user isn't logged in
    if (keys == null) return;

    // Pending rows for this monitor, oldest first; the last-data copy is excluded so it is never
    // uploaded or deleted here.
    final List<UrlMonitorData> urlMonitorDataList = daoSession.queryBuilder(UrlMonitorData.class)
        .where(UrlMonitorDataDao.Properties.LastData.notEq(true))
        .where(UrlMonitorDataDao.Properties.UrlMonitorKey.eq(urlMonitor.getKey()))
        .orderAsc(UrlMonitorDataDao.Properties.Time)
        .list();

    try {
      final ArrayList<UrlMonitorData> batch = new ArrayList<>();
      final Iterator<UrlMonitorData> iterator = urlMonitorDataList.iterator();
      int i = 0;
      while (iterator.hasNext()) {
        batch.add(iterator.next());

        // Keeps collecting until BATCH_SIZE rows are gathered or the list runs out; for example,
        // 45 pending rows go up as batches of 20, 20 and 5.
        if (++i < BATCH_SIZE && iterator.hasNext()) {
          continue;
        }

        try {
          UploadHelper.uploadXmlResponse(
              UploadHelper.getXmlUrlMonitorResponse(
                  urlMonitor,
                  batch,
                  keys.agentKey),
              keys.apiKey,
              keys.agentKey);
        } catch (UploadHelper.XmlResponseException e) {
          // the batch is deleted even if the upload failed
        } catch (ClientProtocolException e) {
          // the batch is deleted even if the upload failed
        }
        // Reached only when the upload returned or failed with one of the two caught exceptions;
        // an IOException skips this, so the current and later batches stay stored.
        daoSession.getUrlMonitorDataDao().deleteInTx(batch);
        batch.clear();
        i = 0;
      }

      // The configuration reload is requested only after every batch has been handled.
      if (urlMonitor.getDiscovery()) {
        final Intent intent = new Intent(AgentApplication.getContext(), AgentService.class);
        intent.putExtra(AgentService.KEY_COMMAND, AgentService.COMMAND_LOAD_CONFIGURATION);


        // From Android O on, a service started from the background must be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          AgentApplication.getContext().startForegroundService(intent);
        } else {
          AgentApplication.getContext().startService(intent);
        }
      }
    } catch (IOException e) {
      // upload aborted, the remaining data stays in the database
    }
  }

  UrlMonitor getUrlMonitor() {
    return urlMonitor;
  }

  /**
   * Maximum number of rows sent in one upload request.
   */
  private static final int BATCH_SIZE = 20;
}
