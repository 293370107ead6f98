/*
 * Runs agent registration on screen: it reads the stored API key from default shared preferences,
 * passes it to a RegisterLoader through the LoaderManager, and sends the agent key from a
 * successful result to the activity through the Host interface. While a request runs, a loading
 * container is shown; a failure swaps it for a retry container with an error message, and the
 * retry button starts again. The running flag ties these paths together: register sets it,
 * failures clear it, and it is kept in saved state so a recreated fragment reconnects to the
 * loader instead of registering again.
 */
package com.talrazo.android.agent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.OperationCanceledException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrazo.android.agent.util.UIValue;

import java.io.IOException;

import junit.framework.AssertionFailedError;

import org.apache.http.client.ClientProtocolException;

public final class RegisterFragment extends Fragment implements LoaderManager.LoaderCallbacks<RegisterLoader.RegisterResult> {

  /**
   * Optional arguments that override the left and right padding; onCreateView keeps the layout's
   * own padding for any that is absent.
   */
  public static final String ARG_PADDING_LEFT = "arg_padding_left";
  public static final String ARG_PADDING_RIGHT = "arg_padding_right";

  private static final int LOADER_REGISTER = 0;
  private static final String LOADER_REGISTER_ARG_API_KEY = "loader_login_arg_api_key";
  /**
   * Written only while a registration is running, so its presence in restored state means a
   * request was in flight.
   */
  private static final String STATE_IS_LOGIN_RUNNING = "state_is_login_running";

  /**
   * True from the moment register starts a load until a failure is handled; it blocks duplicate
   * starts and decides what is saved.
   */
  private final UIValue<Boolean> isLoginRunning;
  private Host host;
  /**
   * The loader can deliver its cached result object again when it restarts, and comparing against
   * this reference by identity keeps it from being handled twice.
   */
  private RegisterLoader.RegisterResult lastResult;

  private TextView errorView;
  private View loadingView;
  private View retryView;

  public RegisterFragment() {
    super();
    isLoginRunning = new UIValue<Boolean>(false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    final LoaderManager loaderManager = getLoaderManager();

    // These lookups must come before the register and showLoading calls below, which use all three
    // views.
    errorView = getView().findViewById(R.id.register_error_textview);
    loadingView = getView().findViewById(R.id.register_loading_container);
    retryView = getView().findViewById(R.id.register_retry_container);

    getView().findViewById(R.id.register_retry_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A retry animates the swap between containers, unlike the first automatic attempt.
        register(true);
      }
    });

    // With restored state that lacks the flag, nothing was running and no request is started.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey(STATE_IS_LOGIN_RUNNING)) {
        isLoginRunning.setValue(savedInstanceState.getBoolean(STATE_IS_LOGIN_RUNNING));
        if (isLoginRunning.getValue()) {
          showLoading(true, false);
          // initLoader reconnects to the existing loader instead of sending a new request. If the
          // process was killed, no loader survives and these arguments create a new one.
          Bundle loaderArgs = new Bundle();
          loaderArgs.putString(LOADER_REGISTER_ARG_API_KEY, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.preference_api_key), null));
          loaderManager.initLoader(LOADER_REGISTER, loaderArgs, this);
        }
      }
    } else {
      register(false);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Fails at attach time so that later calls through host need no type check; onDetach clears
    // the reference again.
    if (!(activity instanceof Host)) {
      throw new AssertionFailedError("Activity doesn't implement the fragment's Host interface.");
    }
    host = (Host) activity;
  }

  @Override
  public Loader<RegisterLoader.RegisterResult> onCreateLoader(int id, Bundle args) {
    switch (id) {
      case LOADER_REGISTER:
        return new RegisterLoader(getActivity(), args.getString(LOADER_REGISTER_ARG_API_KEY));

      default:
        throw new AssertionFailedError("Unhandled Loader id: " + id);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v;

    v = inflater.inflate(R.layout.fragment_register, container, false);

    if (getArguments() != null) {
      // Each side falls back to the inflated padding when its argument is missing, so a caller can
      // override just one side.
      v.setPadding(getArguments().getInt(ARG_PADDING_LEFT, v.getPaddingLeft()),
          v.getPaddingTop(),
          getArguments().getInt(ARG_PADDING_RIGHT, v.getPaddingRight()),
          v.getPaddingBottom());
    }

    return v;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    host = null;
  }

  @Override
  public void onLoaderReset(Loader<RegisterLoader.RegisterResult> loader) {
    switch (loader.getId()) {
      case LOADER_REGISTER:
        lastResult = null;
        break;

      default:
        throw new AssertionFailedError("Unhandled Loader id: " + loader.getId());
    }
  }

  @Override
  public void onLoadFinished(Loader<RegisterLoader.RegisterResult> loader, RegisterLoader.RegisterResult newResult) {
    switch (loader.getId()) {
      case LOADER_REGISTER:
        try {
          // lastResult is assigned before getData is called, so a failed result delivered again is
          // also ignored rather than handled twice.
          if (lastResult != newResult) {
            lastResult = newResult;
            host.onRegistrationSuccess(lastResult.getData());
          }
        } catch (LoginHelper.AgentRegistrationException e) {
          // Each known failure switches to the retry container with a message for its cause and
          // clears the running flag so a retry is accepted.
          showLoading(false, true);
          errorView.setText(getString(R.string.register_error_registration));
          errorView.setError("");
          isLoginRunning.setValue(false);
        } catch (ClientProtocolException e) {
          showLoading(false, true);
          errorView.setText(getString(R.string.register_error_server));
          errorView.setError("");
          isLoginRunning.setValue(false);
        } catch (IOException e) {
          showLoading(false, true);
          errorView.setText(getString(R.string.register_error_connection));
          errorView.setError("");
          isLoginRunning.setValue(false);
        } catch (OperationCanceledException e) {
          // A cancelled load shows the retry container but leaves the error text unchanged.
          showLoading(false, true);
          isLoginRunning.setValue(false);
        } catch (Exception e) {
          // Any other exception type is rethrown wrapped in a RuntimeException instead of being
          // shown as a retry state.
          throw new RuntimeException("Unhandled exception.", e);
        }
        break;

      default:
        throw new AssertionFailedError("Unhandled Loader id: " + loader.getId());
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saving only true keeps the key absent when idle, which onActivityCreated reads as nothing to
    // resume.
    if (isLoginRunning.getValue()) {
      outState.putBoolean(STATE_IS_LOGIN_RUNNING, isLoginRunning.getValue());
    }
  }

  private void register(final boolean animate) {
    // Calls made while a registration runs are ignored, so repeated retry taps do not start
    // parallel requests.
    if (!isLoginRunning.getValue()) {
      errorView.setText(null);
      errorView.setError(null);

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // Without a stored API key no request is made; the error is shown and the running flag stays
      // false.
      if (prefs.contains(getString(R.string.preference_api_key))) {
        isLoginRunning.setValue(true);
        showLoading(true, animate);

        Bundle loaderArgs = new Bundle();
        loaderArgs.putString(LOADER_REGISTER_ARG_API_KEY, prefs.getString(getString(R.string.preference_api_key), null));
        // restartLoader replaces any previous loader and its cached result, so each attempt sends
        // a fresh request with the current key.
        getLoaderManager().restartLoader(LOADER_REGISTER, loaderArgs, RegisterFragment.this);
      } else {
        errorView.setText(getString(R.string.register_error_api_key));
        errorView.setError("");
      }
    }
  }

  private void showLoading(final boolean show, final boolean animate) {
    // Both containers are made visible before fading so the cross-fade can be seen; each end
    // listener then sets the faded-out one to GONE.
    if (animate) {
      int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

      loadingView.setVisibility(View.VISIBLE);
      loadingView.animate().setDuration(animationDuration).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
      });

      retryView.setVisibility(View.VISIBLE);
      retryView.animate().setDuration(animationDuration).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          retryView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
      });

    } else {
      loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
      loadingView.setAlpha(show ? 1 : 0);

      retryView.setVisibility(show ? View.GONE : View.VISIBLE);
      retryView.setAlpha(show ? 0 : 1);
    }
  }

  interface Host {
    void onRegistrationSuccess(String agentKey);
  }
}
