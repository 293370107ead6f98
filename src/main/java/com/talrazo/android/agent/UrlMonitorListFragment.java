/*
 * Lists monitors produced by UrlMonitorsLoader, marking each with a discovery, available or
 * unavailable icon, and reports selections to the hosting activity through Host. The loader is
 * started in onActivityCreated. Each new result replaces the adapter and re-announces the
 * remembered selected position, so the host's details follow data reloads. The selected position
 * survives recreation through the saved instance state. reload restarts the loader, and the host
 * is held only between onAttach and onDetach.
 */
package com.talrazo.android.agent;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.OperationCanceledException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorData;
import com.talrazo.android.agent.util.Android;

import java.util.ArrayList;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

public final class UrlMonitorListFragment extends ListFragment implements
    LoaderManager.LoaderCallbacks<UrlMonitorsLoader.UrlMonitorsResult> {
  /**
   * Row order is the iteration order of the map's key set, copied once at construction. Status
   * data is looked up per row from the same map.
   */
  private static final class UrlMonitorAdapter extends ArrayAdapter<UrlMonitor> {
    private static final class ViewHolder {
      public TextView text1;
    }

    private final Map<UrlMonitor, UrlMonitorData> map;
    private final LayoutInflater inflater;

    public UrlMonitorAdapter(Context context, Map<UrlMonitor, UrlMonitorData> map) {
      super(context, 0, new ArrayList<UrlMonitor>(map.keySet()));
      this.map = map;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Recycled rows reuse the TextView cached in their tag instead of searching the layout
      // again.
      if (convertView == null) {
        convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        holder = new ViewHolder();
        holder.text1 = convertView.findViewById(android.R.id.text1);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      UrlMonitor monitor = getItem(position);
      UrlMonitorData data = map.get(monitor);

      holder.text1.setText(monitor.getLabel());
      // Discovery takes precedence over status. A row with neither is cleared explicitly, because
      // a recycled view could still carry an old icon.
      if (monitor.getDiscovery()) {
        holder.text1.setCompoundDrawablesWithIntrinsicBounds(null, null, parent.getResources()
            .getDrawable(R.drawable.discovery), null);
      } else if (data != null) {
        final int availability = UploadHelper.getAvailability(data);
        switch (availability) {
          case 1:
            holder.text1.setCompoundDrawablesWithIntrinsicBounds(null, null, parent.getResources()
                .getDrawable(R.drawable.available), null);
            break;
          case 0:
            holder.text1.setCompoundDrawablesWithIntrinsicBounds(null, null, parent.getResources()
                .getDrawable(R.drawable.unavailable), null);
            break;
          default:
            throw new AssertionFailedError("Unhandled availability value: " + availability);
        }
      } else {
        holder.text1.setCompoundDrawables(null, null, null, null);
      }
      return convertView;
    }
  }

  interface Host {
    /**
     * @param urlMonitor May be 'null'.
     * @param urlMonitorData May be 'null'.
     * @param userClicked 'true' if the selection comes from a list item click.
     */
    void onItemSelected(UrlMonitor urlMonitor, UrlMonitorData urlMonitorData,
        boolean userClicked);

    DaoSessionProvider getDaoSessionProvider();
  }

  private static final String STATE_SELECTED_ITEM = "state_selected_item";

  private static final int LOADER_URL_MONITORS = 0;
  /**
   * The host is set in onAttach and cleared in onDetach, so it is null outside that window.
   */
  private Host host;
  /**
   * The list position of the selection, or null when nothing is selected.
   */
  private Integer selectedItem;
  /**
   * Compared by identity, so a second delivery of the same result object does not rebuild the
   * adapter.
   */
  private UrlMonitorsLoader.UrlMonitorsResult lastResult;
  private Map<UrlMonitor, UrlMonitorData> urlMonitorsMap;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setEmptyText(getText(R.string.url_monitor_list_empty));
    if ((savedInstanceState != null) && savedInstanceState.containsKey(STATE_SELECTED_ITEM)) {
      selectedItem = savedInstanceState.getInt(STATE_SELECTED_ITEM);
    }
    getLoaderManager().initLoader(LOADER_URL_MONITORS, null, this);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (!(activity instanceof Host)) {
      throw new AssertionFailedError("Activity doesn't implement the fragment's Host interface.");
    }
    this.host = (Host) activity;
  }

  @Override
  public Loader<UrlMonitorsLoader.UrlMonitorsResult> onCreateLoader(int id, Bundle args) {
    switch (id) {
      case LOADER_URL_MONITORS:
        Assert.assertNotNull("Host interface was 'null' in onCreateLoader.", host);
        return new UrlMonitorsLoader(getActivity(), host.getDaoSessionProvider());
      default:
        throw new AssertionFailedError("Unhandled Loader id: " + id);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.host = null;
  }

  /**
   * The position is remembered even when no data or host is present yet, so a later load can
   * restore it.
   */
  @Override
  public void onListItemClick(ListView listView, View view, int itemPosition, long id) {
    super.onListItemClick(listView, view, itemPosition, id);
    selectedItem = itemPosition;
    if ((host != null) && (urlMonitorsMap != null)) {
      final UrlMonitor urlMonitor = (UrlMonitor) listView.getItemAtPosition(itemPosition);
      host.onItemSelected(urlMonitor, urlMonitorsMap.get(urlMonitor), true);
    }
  }

  /**
   * Drops all state and the adapter, then tells the host that nothing is selected.
   */
  @Override
  public void onLoaderReset(Loader<UrlMonitorsLoader.UrlMonitorsResult> loader) {
    if (loader.getId() != LOADER_URL_MONITORS) {
      throw new AssertionFailedError("Unhandled Loader id: " + loader.getId());
    }
    selectedItem = null;
    lastResult = null;
    urlMonitorsMap = null;
    UrlMonitorAdapter adapter = (UrlMonitorAdapter) getListAdapter();
    if (adapter != null) {
      adapter.notifyDataSetInvalidated();
    }
    setListAdapter(null);
    if (host != null) {
      host.onItemSelected(null, null, false);
    }
  }

  @Override
  public void onLoadFinished(Loader<UrlMonitorsLoader.UrlMonitorsResult> loader,
      UrlMonitorsLoader.UrlMonitorsResult result) {
    if (loader.getId() != LOADER_URL_MONITORS) {
      throw new AssertionFailedError("Unhandled Loader id: " + loader.getId());
    }
    try {
      // Re-announces the remembered position against the new rows. For example, a saved position
      // of 5 with only 3 rows reports a null selection instead.
      if (lastResult != result) {
        lastResult = result;
        urlMonitorsMap = result.getData();
        UrlMonitorAdapter adapter = new UrlMonitorAdapter(getActivity(), urlMonitorsMap);
        setListAdapter(adapter);
        if ((host != null) && (selectedItem != null)) {
          if (selectedItem < adapter.getCount()) {
            final UrlMonitor urlMonitor = adapter.getItem(selectedItem);
            host.onItemSelected(urlMonitor, urlMonitorsMap.get(urlMonitor), false);
          } else {
            host.onItemSelected(null, null, false);
          }
        }
      }
    } catch (OperationCanceledException exc) {
      // Loading was cancelled; ignore.
    } catch (Exception exc) {
      throw new RuntimeException("Unhandled exception.", exc);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved only when set; restoring checks for the key, so no selection stays null.
    if (selectedItem != null) {
      outState.putInt(STATE_SELECTED_ITEM, selectedItem);
    }
  }

  /**
   * Must be called on the UI thread. Restarting discards the current load and delivers a fresh
   * result object, which rebuilds the list.
   */
  void reload() {
    Android.denyNonUIThreadAccess();
    getLoaderManager().restartLoader(LOADER_URL_MONITORS, null, this);
  }
}
