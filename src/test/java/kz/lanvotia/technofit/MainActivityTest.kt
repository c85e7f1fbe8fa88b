/*
 * Checks that MainActivity answers on each of its four channels: a known method gets its expected
 * reply, and pay starts OneVisionActivity. Any method name a channel does not know is answered
 * with notImplemented.
 */
package kz.lanvotia.technofit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun eachChannelReachesItsPartAndUnknownMethodsAreNotImplemented() {
        val main = startMain()
        // A null reply shows that the call reached a handler, since a channel with no handler
        // would record notImplemented instead.
        assertNull(main.send(MainActivity.PAYBOX_CHANNEL, "cancel").last)
        assertNull(main.send(MainActivity.ACCESS_CHANNEL, "cancel").last)
        assertEquals(false, main.send(MainActivity.KEEP_SCREEN_ON_CHANNEL, "get").last)
        main.send(MainActivity.ONEVISION_CHANNEL, "pay", mapOf("pageUrl" to "https://pay.test/page", "successUrl" to "s", "failureUrl" to "f"))
        assertEquals(
            "kz.lanvotia.technofit.pay.onevision.OneVisionActivity",
            org.robolectric.Shadows.shadowOf(main).nextStartedActivity.component!!.className
        )
        // The same unknown method goes to every channel, so each handler must fall through to
        // notImplemented on its own.
        for (channel in listOf(MainActivity.PAYBOX_CHANNEL, MainActivity.ACCESS_CHANNEL, MainActivity.KEEP_SCREEN_ON_CHANNEL, MainActivity.ONEVISION_CHANNEL)) {
            assertEquals("notImplemented", main.send(channel, "unknown").last)
        }
    }
}
