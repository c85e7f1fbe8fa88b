/*
 * Checks the keep-screen-on channel through a started MainActivity. A set call adds or clears
 * FLAG_KEEP_SCREEN_ON on the activity's window, and a get call answers whether the flag is set. A
 * KeepScreenOnController with no activity throws NoActivityException on both calls.
 */
package kz.lanvotia.technofit

import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import keepscreenon.KeepScreenOnController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import screensecurity.KeepScreenOnMessages
import screensecurity.NoActivityException

@RunWith(RobolectricTestRunner::class)
class KeepScreenOnTest {
    /**
     * Kotlin gives the infix and a higher precedence than !=, so this reads (flags and
     * FLAG_KEEP_SCREEN_ON) != 0 and isolates that one bit.
     */
    private fun MainActivity.flagSet() = window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun setAddsAndClearsTheFlagAndGetReadsIt() {
        val main = startMain()
        val channel = MainActivity.KEEP_SCREEN_ON_CHANNEL
        main.send(channel, "set", mapOf("enabled" to true))
        assertEquals(true, main.flagSet())
        // The get reply must match the window state the set just wrote, so each get follows its
        // set.
        assertEquals(true, main.send(channel, "get").last)
        main.send(channel, "set", mapOf("enabled" to false))
        assertEquals(false, main.flagSet())
        assertEquals(false, main.send(channel, "get").last)
    }

    @Test
    fun withoutAnActivityGetAndSetThrow() {
        // A freshly built controller has no activity attached, which is what makes both calls
        // throw.
        val controller = KeepScreenOnController()
        assertThrows(NoActivityException::class.java) { controller.getKeepScreenOn() }
        assertThrows(NoActivityException::class.java) { controller.setKeepScreenOn(KeepScreenOnMessages.Request().apply { enabled = true }) }
    }
}
