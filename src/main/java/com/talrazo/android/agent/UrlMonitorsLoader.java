/*
 * Loads, off the main thread, every URL monitor ordered by label together with its stored
 * last-data result. The result is cached in a field: onStartLoading redelivers it or forces a
 * load, onStopLoading cancels a running load, and onReset clears the cache. Both a finished load
 * and a cancellation end as a UrlMonitorsResult, which carries either the map or an exception.
 */
package com.talrazo.android.agent;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.OperationCanceledException;

import com.talrazo.android.agent.db.DaoSession;
import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorDao;
import com.talrazo.android.agent.db.UrlMonitorData;
import com.talrazo.android.agent.db.UrlMonitorDataDao;
import com.talrazo.android.agent.util.AbstractResult;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

final class UrlMonitorsLoader extends AsyncTaskLoader<UrlMonitorsLoader.UrlMonitorsResult> {

  private final DaoSessionProvider daoSessionProvider;

  private UrlMonitorsResult result;

  UrlMonitorsLoader(
      final Context context,
      final DaoSessionProvider daoSessionProvider) {
    super(context);
    this.daoSessionProvider = daoSessionProvider;
  }

  @Override
  public void deliverResult(final UrlMonitorsResult result) {
    // After a reset the result is dropped rather than cached, so a later start loads afresh.
    if (isReset()) {
      this.result = null;
      return;
    }

    this.result = result;

    // While stopped the result is only cached; onStartLoading delivers it on the next start.
    if (isStarted()) super.deliverResult(result);
  }

  @Override
  public UrlMonitorsResult loadInBackground() {
    final DaoSession daoSession = daoSessionProvider.getDaoSession();
    // Clearing the identity scopes makes the queries below build fresh entities instead of
    // returning ones cached by an earlier load.
    daoSession.clear();

    // LinkedHashMap keeps the label order of the monitor query.
    final Map<UrlMonitor, UrlMonitorData> result = new LinkedHashMap<>();

    final List<UrlMonitor> urlMonitors =
        daoSession.queryBuilder(UrlMonitor.class)
            .orderAsc(UrlMonitorDao.Properties.Label)
            .list();

    final List<UrlMonitorData> urlMonitorsData =
        daoSession.queryBuilder(UrlMonitorData.class)
            .where(UrlMonitorDataDao.Properties.LastData.eq(true))
            .list();

    UrlMonitorData urlMonitorData;
    for (final UrlMonitor urlMonitor : urlMonitors) {
      // Reset for each monitor, so a monitor without a last-data row maps to null, for example a
      // discovery monitor, whose results UrlMonitorTask never copies as last data.
      urlMonitorData = null;
      for (final UrlMonitorData urlMonitorDataCandidate : urlMonitorsData) {
        // Linear scan over all last-data rows; the first row with the monitor's key wins.
        if (urlMonitor.getKey().equals(urlMonitorDataCandidate.getUrlMonitorKey())) {
          urlMonitorData = urlMonitorDataCandidate;
          break;
        }
      }
      result.put(urlMonitor, urlMonitorData);
    }

    return new UrlMonitorsResult(result);
  }

  @Override
  public void onCanceled(final UrlMonitorsResult result) {
    super.onCanceled(result);

    // Cancellation is delivered as a result holding the exception instead of data, but only while
    // started: a load cancelled by a stop is not cached, so the next start loads again.
    if (isStarted()) deliverResult(new UrlMonitorsResult(new OperationCanceledException()));
  }

  @Override
  protected void onReset() {
    // Cancels any running load before the cache is dropped.
    onStopLoading();
    this.result = null;
  }

  @Override
  protected void onStartLoading() {
    if (this.result != null) {
      deliverResult(this.result);
    } else {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  static final class UrlMonitorsResult extends
      AbstractResult<Map<UrlMonitor, UrlMonitorData>> {

    UrlMonitorsResult(final Map<UrlMonitor, UrlMonitorData> data) {
      super(data);
    }

    UrlMonitorsResult(final Exception exception) {
      super(exception);
    }

    /**
     * Overridden only to declare the exceptions a caller of getData should handle, among them the
     * OperationCanceledException set by onCanceled; the value itself comes from AbstractResult.
     */
    @Override
    public Map<UrlMonitor, UrlMonitorData> getData() throws LoginHelper.AgentRegistrationException,
        ClientProtocolException, IOException, OperationCanceledException, Exception {
      return super.getData();
    }
  }
}
