/*
 * Drives SubscriptionActivity under Robolectric against PlayStoreStub, which records every
 * transaction code it receives. Each test builds the stub before opening the screen, since the
 * stub's constructor installs the service the activity binds to. The tests then assert on the
 * status text, the started activity, the stub's call list and the shadow application's service
 * connections.
 */
package voiceapp.alexandra.assistant

import android.app.PendingIntent
import android.os.Looper
import com.android.billingclient.api.ProxyBillingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PlayStoreStub
import stubs.Product
import stubs.waitUntil
import voiceapp.alexandra.assistant.config.LocalConfig
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The type "subs" matches the type the activity requests, which the stub's details query
     * filters on.
     */
    private val products = listOf(Product(LocalConfig.BILLING_SKU_SUBS, "subs", "Pro", "4.99 EUR"))

    /** Opens the screen and waits until it shows the product and has asked for purchases. */
    private fun open(store: PlayStoreStub) = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().also {
        // The details reply enables the button, while transaction 11 is sent separately, so both
        // are awaited before a test inspects calls or purchases.
        waitUntil { it.get().subscribe.isEnabled && 11 in store.calls }
    }

    @Test
    fun opensConnectedWithTitleAndPrice() {
        val activity = open(PlayStoreStub(app, products)).get()
        assertEquals("Pro: 4.99 EUR", activity.status.text.toString())
    }

    @Test
    fun subscribeStartsPurchaseActivityWithBuyIntent() {
        val store = PlayStoreStub(app, products)
        val activity = open(store).get()
        activity.subscribe.performClick()
        val started = shadowOf(activity).nextStartedActivity
        // The library starts its own ProxyBillingActivity and passes the stub's PendingIntent
        // along as the BUY_INTENT extra.
        assertEquals(ProxyBillingActivity::class.java.name, started.component!!.className)
        assertEquals(store.buyIntent, started.getParcelableExtra<PendingIntent>("BUY_INTENT"))
    }

    @Test
    fun subscribeWithoutSubscriptionSupportSaysSo() {
        val store = PlayStoreStub(app, products, subscriptionsSupported = false)
        val activity = open(store).get()
        activity.subscribe.performClick()
        assertEquals("Subscriptions are not supported on this device", activity.status.text.toString())
        // Here the stub answers transaction 1 for "subs" with 3, so the activity never sends
        // transaction 8.
        assertFalse(8 in store.calls)
    }

    @Test
    fun purchaseSignedWithAnotherKeyIsNotReported() {
        val store = PlayStoreStub(app, products)
        val json = """{"productId":"${LocalConfig.BILLING_SKU_SUBS}","purchaseToken":"token","purchaseState":1,"acknowledged":false}"""
        val signature = Signature.getInstance("SHA1withRSA").run {
            // A key pair generated here cannot match the key the app verifies with, so this
            // signature fails verification.
            initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().private)
            update(json.toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        store.purchases += json to signature
        val activity = open(store).get()
        // When nothing should happen there is no event to wait for, so a fixed pause and a looper
        // idle let any late callback land before the assertion.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals("You are subscribed", activity.status.text.toString())
        assertFalse(902 in store.calls)
    }

    @Test
    fun reconnectsAfterServiceDisconnects() {
        val store = PlayStoreStub(app, products)
        open(store)
        // Dropping the service connection should make the helper reconnect and ask for details
        // again, bringing the count of transaction 901 to two.
        shadowOf(app).boundServiceConnections.last().onServiceDisconnected(null)
        waitUntil { store.calls.count { it == 901 } == 2 }
    }

    @Test
    fun closingTheScreenEndsTheConnection() {
        open(PlayStoreStub(app, products)).pause().stop().destroy()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }
}
