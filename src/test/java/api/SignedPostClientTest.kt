/*
 * Checks that the signing client adds a nonce and an MD5 signature, that a local payment server
 * accepts what it posts, and that each answer lands on the matching callback, whether it was
 * parsed, rejected or never arrived. Each recorder callback appends its name, result and error to
 * calls, so a test compares that list with what it expects. The post helper sends a real request
 * and pumps the Robolectric main looper until one callback arrives. handleResult is instead fed
 * canned responses directly, which skips the network. The server test first points ApiEndpoints
 * and TlsSocketFactory at the server, which are shared settings assigned before any post.
 */
package api

import android.os.Looper
import callback.ApiCallback
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import model.AccountInfo
import model.ApiError
import model.ApiResponse
import model.CardInfo
import model.PaymentInfo
import model.RefundInfo
import model.SubscriptionInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import paymentserver.PaymentServer

@RunWith(RobolectricTestRunner::class)
class SignedPostClientTest {
    /** Records each callback as its name, parsed result and error. */
    private val calls = CopyOnWriteArrayList<List<Any?>>()
    /**
     * Callbacks append in the order answers are handled, so tests that feed several responses
     * compare the whole sequence at once.
     */
    private val recorder = object : ApiCallback {
        override fun onOrder(payment: PaymentInfo?, error: ApiError?) { calls += listOf("onOrder", payment, error) }
        override fun onPayment(payment: PaymentInfo?, error: ApiError?) { calls += listOf("onPayment", payment, error) }
        override fun onPaymentRefund(payment: PaymentInfo?, error: ApiError?) { calls += listOf("onPaymentRefund", payment, error) }
        override fun onAccount(account: AccountInfo?, error: ApiError?) { calls += listOf("onAccount", account, error) }
        override fun onRefund(refund: RefundInfo?, error: ApiError?) { calls += listOf("onRefund", refund, error) }
        override fun onSubscription(subscription: SubscriptionInfo?, error: ApiError?) { calls += listOf("onSubscription", subscription, error) }
        override fun onCancel(payment: PaymentInfo?, error: ApiError?) { calls += listOf("onCancel", payment, error) }
        override fun onCards(cards: ArrayList<CardInfo>?, error: ApiError?) { calls += listOf("onCards", cards, error) }
        override fun onCard(card: CardInfo?, error: ApiError?) { calls += listOf("onCard", card, error) }
        override fun onPlan(payment: PaymentInfo?, error: ApiError?) { calls += listOf("onPlan", payment, error) }
    }
    /**
     * Shared instance for the tests that call signParams or handleResult directly; post builds its
     * own client so it can sign with a different secret.
     */
    private val client = SignedPostClient(recorder, SECRET)
    /**
     * Numeric loopback address used as the host in every URL the tests build, so no request leaves
     * the machine.
     */
    private val host = InetAddress.getLoopbackAddress().hostAddress

    /**
     * Lowercase hex of the MD5 digest, two digits per byte, the form the signature value is
     * compared in.
     */
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Posts as the client does and answers the callback the answer reached. */
    private fun post(url: String, secret: String = SECRET): List<Any?> {
        // Clearing first means calls.single() sees only this post's answer; any leftover or second
        // callback would make single() throw.
        calls.clear()
        // A fresh client signs with the given secret, so a secret that differs from the server's
        // can be tried.
        SignedPostClient(recorder, secret).postSigned(url, hashMapOf("user_id" to "u1"))
        // The deadline is five seconds from now; the loop stops at the first recorded callback or
        // when the deadline passes.
        val end = System.currentTimeMillis() + 5000
        while (calls.isEmpty() && System.currentTimeMillis() < end) {
            // Robolectric runs main-looper tasks only when the looper is idled, so the loop idles
            // it on every round and sleeps in between to let the request make progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Throws if no callback arrived before the deadline or if more than one did.
        return calls.single()
    }

    @Test
    fun signingAddsANonceAndSignsTheEndpointTheValuesSortedByNameAndTheSecret() {
        // Expected signature: the last path segment list, then the values in key-name order
        // (amount 500, the nonce, user u1), then the secret, joined by semicolons and hashed; the
        // returned map iterates its keys in name order with nonce and signature added.
        val signed = client.signParams(hashMapOf("user" to "u1", "amount" to "500"), "https://$host/card/list")
        assertEquals(listOf("amount", "nonce", "signature", "user"), signed.keys.toList())
        assertEquals(md5("list;500;${signed["nonce"]};u1;$SECRET"), signed["signature"])
    }

    @Test
    fun postSignedIsAcceptedByTheServerAndItsAnswerParsedOrItsErrorStatusReachesTheCallback() {
        // use closes the server when the block ends, even if an assertion inside fails.
        PaymentServer(SECRET).use { server ->
            ApiEndpoints.serverUrl = server.url
            // Hands the server's trust store to the socket factory so the client's TLS connection
            // to this local server can succeed.
            TlsSocketFactory.trustStore = server.trustStore
            // The card is stored under user u1, the same user_id that post sends, so listing that
            // user returns it.
            val id = server.addCard("u1", "4400-0001")
            val card = CardInfo("saved", id, "4400-0001", "", "", "")
            // The /card/list path routes the parsed listing to onCards.
            assertEquals(listOf("onCards", arrayListOf(card), null), post("${server.url}/card/list"))
            // Signing with other while the server checks against SECRET gives 403 Bad signature,
            // delivered as an ApiError with a null result.
            assertEquals(listOf("onCards", null, ApiError(403, "Bad signature")), post("${server.url}/card/list", "other"))
        }
    }

    @Test
    fun eachKindOfAnswerReachesItsOwnCallbackParsed() {
        // One body holds every element that any of the ten answer kinds reads, so the same text
        // serves them all.
        val body = "<response><status>ok</status><payment_id>7</payment_id><redirect_url>page</redirect_url><sum>1.5</sum>" +
            "<plan>month</plan><order_id>42</order_id><card><card_id>3</card_id><title>4400-0003</title></card></response>"
        val endpoints = ApiEndpoints
        val paths = listOf(
            endpoints.orderPath(), endpoints.paymentPath(), endpoints.paymentRefundPath(), endpoints.accountPath(),
            endpoints.refundPath(), endpoints.subscriptionPath(), endpoints.cardPrefix() + endpoints.cancelSuffix(),
            endpoints.cardPrefix() + endpoints.listSuffix(), endpoints.cardPrefix() + endpoints.detailSuffix(),
            endpoints.planPrefix() + endpoints.planSuffix()
        )
        // Each path picks its callback; the host and port 1 only make a full address for
        // ApiResponse, and no connection is made.
        paths.forEach { client.handleResult(ApiResponse(200, body, "https://$host:1/$it")) }
        // status, payment_id 7 and redirect_url page fill the PaymentInfo that five of the
        // callbacks expect.
        val payment = PaymentInfo("ok", 7, "page")
        // The single card takes card_id as the string 3 and title from the nested card element,
        // and its first field stays empty.
        val card = CardInfo("", "3", "4400-0003", "", "", "")
        // Expected order follows the order of paths; sum 1.5 fills the float fields, plan fills
        // month, and order_id 42 fills the last RefundInfo field.
        assertEquals(
            listOf(
                listOf("onOrder", payment, null), listOf("onPayment", payment, null), listOf("onPaymentRefund", payment, null),
                listOf("onAccount", AccountInfo("ok", 1.5f, null), null), listOf("onRefund", RefundInfo("ok", 7, "", "", "", "", "42"), null),
                listOf("onSubscription", SubscriptionInfo("ok", 7, "month", 1.5f, "", ""), null), listOf("onCancel", payment, null),
                listOf("onCards", arrayListOf(card), null), listOf("onCard", card, null), listOf("onPlan", payment, null)
            ),
            calls
        )
    }

    @Test
    fun unreadableAnswersGiveTheParseErrorAndAnUnreachableServerTheNetworkError() {
        val url = "https://$host:1/card/list"
        // A body that is not a response document and one with an unclosed element must both fail
        // to parse.
        client.handleResult(ApiResponse(200, "<html>busy</html>", url))
        client.handleResult(ApiResponse(200, "<response><status>ok</response>", url))
        // A parse failure carries code 0 and still goes to the callback that the path selects.
        val parseError = listOf("onCards", null, ApiError(0, JsonKeys.parseErrorMessage()))
        assertEquals(listOf(parseError, parseError), calls)
        // Binding port 0 yields a free port, and closing the socket at once leaves nothing
        // listening there, so connecting is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // A refused connection is reported as code 522 with the network error text on onCards,
        // chosen by the path.
        assertEquals(listOf("onCards", null, ApiError(522, JsonKeys.networkErrorMessage())), post("https://$host:$closedPort/card/list"))
    }

    private companion object {
        /**
         * Both the client and the server use this value, so only the post signed with other is
         * rejected.
         */
        const val SECRET = "shared-secret"
    }
}
