/*
 * Builds a subscription screen in code and drives it from BillingHelper callbacks. The first
 * callback asks for the subscription's details and held purchases. The second shows title and
 * price and enables the button. The third reports the subscription and closes the screen after a
 * delay. A click hands the stored details to the purchase screen, and onDestroy disconnects the
 * helper.
 */
package voiceapp.alexandra.assistant

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import voiceapp.alexandra.assistant.billing.BillingHelper
import voiceapp.alexandra.assistant.config.LocalConfig

/**
 * Shows the monthly subscription and starts its purchase. BillingHelper's listeners run on the
 * billing library's threads, so they hop to the UI thread before touching views.
 */
class SubscriptionActivity : Activity() {

    /**
     * Tests read and click these views directly.
     */
    lateinit var status: TextView
    lateinit var subscribe: Button
    private lateinit var billingHelper: BillingHelper
    /**
     * Stays null until details for LocalConfig.BILLING_SKU_SUBS arrive, and the button is enabled
     * only while it is set.
     */
    private var skuDetails: SkuDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply { text = "Connecting..." }
        subscribe = Button(this).apply {
            text = "Subscribe"
            isEnabled = false
            setOnClickListener { subscribe() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(subscribe)
        })
        // The first callback reads billingHelper, which is assigned only after this constructor
        // returns, so that callback must not run before then; connect() below comes after the
        // assignment.
        billingHelper = BillingHelper(this, {
            billingHelper.checkConnectionAndRequestSkuDetails(BillingClient.SkuType.SUBS, listOf(LocalConfig.BILLING_SKU_SUBS))
            billingHelper.checkConnectionAndRequestValidPurchases(BillingClient.SkuType.SUBS)
        }, { skuDetailsList ->
            runOnUiThread {
                // A null list, or one without that SKU, leaves skuDetails null and the button
                // disabled.
                skuDetails = skuDetailsList?.find { it.sku == LocalConfig.BILLING_SKU_SUBS }
                status.text = skuDetails?.let { "${it.title}: ${it.price}" } ?: "The subscription is not available"
                subscribe.isEnabled = skuDetails != null
            }
        }, {
            runOnUiThread {
                status.text = "You are subscribed"
                status.postDelayed({ finish() }, LocalConfig.SUBS_CLOSE_DELAY_MILLIS)
            }
        })
        billingHelper.connect()
    }

    private fun subscribe() {
        val result = billingHelper.checkConnectionAndShowPurchaseScreen(this, skuDetails ?: return)
        status.text = when (result?.responseCode) {
            null -> "Not connected to the billing service; connecting again"
            // On OK the status keeps the title and price, since returning skips the assignment.
            BillingClient.BillingResponseCode.OK -> return
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "Subscriptions are not supported on this device"
            else -> "The purchase could not start (code ${result.responseCode})"
        }
    }

    override fun onDestroy() {
        billingHelper.disconnect()
        super.onDestroy()
    }
}
