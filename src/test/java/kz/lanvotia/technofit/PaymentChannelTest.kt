/*
 * Tests the Paybox channel against a local PaymentServer. Calls go through MainActivity's channel,
 * and the main looper is pumped until the server's answers arrive. Pay and add_card open a
 * PayboxActivity, which the inner Screen builds from the started intent. The test drives its
 * saved-card dialog and card pages, then hands the activity's result back to MainActivity to get
 * the channel reply. The charges the server records are checked against the arguments sent.
 */
package kz.lanvotia.technofit

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import api.ApiEndpoints
import api.TlsSocketFactory
import kz.lanvotia.technofit.pay.paybox.PayboxActivity
import money.paybox.payboxsdk.view.PaymentView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import paybox.PayboxBridge
import paymentserver.PaymentServer

/** The payment channel's jobs, called as the Dart side calls them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PaymentChannelTest {
    /**
     * Declared before main, so the endpoint URL and trust store are set before startMain runs.
     */
    private val server = PaymentServer(SECRET).also {
        ApiEndpoints.serverUrl = it.url
        TlsSocketFactory.trustStore = it.trustStore
    }
    private val main = startMain()

    @After
    fun stop() {
        // Runs after every test: detaches the bridge from this test's activity and closes the
        // server.
        PayboxBridge.setActivity(null)
        server.close()
    }

    /**
     * Every call carries test mode, merchant 7, the shared secret and the user. Entries in more
     * override these, because the right-hand map wins in plus.
     */
    private fun args(more: Map<String, Any>) = mapOf("testMode" to true, "merchantId" to 7, "secretKey" to SECRET, "userId" to USER) + more

    /** Runs the main thread, where the server's answers arrive, until the condition holds. */
    private fun until(condition: () -> Boolean) {
        // Gives up after five seconds with an IllegalStateException. Each round runs the queued
        // main-thread tasks, then sleeps 5 ms so answers from other threads can be posted.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun call(method: String, vararg more: Pair<String, Any>): Any? {
        val replies = main.send(MainActivity.PAYBOX_CHANNEL, method, args(mapOf(*more)))
        // Waits until at least one reply exists, then answers the latest one.
        until { replies.all.isNotEmpty() }
        return replies.last
    }

    /** The payment screen that a pay or add_card call opens. */
    private inner class Screen(method: String) {
        /**
         * These initialize in order: the call starts the activity, its intent is taken, and the
         * activity is built and set up from that intent.
         */
        val replies = main.send(MainActivity.PAYBOX_CHANNEL, method, args(PAYMENT))
        val started = shadowOf(main).nextStartedActivityForResult
        val activity: PayboxActivity = Robolectric.buildActivity(PayboxActivity::class.java, started.intent).setup().get()
        val web: PaymentView = activity.findViewById(R.id.paymentView)
        /**
         * The page URL that enterCard last handled, so the next call waits for a new page instead
         * of replaying it.
         */
        private var done: String? = null

        fun dialog(): AlertDialog {
            until { ShadowDialog.getLatestDialog() != null }
            return ShadowDialog.getLatestDialog() as AlertDialog
        }

        /** Waits for the next payment page, lets it load, and plays the card holder entering a card. */
        fun enterCard() {
            until { shadowOf(web).lastLoadedUrl.let { it != null && it != done } }
            val page = shadowOf(web).lastLoadedUrl
            done = page
            shadowOf(web).webViewClient.onPageFinished(web, page)
            // The URL the server derives from the page is fed to the client as a navigation, as a
            // submitted card form would be.
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, server.enterCard(page))
        }

        /** Hands the finished screen's result to MainActivity, as Android does, and answers the reply. */
        fun reply(): Any? {
            until { activity.isFinishing }
            // Waits for the screen to finish first, because its result code and intent are only
            // final then.
            shadowOf(main).receiveResult(started.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            return replies.last
        }
    }

    @Test
    fun payOffersTheFirstThreeSavedCardsAndPaysTheChosenOne() {
        server.pays = true
        // Four cards are saved, but the dialog is expected to list only the first three in the
        // order they were added.
        val ids = (1..4).map { server.addCard(USER, "card $it") }
        val screen = Screen("pay")
        val dialog = screen.dialog()
        assertEquals(listOf("card 1", "card 2", "card 3"), (0 until dialog.listView.count).map { dialog.listView.adapter.getItem(it) })
        assertEquals("Оплатить другой картой", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("Отмена", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // Position 1 picks the second card, so the charge must carry ids[1].
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals(mapOf("paymentId" to "105", "status" to "success"), screen.reply())
        val charge = server.charges.single()
        // The server records every field as text, so amount 500.0 arrives as "500.0" and merchant
        // 7 as "7".
        assertEquals(listOf(ids[1], "500.0", "42", "Month", "7", USER), listOf("card_id", "amount", "order_id", "description", "merchant_id", "user_id").map { charge[it] })
    }

    @Test
    fun aDeclinedSavedCardFallsBackToANewCardPageWhoseOutcomeIsTheReply() {
        server.addCard(USER, "card")
        val screen = Screen("pay")
        // server.pays is still false here, so the saved-card charge fails, a toast reports it and
        // a new card page loads.
        screen.dialog().listView.performItemClick(null, 0, 0)
        until { shadowOf(screen.web).lastLoadedUrl != null }
        assertEquals("Платеж сохраненной картой не удался", ShadowToast.getTextOfLatestToast())
        server.pays = true
        screen.enterCard()
        assertEquals(mapOf("paymentId" to "103", "status" to "success"), screen.reply())
        // Exactly one charge is recorded, the new-card payment, so the failed saved-card attempt
        // does not appear.
        assertEquals("payment/new", server.charges.single()["path"])
    }

    @Test
    fun withNoSavedCardsACardIsAddedAndThenPaid() {
        server.pays = true
        val screen = Screen("pay")
        screen.enterCard()
        assertEquals(mapOf("paymentId" to "103", "status" to "success"), screen.reply())
        // With no saved cards, no dialog is ever shown.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("102", server.charges.single()["card_id"])
    }

    @Test
    fun cancelInTheCardDialogAnswersTheCancelError() {
        server.addCard(USER, "card")
        val screen = Screen("pay")
        screen.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(listOf("error", "-1", "cancel", null), screen.reply())
    }

    @Test
    fun addCardRepliesWithThePagesOutcome() {
        server.pays = true
        val added = Screen("add_card")
        added.enterCard()
        assertEquals(View.GONE, added.activity.findViewById<View>(R.id.progress).visibility)
        assertEquals(mapOf("paymentId" to "101", "status" to "success"), added.reply())
        assertEquals(mapOf("cards" to "102:4400-44XX-XXXX-0102"), call("list_cards"))
        // With the server refusing, the same add_card flow replies with the server's code 402 and
        // its message.
        server.pays = false
        val declined = Screen("add_card")
        declined.enterCard()
        assertEquals(listOf("error", "402", "Card declined (402)", null), declined.reply())
    }

    @Test
    fun listCardsAnswersIdTitlePairsOrNullAndTheServersError() {
        // With no cards, the reply holds a null cards entry. Otherwise it holds id:title pairs
        // joined by commas, in the order the cards were added.
        assertEquals(mapOf("cards" to null), call("list_cards"))
        val first = server.addCard(USER, "4400-0001")
        val second = server.addCard(USER, "4400-0002")
        assertEquals(mapOf("cards" to "$first:4400-0001,$second:4400-0002"), call("list_cards"))
        // A different secret key makes the server reject the signature, and that rejection comes
        // back as the error reply.
        assertEquals(listOf("error", "403", "Bad signature", null), call("list_cards", "secretKey" to "other"))
    }

    @Test
    fun deleteCardRemovesItFromTheNextList() {
        val first = server.addCard(USER, "A")
        val second = server.addCard(USER, "B")
        // cardId is sent as an Int, and a successful delete replies with an empty map.
        assertEquals(emptyMap<String, Any>(), call("delete_card", "cardId" to first.toInt()))
        assertEquals(mapOf("cards" to "$second:B"), call("list_cards"))
    }

    @Test
    fun cancelBacksOutOfTheOpenPaymentScreenAndAnswersSuccess() {
        val screen = Screen("pay")
        until { shadowOf(screen.web).lastLoadedUrl != null }
        // cancel answers null at once and finishes the open screen, whose result then yields the
        // cancel error on the pay reply.
        assertNull(call("cancel"))
        assertTrue(screen.activity.isFinishing)
        assertEquals(listOf("error", "-1", "cancel", null), screen.reply())
    }

    private companion object {
        const val SECRET = "shared-secret"
        const val USER = "u1"
        /**
         * The payment arguments both Screen calls send, on top of the ones args adds.
         */
        val PAYMENT = mapOf(
            "amount" to 500.0, "description" to "Month", "orderId" to "42", "checkUrl" to "https://shop.test/check",
            "resultUrl" to "https://shop.test/result", "refundUrl" to "https://shop.test/refund", "clearingUrl" to "https://shop.test/clearing"
        )
    }
}
