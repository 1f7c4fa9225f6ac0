/*
 * Runs the app under Robolectric against the Play Store stand-in: `mvn -q test -Dtest=AppRunner`.
 * Its name keeps Surefire from taking it as a test.
 */
package stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import voiceapp.alexandra.assistant.SubscriptionActivity
import voiceapp.alexandra.assistant.config.LocalConfig

@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test
    fun run() {
        PlayStoreStub(RuntimeEnvironment.getApplication(), listOf(Product(LocalConfig.BILLING_SKU_SUBS, "subs", "Alexandra Pro, monthly", "4.99 EUR")))
        val controller = Robolectric.buildActivity(SubscriptionActivity::class.java).setup()
        val activity = controller.get()
        waitUntil { activity.subscribe.isEnabled }
        println("Screen: ${activity.status.text} | [${activity.subscribe.text}]")
        activity.subscribe.performClick()
        println("After Subscribe: ${activity.status.text}")
        println("Started: ${shadowOf(activity).nextStartedActivity?.component?.className}")
        controller.pause().stop().destroy()
        ShadowLog.getLogsForTag("_billing").forEach { println("_billing: ${it.msg}") }
    }
}
