/*
 * Drives the OneVision payment screen. A pay call on MainActivity's channel starts
 * OneVisionActivity for a result, and the test builds that activity from the started intent. Page
 * loads are then played through the WebView's client. The success and failure URLs from the pay
 * arguments finish the screen with a result, and the back button cancels it. returnToMain hands
 * that result to MainActivity so the pending reply to pay can be checked.
 */
package kz.lanvotia.technofit

import android.app.Activity
import android.view.View
import android.webkit.WebView
import kz.lanvotia.technofit.pay.onevision.OneVisionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OneVisionTest {
    private val main = startMain()
    /**
     * The properties initialize in declaration order for each test instance, so pay has already
     * started the screen before started and screen read it.
     */
    private val replies = main.send(
        MainActivity.ONEVISION_CHANNEL, "pay",
        mapOf("pageUrl" to PAGE, "successUrl" to "https://shop.test/ok", "failureUrl" to "https://shop.test/fail")
    )
    /**
     * The started intent is kept because returnToMain passes it back to match the result to this
     * pending request.
     */
    private val started = shadowOf(main).nextStartedActivityForResult
    private val screen = Robolectric.buildActivity(OneVisionActivity::class.java, started.intent).setup().get()
    private val web = screen.findViewById<WebView>(R.id.webView)
    private val client = shadowOf(web).webViewClient

    /** Hands the screen's result back to MainActivity, as Android does when it finishes. */
    private fun returnToMain(): Any? {
        val shadow = shadowOf(screen)
        shadowOf(main).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent)
        return replies.last
    }

    @Test
    fun loadsThePageHidesProgressWhenFinishedAndLoadsOtherUrlsOn() {
        assertEquals(334, started.requestCode)
        assertEquals(PAGE, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertFalse(web.settings.allowFileAccess)
        // Finishing the page load hides the progress bar. A URL that is neither the success nor
        // the failure one is loaded in the same view, and the screen stays open.
        client.onPageFinished(web, PAGE)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
        client.shouldOverrideUrlLoading(web, "https://pay.test/3ds")
        assertEquals("https://pay.test/3ds", shadowOf(web).lastLoadedUrl)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun successUrlFinishesWithResultAndTheDartSideGetsIt() {
        // The success URL with a query appended still finishes the screen, and the reply carries
        // the full URL, query included.
        client.shouldOverrideUrlLoading(web, "https://shop.test/ok?order=7")
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(
            mapOf("url" to "https://shop.test/ok?order=7", "result" to true, "message" to null),
            returnToMain()
        )
    }

    @Test
    fun failureUrlFinishesWithItsErrorMessage() {
        // The failure URL is caught on onPageFinished, not only on navigation, and its error_msg
        // query value becomes the message extra.
        client.onPageFinished(web, "https://shop.test/fail?error_msg=Declined")
        val data = shadowOf(screen).resultIntent
        // The default of true means a false result proves the extra was stored as false.
        assertEquals(false, data.getBooleanExtra("result", true))
        assertEquals("Declined", data.getStringExtra("message"))
    }

    @Test
    fun backButtonCancelsWithNoData() {
        screen.findViewById<View>(R.id.backButton).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertNull(shadowOf(screen).resultIntent)
        // With no result intent, the pay reply becomes an error with code -1 and message cancel,
        // which Replies records as a list.
        assertEquals(listOf("error", "-1", "cancel", null), returnToMain())
    }

    private companion object {
        const val PAGE = "https://pay.test/page"
    }
}
