/*
 * Runs the first screen: a four-page intro pager with a page indicator, plus login and sign-up
 * buttons that open IAMOAuth2SDK screens. Both paths store the user's CN flag and base domain
 * before any request, because Utils.getUrlBaseDomain builds every request URL from them. Sign-up
 * first posts a verification request, repeating it after a delay on a 400, and a verified user
 * then continues like a login. proceedWithAuthToken checks the user's roles. MSP or BU users go to
 * customer selection. Everyone else has their device key and agent key fetched and saved, then
 * goes to the monitors screen.
 */
package com.talrazo.android.agent;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewGroupCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talrazo.android.agent.util.Android;
import com.talrazo.android.agent.util.Utils;
import com.zoho.accounts.zohoaccounts.IAMConfig;
import com.zoho.accounts.zohoaccounts.IAMErrorCodes;
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK;
import com.zoho.accounts.zohoaccounts.IAMToken;
import com.zoho.accounts.zohoaccounts.IAMTokenCallback;
import com.zoho.accounts.zohoaccounts.UserData;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGetHC4;
import org.apache.http.client.methods.HttpPostHC4;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicResponseHandlerHC4;
import org.apache.http.util.EntityUtilsHC4;
import org.json.JSONObject;

public class IntroActivity extends AppCompatActivity {
    /** A sign-up verification answered 400 is asked again at most this often, this far apart. */
    private static final int VERIFICATION_RETRIES = 5;
    private static final long VERIFICATION_RETRY_DELAY_MS = 2000L;
    /**
     * Counts 400 answers to sign-up verification across the original task and its delayed retries,
     * and is reset to 0 each time a sign-up token arrives.
     */
    private int verificationRetries;
    Button loginBtn, signUpBtn;
    ImageView indication;
    IntroAdapter adapter;
    LinearLayout buttons;
    ViewPager mViewPager;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before the decor view is installed, which the next
        // calls do.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowCompat.enableEdgeToEdge(getWindow());
        // Touches are discarded while another visible window covers this one, so an overlay cannot
        // pass taps through to the login and sign-up buttons.
        getWindow().getDecorView().setFilterTouchesWhenObscured(true);
        setContentView(R.layout.layout_launcher);
        LinearLayout rl = findViewById(R.id.rl_root);
        // Installs compat inset dispatch on the root so the insets listener set on the button row
        // in getViews is called the same way across API levels.
        ViewGroupCompat.installCompatInsetsDispatch(rl);
        // Looked up before getViews, because every token callback and task shows or hides this
        // bar.
        progressBar = findViewById(R.id.progress_bar);
        getViews();
    }

    /**
     * An AsyncTask instance can run only once, so the first attempt and each delayed retry need a
     * new task.
     */
    private void startInitDownloadsForSignup(String token) {
        new InitDownloadsForSignup().execute(token);
    }

    private void getViews() {
        mViewPager = findViewById(R.id.viewpager);
        buttons = findViewById(R.id.buttonslide);
        // Turns system-bar insets into left, bottom and right margins so the buttons clear the
        // navigation bar; the top inset is ignored.
        ViewCompat.setOnApplyWindowInsetsListener(buttons, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            mlp.bottomMargin = insets.bottom;
            mlp.rightMargin = insets.right;
            v.setLayoutParams(mlp);
            // Returning CONSUMED stops the insets from reaching the buttons' children, so they are
            // not padded a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        buttons.setVisibility(View.VISIBLE);
        adapter = new IntroAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        indication = findViewById(R.id.indication);
        loginBtn = findViewById(R.id.login_button);
        signUpBtn = findViewById(R.id.signup_button);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIAMLogin();
            }
        });
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sign-up screen opens only while connected; otherwise the no-network snackbar
                // shows on the root layout.
                if (Android.isConnected(IntroActivity.this))
                    IAMOAuth2SDK.getInstance(IntroActivity.this).presentSignUpScreen(IntroActivity.this, new IAMTokenCallback() {
                        @Override
                        protected void onTokenFetchInitiated() {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected void onTokenFetchComplete(IAMToken iamToken) {
                            UserData user = IAMOAuth2SDK.getInstance(IntroActivity.this).getCurrentUser();
                            // Only a location of exactly "cn" sets the CN flag. Any other value
                            // clears it, so a flag left from an earlier user does not carry over.
                            if (user.getLocation().equals("cn")) {
                                Utils.setIsCNServer(IntroActivity.this, true);
                            } else {
                                Utils.setIsCNServer(IntroActivity.this, false);
                            }
                            String url = user.getAccountsBaseURL();
                            // The first substring match wins, tested in the order CN, IN, EU, and
                            // any URL matching none falls back to COM. For example, a URL
                            // containing only EU_DOMAIN stores EU_DOMAIN.
                            if (url.contains(Constants.CN_DOMAIN)) {
                                Utils.setBaseDomain(IntroActivity.this, Constants.CN_DOMAIN);
                            } else if (url.contains(Constants.IN_DOMAIN)) {
                                Utils.setBaseDomain(IntroActivity.this, Constants.IN_DOMAIN);
                            } else if (url.contains(Constants.EU_DOMAIN)) {
                                Utils.setBaseDomain(IntroActivity.this, Constants.EU_DOMAIN);
                            } else {
                                Utils.setBaseDomain(IntroActivity.this, Constants.COM_DOMAIN);
                            }
                            // Resets the counter so each new sign-up gets the full five
                            // verification retries.
                            verificationRetries = 0;
                            startInitDownloadsForSignup(iamToken.getToken());
                        }

                        @Override
                        protected void onTokenFetchFailed(IAMErrorCodes iamErrorCodes) {
                            if (progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                            // No snackbar is shown for user_feedback, user_cancelled or OK. Any
                            // other failure shows the SDK's description.
                            if (iamErrorCodes != IAMErrorCodes.user_feedback && iamErrorCodes != IAMErrorCodes.user_cancelled && iamErrorCodes != IAMErrorCodes.OK) {
                                Utils.showSnackBarMessage(findViewById(R.id.rl_root), iamErrorCodes.getDescription());
                            }
                        }
                    }, "https://www.monitoring-service.example/signup.html?");
                else {
                    Utils.showSnackBarMessage(findViewById(R.id.rl_root), getString(R.string.no_network));
                }
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swaps the indicator image for the four pages; there is no branch for other
                // positions, because the adapter has exactly four pages.
                if (position == 0) {
                    indication.setImageResource(R.drawable.ic_slide_1);
                } else if (position == 1) {
                    indication.setImageResource(R.drawable.ic_slide_2);

                } else if (position == 2) {
                    indication.setImageResource(R.drawable.ic_slide_3);
                } else if (position == 3) {
                    indication.setImageResource(R.drawable.ic_slide_4);
                }
                adapter.getItem(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Initialises the SDK and sets the DC and feedback flags on the shared config builder before
     * presentAccountChooser, so they are in place when the chooser opens.
     */
    private void showIAMLogin() {
        AgentApplication.instance.initializeIamSdk();
        IAMConfig.Builder.getBuilder().showDCFlag(true);
        IAMConfig.Builder.getBuilder().showFeedbackFlagInToolBar(true);
        if (Android.isConnected(this))
            IAMOAuth2SDK.getInstance(this).presentAccountChooser(this, loginTokenCallback);
        else {
            Utils.showSnackBarMessage(findViewById(R.id.rl_root), getString(R.string.no_network));
        }
    }

    /**
     * Created with the activity, but it only touches progressBar when the SDK calls back, which is
     * after onCreate has set the bar.
     */
    IAMTokenCallback loginTokenCallback = new IAMTokenCallback() {
        @Override
        protected void onTokenFetchInitiated() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onTokenFetchComplete(IAMToken iamToken) {
            // Marks the session as coming from login before the shared token flow runs; sign-up
            // verification reaches proceedWithAuthToken without this call.
            Utils.setIsFromLogin(true);
            proceedWithAuthToken(iamToken.getToken());
        }

        @Override
        protected void onTokenFetchFailed(IAMErrorCodes iamErrorCodes) {

            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            if (iamErrorCodes != IAMErrorCodes.user_feedback && iamErrorCodes != IAMErrorCodes.user_cancelled && iamErrorCodes != IAMErrorCodes.OK) {
                Utils.showSnackBarMessage(findViewById(R.id.rl_root), iamErrorCodes.getDescription());
            }
        }
    };


    /**
     * Stores the CN flag and base domain first, since the requests below build their URLs from
     * that base domain.
     */
    private void proceedWithAuthToken(final String authToken) {
        //store the user's server location and base domain
        UserData user = IAMOAuth2SDK.getInstance(this).getCurrentUser();
        if (user.getLocation().equals("cn")) {
            Utils.setIsCNServer(this, true);
        } else {
            Utils.setIsCNServer(this, false);
        }
        String url = user.getAccountsBaseURL();
        if (url.contains(Constants.CN_DOMAIN)) {
            Utils.setBaseDomain(this, Constants.CN_DOMAIN);
        } else if (url.contains(Constants.IN_DOMAIN)) {
            Utils.setBaseDomain(this, Constants.IN_DOMAIN);
        } else if (url.contains(Constants.EU_DOMAIN)) {
            Utils.setBaseDomain(this, Constants.EU_DOMAIN);
        } else {
            Utils.setBaseDomain(this, Constants.COM_DOMAIN);
        }
        //check msp and bu calling api/user_roles
        //other users fetch the device key and agent key
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                CloseableHttpResponse response = null;
                String key = null;
                try {
                    String checkUser = Utils.getUrlBaseDomain() + Constants.USER_ROLE;
                    HttpGetHC4 request = new HttpGetHC4();
                    request.setURI(new URIBuilder(checkUser).build());
                    request.setHeader(getString(R.string.authorization), Constants.oAuthHeader + authToken);
                    CloseableHttpResponse rolesResponse = HttpHelper.HTTP_CLIENT.execute(request);
                    // The handler throws for a status of 300 or above, so a rejected role check
                    // lands in the catch block and the task returns null.
                    String responseBody = new BasicResponseHandlerHC4().handleResponse(rolesResponse);
                    // A raw substring test on the body: any mention of MSP_USER or MSP_ADMIN
                    // counts as MSP. MSP is tested before BU, so a body naming both roles is
                    // treated as MSP.
                    if (responseBody.contains(Constants.MSP_USER) || responseBody.contains(Constants.MSP_ADMIN)) {
                        return Constants.MSP_USER;
                    } else if (responseBody.contains(Constants.BU_USER) || responseBody.contains(Constants.BU_ADMIN)) {
                        return Constants.BU_USER;
                    }
                    String deviceKeyUrl = Utils.getUrlBaseDomain() + Constants.GET_DEVICE_KEY_URI;
                    HttpGetHC4 httpGet = new HttpGetHC4();
                    httpGet.setURI(new URIBuilder(deviceKeyUrl).build());
                    httpGet.setHeader(getString(R.string.authorization), Constants.oAuthHeader + authToken);
                    response = HttpHelper.HTTP_CLIENT.execute(httpGet);
                    responseBody = new BasicResponseHandlerHC4().handleResponse(response);
                    JSONObject responseObj = new JSONObject(responseBody);
                    JSONObject dataObj = responseObj.optJSONObject(getString(R.string.data));
                    // A missing data object makes this line throw, so the task returns null. A
                    // missing device_key yields an empty string, which is then saved and used.
                    String deviceKey = dataObj.optString(getString(R.string.device_key));
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(IntroActivity.this);
                    SharedPreferences.Editor spEditor = sp.edit();
                    // The device key is saved before the agent key is fetched. If that fetch
                    // throws, the device key stays stored but the task still returns null.
                    spEditor.putString(getString(R.string.preference_api_key), deviceKey).apply();

                    key = LoginHelper.getAgentKey(new HttpGetHC4(), deviceKey, Constants.AGENT_HOSTNAME, Utils.getFirstIPAddress(true));
                    spEditor.putString(getString(R.string.preference_agent_key), key).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (response != null) {
                        EntityUtilsHC4.consumeQuietly(response.getEntity());
                        try {
                            response.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
                return key;
            }

            @Override
            protected void onPostExecute(String agentKey) {
                super.onPostExecute(agentKey);
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                // A null result shows the retry message and leaves the user on this screen. Any
                // other result moves on to the next activity.
                if (agentKey == null) {
                    Utils.showSnackBarMessage(findViewById(R.id.rl_root), getString(R.string.error_please_try_again));
                } else {
                    // A role marker is told apart from an agent key only by equality with these
                    // constants.
                    if (agentKey.equals(Constants.MSP_USER) || agentKey.equals(Constants.BU_USER)) {
                        Utils.setIsMSP(true);
                        Intent intent = new Intent(IntroActivity.this, MspCustomerSelectionActivity.class);
                        // Clearing the task and finishing means Back from the next screen does not
                        // return to the intro.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        Utils.setIsMSP(false);
                        Intent intent = new Intent(IntroActivity.this, MonitorsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        // Back steps one intro page backwards and leaves the activity only from the first page.
        if (mViewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Supplies the four intro pages, each an IntroFragment built from its slide colour and
     * position.
     */
    public class IntroAdapter extends FragmentPagerAdapter {

        IntroAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {


            // Position 3, or any higher position, gets the slide 4 colour.
            if (position == 0) {
                return IntroFragment.newInstance(AgentApplication.getContext().getResources().getColor(R.color.slide_1_color), position);
            } else if (position == 1) {
                return IntroFragment.newInstance(AgentApplication.getContext().getResources().getColor(R.color.slide_2_color), position);
            } else if (position == 2) {
                return IntroFragment.newInstance(AgentApplication.getContext().getResources().getColor(R.color.slide_3_color), position);
            } else {
                return IntroFragment.newInstance(AgentApplication.getContext().getResources().getColor(R.color.slide_4_color), position);
            }
        }

        @Override
        public int getCount() {
            // Fixed at four pages, matching the four indicator images in onPageSelected.
            return 4;
        }
    }

    /**
     * Verifies a newly signed-up user. A 200 response continues with the normal token flow. A 400
     * starts another verification task with the same token after a delay, up to
     * VERIFICATION_RETRIES times. The result is the token on those two paths; any other status,
     * an exception or a 400 past the retries gives null, which shows the retry message.
     */
    protected class InitDownloadsForSignup extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // The sign-up token passed by startInitDownloadsForSignup, used unchanged in every
            // retry.
            String authToken = params[0];
            CloseableHttpResponse response = null;
            try {
                String checkUser = Utils.getUrlBaseDomain() + Constants.USER_VERIFICATION;

                HttpPostHC4 request = new HttpPostHC4();
                request.setURI(new URIBuilder(checkUser).build());
                request.setHeader(getString(R.string.authorization), Constants.oAuthHeader + authToken);
                response = HttpHelper.HTTP_CLIENT.execute(request);
                // A 200 hands the token to proceedWithAuthToken, which runs its own task for the
                // role check and navigation.
                if (response.getStatusLine().getStatusCode() == 200) {
                    proceedWithAuthToken(authToken);
                    return authToken;
                } else if (response.getStatusLine().getStatusCode() == 400 && verificationRetries++ < VERIFICATION_RETRIES) {
                    // Posting through progressBar runs the retry on the main thread 2000 ms later
                    // as a brand-new task.
                    progressBar.postDelayed(() -> startInitDownloadsForSignup(authToken), VERIFICATION_RETRY_DELAY_MS);
                    return authToken;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (response != null) {
                    EntityUtilsHC4.consumeQuietly(response.getEntity());
                    try {
                        response.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            // Reached for any other status, an exception, or a 400 once the retries are used up.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The bar is hidden on every outcome, even while a retry is still waiting. Only a null
            // result shows the retry message.
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            if (s == null) {
                Utils.showSnackBarMessage(findViewById(R.id.rl_root), getString(R.string.error_please_try_again));
            }
        }
    }
}
