/*
 * Wraps a Play Billing client so callers can connect, query product details, launch a purchase
 * flow and collect owned purchases, with results reported through the three constructor callbacks.
 * Each public request first checks that the client is ready. If it is not, the request starts a
 * reconnect, unless isConnecting shows one is already pending, and the request is dropped. New
 * purchases from the update listener and purchases returned by a query both pass through
 * handlePurchases and processPurchase. Callers should call connect, wait for connectionListener
 * before making requests, and call disconnect when finished.
 */
package voiceapp.alexandra.assistant.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import voiceapp.alexandra.assistant.config.LocalConfig
import voiceapp.alexandra.assistant.security.verify

class BillingHelper(
        context: Context,
        private val connectionListener: () -> Unit,
        private val skuDetailsListener: (skuDetailsList: List<SkuDetails>?) -> Unit,
        private val purchaseListener: (purchase: Purchase) -> Unit) {

    init {
        Log.d("_billing", "initialising billing client")
    }

    /**
     * Set from connect() until onBillingSetupFinished, so repeated requests during setup don't
     * start extra connections.
     */
    private var isConnecting: Boolean = false

    /**
     * Results of a launched purchase flow arrive here and take the same path as queried purchases.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases -> handlePurchases(billingResult, purchases) }
    /**
     * enablePendingPurchases lets unpaid purchases be delivered; processPurchase ignores them
     * until their state is PURCHASED.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

    fun connect() {
        Log.d("_billing", "connecting to billing service")

        isConnecting = true

        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                isConnecting = false
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    Log.d("_billing", "connection successful")
                    connectionListener()
                } else {
                    Log.d("_billing", "connection with error; responseCode: ${billingResult.responseCode} ; message: ${billingResult.debugMessage}")
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("_billing", "billing service disconnected")
                // Reconnects immediately every time the service drops, which sets isConnecting
                // again.
                connect()
            }
        })
    }

    fun checkConnectionAndRequestSkuDetails(skuType: String, skuList: List<String>) {
        if (billingClient.isReady) {
            val params = SkuDetailsParams.newBuilder()
                    .setType(skuType)
                    .setSkusList(skuList)
                    .build()
            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                Log.d("_billing", "skuDetailsResult; responseCode: ${billingResult.responseCode} ; message: ${billingResult.debugMessage}")
                // Forwarded even when the response code is not OK, so the listener must handle a
                // null or empty list.
                skuDetailsListener(skuDetailsList)
            }
        } else {
            if (!isConnecting) {
                Log.d("_billing", "billing client isn't ready; trying to reconnect")
                connect()
            }
        }
    }

    /**
     * Returns the launch result, or a built FEATURE_NOT_SUPPORTED result when subscriptions are
     * unavailable for a SUBS item, or null when the client wasn't ready and a reconnect was
     * started instead.
     */
    fun checkConnectionAndShowPurchaseScreen(activity: Activity, skuDetails: SkuDetails): BillingResult? {
        if (billingClient.isReady) {
            return if (skuDetails.type == BillingClient.SkuType.SUBS && !isSubscriptionSupported()) {
                BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
                        .build()
            } else {
                val params = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build()
                billingClient.launchBillingFlow(activity, params)
            }
        } else {
            if (!isConnecting) {
                Log.d("_billing", "billing client isn't ready; trying to reconnect")
                connect()
            }
            return null
        }
    }

    fun checkConnectionAndRequestValidPurchases(skuType: String) {
        if (billingClient.isReady) {
            // Already-owned purchases go through the same handling as new ones, so an acknowledged
            // subscription still reaches purchaseListener on each query.
            billingClient.queryPurchasesAsync(skuType) { billingResult, purchasesList ->
                handlePurchases(billingResult, purchasesList)
            }
        } else {
            if (!isConnecting) {
                Log.d("_billing", "billing client isn't ready; trying to reconnect")
                connect()
            }
        }
    }

    fun disconnect() {
        billingClient.endConnection()
    }

    /**
     * Non-OK results, such as a cancelled flow, are only logged, and nothing reaches
     * purchaseListener.
     */
    private fun handlePurchases(billingResult: BillingResult, purchaseList: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchaseList?.forEach { processPurchase(purchase = it) }
        } else {
            Log.d("_billing", "skuDetailsResult; responseCode: ${billingResult.responseCode} ; message: ${billingResult.debugMessage}")
        }
    }

    private fun processPurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val originalJson = purchase.originalJson
            val signature = purchase.signature
            // verify gets the configured public key, the purchase JSON and its signature;
            // purchases it rejects are skipped without a log.
            if (verify(LocalConfig.SECURITY_LICENSE_PUBLIC_KEY, originalJson, signature)) {
                // Only the first product id decides the branch.
                when (purchase.skus.get(0)) {
                    LocalConfig.BILLING_SKU_SUBS -> {
                        // An unacknowledged subscription is reported only after acknowledgement
                        // returns OK, so a failed acknowledgement leaves it unreported until a
                        // later query.
                        if (!purchase.isAcknowledged) {
                            val params = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                            billingClient.acknowledgePurchase(params) { billingResult ->
                                Log.d("_billing", "acknowledge purchase; code: ${billingResult.responseCode}; message: ${billingResult.debugMessage}")
                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                    purchaseListener(purchase)
                                }
                            }
                        } else {
                            purchaseListener(purchase)
                        }
                    }
                    else -> {
                        // only the product ids are logged, not the token or signature
                        Log.d("_billing", "unexpected purchase: ${purchase.skus}")
                    }
                }
            }
        }
    }

    /**
     * Any response code other than OK counts as unsupported.
     */
    private fun isSubscriptionSupported(): Boolean {
        val billingResult = billingClient
                .isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        Log.d("_billing", "isSubscriptionSupported request; code: ${billingResult.responseCode} ; message: ${billingResult.debugMessage}")
        return billingResult.responseCode == BillingClient.BillingResponseCode.OK
    }
}
