/*
 * Lets an MSP agent pick one of its customers and then sets up the device for that customer. On
 * creation it fetches the customer list with an OAuth token from the IAM SDK, fills
 * mspCustomerList with name and zaaid pairs, and binds that list to the RecyclerView through
 * MspCustomerListAdapter, which reports taps back through the ClickListener interface. A tap sends
 * the chosen customer's zaaid to fetch a device key, stores it in default shared preferences,
 * exchanges it through LoginHelper for an agent key, stores that too, and on success opens
 * MonitorsActivity in a fresh task. Network calls run on the IO dispatcher and view changes are
 * posted to the main dispatcher.
 */
package com.talrazo.android.agent

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrazo.android.agent.util.Utils
import com.zoho.accounts.zohoaccounts.IAMErrorCodes
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK
import com.zoho.accounts.zohoaccounts.IAMToken
import com.zoho.accounts.zohoaccounts.IAMTokenCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpGetHC4
import org.apache.http.client.utils.URIBuilder
import org.apache.http.impl.client.BasicResponseHandlerHC4
import org.apache.http.util.EntityUtilsHC4
import org.json.JSONObject

class MspCustomerSelectionActivity : AppCompatActivity(), ClickListener {

    lateinit var customerListRecyclerView: RecyclerView
    lateinit var progressDialog: ProgressDialog
    /**
     * Filled once in the token callback of onCreate; its order matches the adapter rows, so
     * itemClicked indexes it directly with the tapped position.
     */
    val mspCustomerList = ArrayList<MspCustomer>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Touches are discarded while another window covers this one.
        window.decorView.filterTouchesWhenObscured = true
        setContentView(R.layout.activity_msp_customer_selection_screen)
        customerListRecyclerView = findViewById(R.id.recyclerview_customer_list)
        customerListRecyclerView.layoutManager = LinearLayoutManager(this)
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(getString(R.string.loading_please_wait))
        // Not cancelable, so the list cannot be used while a request is running; each outcome
        // below dismisses it.
        progressDialog.setCancelable(false)
        val customerListUrl = Utils.getUrlBaseDomain() + Constants.CUSTOMERS_LIST
        val customerListRequest = HttpGetHC4()
        // The request is built before the token is known; the Authorization header is only added
        // once the token callback delivers one.
        customerListRequest.uri = URIBuilder(customerListUrl).build()
        progressDialog.show()
        GlobalScope.launch(Dispatchers.IO) {
            var customerListResponse: CloseableHttpResponse? = null
            try {
                IAMOAuth2SDK.getInstance(this@MspCustomerSelectionActivity).getToken(object : IAMTokenCallback(){
                    override fun onTokenFetchInitiated() {

                    }

                    override fun onTokenFetchComplete(iamToken: IAMToken?) {
                        // The header value is the configured prefix followed by the token text;
                        // with a null iamToken, string interpolation writes the word null in its
                        // place.
                        customerListRequest.setHeader(getString(R.string.authorization), "${Constants.oAuthHeader}${iamToken?.token}")
                        customerListResponse =
                            HttpHelper.HTTP_CLIENT.execute(customerListRequest)
                        // handleResponse returns the body as a string for a status below 300 and
                        // throws for any status of 300 or more.
                        val responseJSON =
                            JSONObject(BasicResponseHandlerHC4().handleResponse(customerListResponse))
                        val customerList = responseJSON.optJSONArray(getString(R.string.data))
                        // Each array entry becomes one MspCustomer; a missing name or zaaid key
                        // yields the default value of optString rather than an exception.
                        for (c in 0 until customerList.length()) {
                            val customerObject = customerList.optJSONObject(c)
                            val name = customerObject.optString(getString(R.string.name))
                            val zaaid = customerObject.optString(Constants.ZAAID)
                            mspCustomerList.add(MspCustomer(name, zaaid))
                        }
                        // The adapter and click listener are set on the main thread, and the
                        // dialog is dismissed only after the list is bound.
                        launch(Dispatchers.Main) {
                            val customerListAdapter = MspCustomerListAdapter(mspCustomerList)
                            customerListRecyclerView.adapter = customerListAdapter
                            customerListAdapter.setClickListener(this@MspCustomerSelectionActivity)
                            progressDialog.dismiss()
                        }
                    }

                    override fun onTokenFetchFailed(iamErrorCodes: IAMErrorCodes?) {
                        // Without a token no list comes: the dialog is dismissed with the retry
                        // message, on the main thread as above.
                        launch(Dispatchers.Main) {
                            progressDialog.dismiss()
                            Utils.showSnackBarMessage(findViewById(R.id.rl_root), getString(R.string.error_please_try_again))
                        }
                    }
                })
            }catch (e: Exception){
                progressDialog.dismiss()
                Utils.showSnackBarMessage(findViewById(R.id.rl_root), getString(R.string.error_please_try_again))
            }finally {
                // The body is consumed and the response closed whether or not the request
                // succeeded; an error while closing is ignored.
                customerListResponse?.let {
                    EntityUtilsHC4.consumeQuietly(it.entity)
                    try {
                        it.close()
                    } catch (e: Exception) {}
                }
            }
        }
    }

    /**
     * Called by the adapter with the position of the tapped row, which selects the matching entry
     * of mspCustomerList.
     */
    override fun itemClicked(view: View?, position: Int) {
        progressDialog.show()
        GlobalScope.launch(Dispatchers.IO) {
            // select the clicked customer
            var apiKeyResponse: CloseableHttpResponse? = null
            try {
                val deviceKeyUrl = Utils.getUrlBaseDomain() + Constants.GET_DEVICE_KEY_URI
                val deviceKeyRequest = HttpGetHC4()
                // The chosen customer's zaaid goes into the query string under the ZAAID parameter
                // name.
                deviceKeyRequest.uri = URIBuilder(deviceKeyUrl).addParameter(Constants.ZAAID, mspCustomerList[position].zaaid).build()
                val currentUser = IAMOAuth2SDK.getInstance(this@MspCustomerSelectionActivity).currentUser
                // This token fetch blocks until it returns, which is why the whole click handler
                // runs on the IO dispatcher.
                val iamToken = IAMOAuth2SDK.getInstance(this@MspCustomerSelectionActivity).getToken(currentUser)
                deviceKeyRequest.setHeader(getString(R.string.authorization), "${Constants.oAuthHeader}${iamToken?.token}")
                apiKeyResponse =
                    HttpHelper.HTTP_CLIENT.execute(deviceKeyRequest)
                // The body is expected to hold a data object with a device key field; both key
                // names come from string resources.
                val deviceKey =
                    JSONObject(BasicResponseHandlerHC4().handleResponse(apiKeyResponse))
                        .optJSONObject(getString(R.string.data))
                        .optString(getString(R.string.device_key))
                // The device key is saved before the agent key is requested, so it stays stored
                // even if the next step fails.
                val preferences = PreferenceManager.getDefaultSharedPreferences(this@MspCustomerSelectionActivity)
                preferences.edit().putString(
                    getString(R.string.preference_api_key),
                    deviceKey
                ).apply()
                // A new GET request is passed along with the device key, the agent host name and
                // the first IP address; the result may be null, and the main-thread block below
                // handles that case.
                val agentKey =
                    LoginHelper.getAgentKey(
                        HttpGetHC4(),
                        deviceKey,
                        Constants.AGENT_HOSTNAME,
                        Utils.getFirstIPAddress(true)
                    )
                preferences.edit().putString(
                    getString(R.string.preference_agent_key),
                    agentKey
                ).apply()
                launch(Dispatchers.Main) {
                    progressDialog.dismiss()
                    // A non-null agent key opens MonitorsActivity with clear-task flags, so this
                    // screen and the login screens leave the back stack; a null key only shows the
                    // retry message.
                    agentKey?.let {
                        val intent =
                            Intent(
                                this@MspCustomerSelectionActivity,
                                MonitorsActivity::class.java
                            )
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                        Utils.setIsFromLogin(false)
                        finish()
                    } ?: Utils.showSnackBarMessage(
                        findViewById(R.id.rl_root),
                        getString(R.string.error_please_try_again)
                    )
                }
            }catch (e:Exception){
                progressDialog.dismiss()
                // Any failure in the chain shows the exception's localized message instead of the
                // generic retry text.
                Utils.showSnackBarMessage(findViewById(R.id.rl_root), e.localizedMessage)
            } finally {
                apiKeyResponse?.let {
                    EntityUtilsHC4.consumeQuietly(it.entity)
                    try {
                        it.close()
                    } catch (e: Exception) {}
                }
            }
        }
    }
}
