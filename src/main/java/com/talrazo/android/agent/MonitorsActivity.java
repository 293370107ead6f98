/*
 * Hosts the monitor list and its details in a sliding two-pane layout and drives the agent service
 * from the menu. A retained worker fragment supplies the database session that the list reaches
 * through getDaoSessionProvider. Selecting a monitor swaps the details pane, and whether the pane
 * is open decides which fragment contributes menu items. Menu actions reload the list, ask the
 * service to reload its configuration, open the privacy page or start logout; logout signs the
 * user out of the OAuth2 SDK, sends the service a logout command and returns to the intro screen.
 * A broadcast receiver reloads the list whenever the list-update action arrives.
 */
package com.talrazo.android.agent;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorData;
import com.talrazo.android.agent.util.Android;
import com.talrazo.android.agent.util.Utils;
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK;
import com.zoho.apptics.common.AppticsUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import junit.framework.Assert;

public final class MonitorsActivity extends Activity implements UrlMonitorListFragment.Host, ActionBar.OnNavigationListener {

    /**
     * Tag used to find the retained worker fragment after recreation, so only one instance is ever
     * added.
     */
    private static final String FRAGMENT_MONITORS_WORKER = "fragment_monitors_worker";
    private static final long NAVIGATION_URL_MONITORS = 1;
    private final List<SimpleItem> navigationItems = new ArrayList<>(1);
    private ActionBar actionBar;
    private SlidingPaneLayout slidingLayout;
    private MonitorsWorkerFragment monitorsWorkerFragment;
    private ListFragment listFragment;
    private Fragment detailsFragment;
    /**
     * Set in onStop and cleared in onStart; showDetails checks it so that no details fragment is
     * swapped in while the activity is stopped.
     */
    private boolean isStopped;
    private AlertDialog logoutDialog;
    ProgressDialog progressDialog;
    private static final String URI_PRIVACY = "https://www.vendor.example/privacy.html";
    BroadcastReceiver updateUIReceiver;

    /**
     * Throws until onCreate has found or added the worker fragment, so the list must not ask for a
     * session before then.
     */
    @NonNull
    @Override
    public DaoSessionProvider getDaoSessionProvider() {
        if (monitorsWorkerFragment == null)
            throw new IllegalStateException("MonitorWorkerFragment not created / restored yet.");
        return monitorsWorkerFragment;
    }

    /**
     * Back first reopens the list pane when it is closed; only when the list is already open does
     * back reach the default handling and leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (!slidingLayout.isOpen()) {
            slidingLayout.openPane();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.monitors, menu);
        return true;
    }

    @Override
    public void onItemSelected(UrlMonitor urlMonitor, UrlMonitorData urlMonitorData, boolean userClicked) {
        showDetails(urlMonitor, urlMonitorData);
        if (userClicked) {
            slidingLayout.closePane();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // monitorChooser turns the item into one of the constant strings below; its empty string
        // for an unknown item falls to the default branch.
        switch (monitorChooser(item)) {
            case Constants.MonitorScreen.HOME:
                if (!slidingLayout.isOpen()) {
                    slidingLayout.openPane();
                }
                return true;

            case Constants.MonitorScreen.REFRESH:
                if (listFragment instanceof UrlMonitorListFragment) {
                    ((UrlMonitorListFragment) listFragment).reload();
                }
                return true;

            // Asks the service to load its configuration again; from API 26 on it is started as a
            // foreground service because a plain startService call can be refused there.
            case Constants.MonitorScreen.RECONCILE:
                Intent intent = new Intent(this, AgentService.class);
                intent.putExtra(AgentService.KEY_COMMAND, AgentService.COMMAND_LOAD_CONFIGURATION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.startForegroundService(intent);
                } else {
                    this.startService(intent);
                }
                return true;

            case Constants.MonitorScreen.LOGOUT:
                // The dialog built in onCreate asks for confirmation before any logout work
                // starts.
                logoutDialog.show();
                return true;

            case Constants.MonitorScreen.PRIVACY_POLICY:
                Uri uri = Uri.parse(URI_PRIVACY);
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the matched MonitorScreen constant, so menu titles must equal those constants
     * exactly; a title that differs silently stops its action from running.
     */
    public String monitorChooser(MenuItem item) {

        // Items are matched by exact title text, the up/home item by its id. Any other item, such
        // as one a fragment adds, maps to none of them and is left to the fragment.
        if (Objects.equals(item.getTitle(), Constants.MonitorScreen.REFRESH))
            return Constants.MonitorScreen.REFRESH;
        else if (Objects.equals(item.getTitle(), Constants.MonitorScreen.RECONCILE))
            return Constants.MonitorScreen.RECONCILE;
        else if (Objects.equals(item.getTitle(), Constants.MonitorScreen.PRIVACY_POLICY))
            return Constants.MonitorScreen.PRIVACY_POLICY;
        else if (Objects.equals(item.getTitle(), Constants.MonitorScreen.LOGOUT))
            return Constants.MonitorScreen.LOGOUT;
        else if (item.getItemId() == android.R.id.home)
            return Constants.MonitorScreen.HOME;
        else
            return "";
    }

    /**
     * Returning false reports the selection as unhandled; the list has a single entry, so there is
     * nothing to switch to.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        return false;
    }

    /**
     * With the details pane covering the screen, the up arrow is shown and only the details
     * fragment contributes menu items.
     */
    private void panelClosed() {
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (listFragment != null) {
            listFragment.setHasOptionsMenu(false);
        }
        if (detailsFragment != null) {
            detailsFragment.setHasOptionsMenu(true);
        }
    }

    /**
     * With the list visible the up arrow is hidden. In a sliding layout only the list supplies
     * menu items; when both panes show side by side, both of them do.
     */
    private void panelOpened() {
        actionBar.setDisplayHomeAsUpEnabled(false);
        if (slidingLayout.isSlideable()) {
            if (listFragment != null) {
                listFragment.setHasOptionsMenu(true);
            }
            if (detailsFragment != null) {
                detailsFragment.setHasOptionsMenu(false);
            }
        } else {
            if (listFragment != null) {
                listFragment.setHasOptionsMenu(true);
            }
            if (detailsFragment != null) {
                detailsFragment.setHasOptionsMenu(true);
            }
        }
    }

    /**
     * An existing details fragment is reused and given the new monitor, and a null monitor swaps
     * in the placeholder instead. Otherwise a new details fragment is created only for a non-null
     * monitor; a null monitor while the placeholder shows does nothing.
     */
    private void showDetails(UrlMonitor urlMonitor, UrlMonitorData urlMonitorData) {
        if (detailsFragment instanceof UrlMonitorDetailsFragment) {
            ((UrlMonitorDetailsFragment) detailsFragment).setUrlMonitor(urlMonitor, urlMonitorData);
            if (urlMonitor == null && !isStopped) {
                detailsFragment = new MonitorsDefaultFragment();
                // commitAllowingStateLoss lets the swap go ahead even after state was saved; if
                // the activity is then recreated, the swap can be lost and the previously saved
                // fragment returns.
                getFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.monitors_details_container, detailsFragment)
                        .commitAllowingStateLoss();
            }
        } else if (!isStopped & urlMonitor != null) {
            final UrlMonitorDetailsFragment fragment = new UrlMonitorDetailsFragment();
            fragment.setUrlMonitor(urlMonitor, urlMonitorData);
            detailsFragment = fragment;
            getFragmentManager()
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.monitors_details_container, detailsFragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setFilterTouchesWhenObscured(true);
        setContentView(R.layout.activity_monitors);
        // Any failure while setting the analytics user is only printed, so it never stops the
        // screen from opening.
        try {
            if (!Utils.isZAnalyticsUserConsentGiven(this) && IAMOAuth2SDK.getInstance(this).isUserSignedIn())
                AppticsUser.INSTANCE.setUser(IAMOAuth2SDK.getInstance(this).getCurrentUser().getEmail());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each activity instance starts with an empty list, so after recreation it still holds
        // exactly this one entry.
        navigationItems.add(new SimpleItem(NAVIGATION_URL_MONITORS, getString(R.string.monitors_navigation_url_monitors)));
        actionBar = getActionBar();
        slidingLayout = findViewById(R.id.monitors_sliding_pane_layout);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(new ArrayAdapter<>(actionBar.getThemedContext(), android.R.layout.simple_list_item_1, android.R.id.text1, navigationItems), this);
        // The worker fragment is retained across configuration changes, so after a rotation it is
        // found by tag and reused with its open session; a new one is added only when none exists.
        monitorsWorkerFragment = (MonitorsWorkerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_MONITORS_WORKER);
        if (monitorsWorkerFragment == null) {
            monitorsWorkerFragment = new MonitorsWorkerFragment();
            getFragmentManager().beginTransaction().add(monitorsWorkerFragment, FRAGMENT_MONITORS_WORKER).commit();
        }
        // Only a fresh start creates the pane fragments and may start monitoring. After recreation
        // the fragment manager has already restored both, so they are only looked up by container
        // id.
        if (savedInstanceState == null) {
            listFragment = new UrlMonitorListFragment();
            getFragmentManager().beginTransaction().replace(R.id.monitors_list_container, listFragment).commit();
            detailsFragment = new MonitorsDefaultFragment();
            getFragmentManager().beginTransaction().replace(R.id.monitors_details_container, detailsFragment).commit();
            // Monitoring starts only when the poller preference is on; the default comes from a
            // boolean resource when the preference was never set.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.preference_poller_enabled), getResources().getBoolean(R.bool.preference_poller_enabled_default))) {
                Intent intent = new Intent(this, AgentService.class);
                intent.putExtra(AgentService.KEY_COMMAND, AgentService.COMMAND_START_MONITORING);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.startForegroundService(intent);
                } else {
                    this.startService(intent);
                }
            }
        } else {
            listFragment = (ListFragment) getFragmentManager().findFragmentById(R.id.monitors_list_container);
            detailsFragment = getFragmentManager().findFragmentById(R.id.monitors_details_container);
        }
        // The pane shadow is a theme attribute, so its drawable id is resolved from the current
        // theme before being set on the layout.
        final TypedValue shadow = new TypedValue();
        Assert.assertTrue("Attribute slidingPaneShadowResource not found.",
                getTheme().resolveAttribute(R.attr.slidingPaneShadowResource, shadow, true));
        slidingLayout.setShadowResourceLeft(shadow.resourceId);
        slidingLayout.setParallaxDistance(getResources().getDimensionPixelSize(R.dimen.sliding_pane_parallax_distance));
        slidingLayout.setPanelSlideListener(new SliderListener());
        // Whether the layout slides is known only after the first layout pass, so menu setup waits
        // for FirstLayoutListener.
        slidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new FirstLayoutListener());
        // The screen always starts with the list pane open.
        slidingLayout.openPane();

        logoutDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.monitors_action_logout)
                .setMessage(R.string.monitors_dialog_logout_message)
                .setPositiveButton(R.string.monitors_action_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Logout needs a network connection; offline, the dialog just closes with
                        // a toast and the user stays signed in.
                        if (!Android.isConnected(MonitorsActivity.this)) {
                            logoutDialog.dismiss();
                            Toast.makeText(MonitorsActivity.this, getString(R.string.no_network), Toast.LENGTH_LONG).show();
                        } else {
                            progressDialog.setMessage(getString(R.string.loading_please_wait));
                            progressDialog.show();
                            // Only a user the SDK reports as signed in goes through SDK logout;
                            // otherwise local cleanup runs straight away.
                            if (IAMOAuth2SDK.getInstance(AgentApplication.instance).getCurrentUser() != null && IAMOAuth2SDK.getInstance(AgentApplication.instance).getCurrentUser().isSignedIn()) {
                                IAMOAuth2SDK.getInstance(AgentApplication.instance).logoutAndRemoveCurrentUser(new IAMOAuth2SDK.OnLogoutListener() {
                                    @Override
                                    public void onLogoutSuccess() {
                                        try {
                                            AppticsUser.INSTANCE.removeCurrentUser();
                                            // Analytics user and consent are cleared before
                                            // cleanup, so the next user starts without them.
                                            Utils.setZAnalyticsUserConsentGiven(MonitorsActivity.this, false);

                                            clearDbandStopService();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onLogoutFailed() {
                                        // On failure the user stays signed in on this screen, and
                                        // only the progress dialog is closed.
                                        progressDialog.dismiss();
                                        Utils.showSnackBarMessage(findViewById(R.id.monitors_sliding_pane_layout), getString(R.string.error_please_try_again));
                                    }
                                });
                            } else
                                clearDbandStopService();
                        }
                    }
                })
                .setNegativeButton(R.string.monitors_dialog_logout_negative, null)
                .create();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.UPDATE_MONITOR_LIST);

        // Registered here and unregistered in onDestroy, so each activity instance holds exactly
        // one registration.
        updateUIReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ((UrlMonitorListFragment) listFragment).reload();
            }
        };
        // From API 26 on the receiver is registered as not exported, so broadcasts of this action
        // sent by other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(updateUIReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateUIReceiver, filter);
        }
    }

    /**
     * Sends the service a logout command and clears the MSP flag, then opens the intro screen in a
     * new task with the old task cleared and finishes this activity, so back cannot return to the
     * monitors.
     */
    private void clearDbandStopService() {
        Intent intent = new Intent(this, AgentService.class);
        intent.putExtra(AgentService.KEY_COMMAND, AgentService.COMMAND_LOGOUT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(intent);
        } else {
            this.startService(intent);
        }

        Utils.setIsMSP(false);
        progressDialog.dismiss();

        Intent logoutIntent = new Intent(this, IntroActivity.class);
        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(logoutIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; skipping it would leak the receiver together
        // with this activity.
        unregisterReceiver(updateUIReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    /**
     * Forwards the pane opening and closing to the menu setup; the slide progress itself is
     * ignored.
     */
    private final class SliderListener implements SlidingPaneLayout.PanelSlideListener {

        @Override
        public void onPanelClosed(@NonNull View view) {
            panelClosed();
        }

        @Override
        public void onPanelOpened(@NonNull View view) {
            panelOpened();
        }

        @Override
        public void onPanelSlide(@NonNull View view, float slideOffset) {
        }
    }

    /**
     * Runs once after the first layout, when isSlideable is known: a closed sliding pane gets the
     * details menu setup, and every other case gets the list setup. It then removes itself so that
     * later layouts do not repeat this.
     */
    private final class FirstLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            if (slidingLayout.isSlideable() && !slidingLayout.isOpen()) {
                panelClosed();
            } else {
                panelOpened();
            }
            slidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
