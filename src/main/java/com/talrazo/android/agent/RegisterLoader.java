/*
 * Performs registration off the main thread: each load builds a new GET request, asks LoginHelper
 * for an agent key with the API key, agent hostname and first IP address, and wraps either the key
 * or any exception in a RegisterResult. The finished result is cached so a restarted loader
 * delivers it again instead of sending another request, and cancelling aborts the running request
 * and delivers a cancellation failure.
 */
package com.talrazo.android.agent;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.OperationCanceledException;

import com.talrazo.android.agent.util.AbstractResult;
import com.talrazo.android.agent.util.Utils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGetHC4;
import org.apache.http.client.methods.HttpUriRequest;

final class RegisterLoader extends AsyncTaskLoader<RegisterLoader.RegisterResult> {

  private final String apiKey;
  /**
   * Volatile because cancelLoadInBackground reads it on another thread while loadInBackground
   * assigns it.
   */
  private volatile HttpUriRequest request;
  private RegisterResult result;

  RegisterLoader(Context context, String apiKey) {
    super(context);
    this.apiKey = apiKey;
  }

  @Override
  public void cancelLoadInBackground() {
    try {
      // Before the first load the request is null; that exception and any from abort are
      // swallowed.
      request.abort();
    } catch (Exception e) {
      // no-op
    }
  }

  @Override
  public void deliverResult(RegisterResult data) {
    if (isReset()) {
      result = null;
      return;
    }

    result = data;
    if (isStarted()) {
      super.deliverResult(data);
    }
  }

  @Override
  public RegisterResult loadInBackground() {
    try {
      request = new HttpGetHC4();

      return new RegisterResult(LoginHelper.getAgentKey((HttpGetHC4) request, apiKey, Constants.AGENT_HOSTNAME, Utils.getFirstIPAddress(true)));
    } catch (Exception e) {
      return new RegisterResult(e);
    }
  }

  @Override
  public void onCanceled(RegisterResult data) {
    super.onCanceled(data);

    // Delivering a cancellation failure lets the fragment leave its loading state.
    deliverResult(new RegisterResult(new OperationCanceledException()));
  }

  @Override
  protected void onReset() {
    onStopLoading();

    result = null;
  }

  @Override
  protected void onStartLoading() {
    if (result != null) {
      deliverResult(result);
    } else {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  static final class RegisterResult extends AbstractResult<String> {

    RegisterResult(Exception e) {
      super(e);
    }

    RegisterResult(String result) {
      super(result);
    }

    @Override
    public String getData() throws LoginHelper.AgentRegistrationException, ClientProtocolException, IOException, OperationCanceledException, Exception {
      return super.getData();
    }
  }
}
