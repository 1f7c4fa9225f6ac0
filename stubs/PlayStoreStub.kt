/*
 * Stand-in for the Google Play Store's billing service, a host that can't be had here: a Binder
 * answering the transactions that Play Billing 4.0.0 sends, installed under Robolectric by its
 * constructor. It sells the products of the catalogue it is given and holds no purchases unless
 * a test adds one, so it answers unpaid.
 */
package stubs

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class Product(val id: String, val type: String, val title: String, val price: String)

class PlayStoreStub(
        private val app: Application,
        private val catalogue: List<Product>,
        private val subscriptionsSupported: Boolean = true) : Binder() {

    /** Transaction codes received, in order. */
    val calls = mutableListOf<Int>()
    /** Held purchases: the purchase JSON and its signature. */
    val purchases = mutableListOf<Pair<String, String>>()
    var buyIntent: PendingIntent? = null

    init {
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className }
        })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(intent).setComponent(component), component, this)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        calls += code
        data.enforceInterface("com.android.vending.billing.IInAppBillingService")
        data.readInt()
        data.readString()
        // Calls answered with a Bundle always report response code 0 here, even for a product not
        // in the catalogue, while the Play Store reports failures through this code.
        val result = Bundle().apply { putInt("RESPONSE_CODE", 0) }
        when (code) {
            1 -> {
                reply!!.writeNoException()
                reply.writeInt(if (data.readString() == "subs" && !subscriptionsSupported) 3 else 0)
                return true
            }
            901 -> {
                val type = data.readString()
                data.readInt()
                val ids = data.readBundle()!!.getStringArrayList("ITEM_ID_LIST")!!
                // Details carry only productId, type, title and price, while the Play Store's also
                // carry fields such as price_currency_code and price_amount_micros.
                result.putStringArrayList("DETAILS_LIST", ArrayList(catalogue.filter { it.id in ids && it.type == type }.map {
                    JSONObject().put("productId", it.id).put("type", it.type).put("title", it.title).put("price", it.price).toString()
                }))
            }
            8 -> {
                val sku = data.readString()
                buyIntent = PendingIntent.getActivity(app, 0, Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE)
                result.putParcelable("BUY_INTENT", buyIntent)
            }
            11 -> {
                val type = data.readString()
                val held = purchases.filter { (json, _) -> catalogue.any { it.id == JSONObject(json).optString("productId") && it.type == type } }
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(held.map { JSONObject(it.first).optString("productId") }))
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(held.map { it.first }))
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(held.map { it.second }))
            }
            902 -> {}
            else -> return super.onTransact(code, data, reply, flags)
        }
        reply!!.writeNoException()
        reply.writeInt(1)
        result.writeToParcel(reply, 0)
        return true
    }
}

/** Idles the main looper until the condition holds, for at most ten seconds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
