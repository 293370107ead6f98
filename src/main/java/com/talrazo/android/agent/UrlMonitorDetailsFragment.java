/*
 * Shows one monitor's label, URL, last poll time and response time, with an icon beside the label
 * for discovery or for availability. The host pushes data through setUrlMonitor on the UI thread.
 * updateViews renders it only while a view exists, and onActivityCreated calls it again after
 * binding the views, so data set earlier still appears. onDestroyView drops the view references,
 * but the monitor and data fields persist for the next view.
 */
package com.talrazo.android.agent;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorData;
import com.talrazo.android.agent.util.Android;

import java.util.Date;

import junit.framework.AssertionFailedError;

public final class UrlMonitorDetailsFragment extends Fragment {

  private TextView labelView;
  private TextView urlView;
  private TextView lastPolledView;
  private TextView responseTimeView;
  private UrlMonitor urlMonitor;
  private UrlMonitorData urlMonitorData;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    labelView = getView().findViewById(R.id.url_monitor_details_label_textview);
    urlView = getView().findViewById(R.id.url_monitor_details_url_textview);
    lastPolledView = getView().findViewById(R.id.url_monitor_details_last_polled_textview);
    responseTimeView = getView().findViewById(R.id.url_monitor_details_response_time_textview);
    updateViews();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_url_monitor_details, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    labelView = null;
    urlView = null;
    lastPolledView = null;
    responseTimeView = null;
  }

  /**
   * Does nothing without a view. A null monitor blanks every field.
   */
  private void updateViews() {
    if (getView() == null) {
      return;
    }
    if (urlMonitor == null) {
      labelView.setText(null);
      urlView.setText(null);
      labelView.setCompoundDrawables(null, null, null, null);
      lastPolledView.setText(null);
      responseTimeView.setText(null);
    } else {
      labelView.setText(urlMonitor.getLabel());
      // Discovery monitors get the discovery icon and skip the availability icon further down.
      if(urlMonitor.getDiscovery()) {
        labelView.setCompoundDrawablesWithIntrinsicBounds(null, null,
          getResources().getDrawable(R.drawable.discovery), null);
      }
      urlView.setText(urlMonitor.getUrl());
      // With no polled data, the icon is cleared, including a discovery icon set just above.
      if (urlMonitorData == null) {
        labelView.setCompoundDrawables(null, null, null, null);
        lastPolledView.setText(R.string.url_monitor_details_not_yet_polled);
        responseTimeView.setText(null);
      } else {
        if(!urlMonitor.getDiscovery()) {
          final int availability = UploadHelper.getAvailability(urlMonitorData);
          switch (availability) {
            case 1:
              labelView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                  getResources().getDrawable(R.drawable.available), null);
              break;
            case 0:
              labelView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                  getResources().getDrawable(R.drawable.unavailable), null);
              break;
            default:
              throw new AssertionFailedError("Unhandled availability value: " + availability);
          }
        }
        // Uses the user's time format preference from the activity, for example 24-hour versus
        // 12-hour.
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getActivity());
        lastPolledView.setText(timeFormat.format(new Date(urlMonitorData.getTime())));
        // Null when no execution time was recorded, shown as not applicable. Otherwise, for
        // example, 800 is shown as "800 ms".
        Long responseTime = UploadHelper.getResponseTime(urlMonitorData);
        if (responseTime != null) {
          responseTimeView.setText(String.valueOf(responseTime) + " ms");
        } else {
          responseTimeView.setText(R.string.url_monitor_details_not_applicable);
        }
      }
    }
  }

  /**
   * Must be called on the UI thread. Either argument may be null.
   */
  void setUrlMonitor(UrlMonitor urlMonitor, UrlMonitorData urlMonitorData) {
    Android.denyNonUIThreadAccess();
    this.urlMonitor = urlMonitor;
    this.urlMonitorData = urlMonitorData;
    updateViews();
  }
}
