/*
 * Builds each payment-server request from the Settings fields merged with the call's own
 * parameters, and sends it signed through SignedPostClient to serverUrl plus the call's path. Each
 * public method passes an ApiCallback that overrides only the method for its kind of answer and
 * forwards the result to the caller's lambda. addCard and payNew instead hand the server's answer
 * to openPage, which opens the redirect page in the attached view and turns the page's final
 * address into a PaymentInfo or an ApiError.
 */
package client

import api.ApiEndpoints
import api.JsonKeys
import api.SignedPostClient
import callback.ApiCallback
import http.HttpMethod
import model.ApiError
import model.CardInfo
import model.PaymentInfo
import money.paybox.payboxsdk.view.PaymentView

/**
 * The payment server's client for one merchant. Each call is a signed POST, answered on the main
 * thread with its result or an error. addCard and payNew go on in the attached view's payment page
 * and answer with the page's outcome.
 */
class PayboxApi(private val merchantId: Int, private val secretKey: String) {

    /** Sent with each request. */
    class Settings {
        /**
         * Sent as test_mode, "1" or "0".
         */
        var testMode = true
        var checkUrl = ""
        var resultUrl = ""
        var refundUrl = ""
        var clearingUrl = ""
        /**
         * Sent by its enum name as request_method.
         */
        var httpMethod = HttpMethod.POST
        var userEmail = ""
        var userId = ""
        /**
         * Sent as save_card, "1" or "0".
         */
        var saveCardEnabled = false
    }

    /**
     * Settings is read afresh on every post, so a change applies to every later call.
     */
    val settings = Settings()

    /**
     * Null until attachView is called; openPage dereferences it with !!, so attachView must come
     * before addCard or payNew.
     */
    private var view: PaymentView? = null

    fun attachView(view: PaymentView) {
        this.view = view
    }

    /** Adds a card for the user on the payment page; postLink, when given, is told the outcome too. */
    fun addCard(userId: String, postLink: String?, callback: (PaymentInfo?, ApiError?) -> Unit) {
        // post_link is sent only when given. This user_id overrides settings.userId, because a
        // call's parameters are put after the settings.
        val params = hashMapOf("user_id" to userId)
        postLink?.let { params["post_link"] = it }
        // The path is "card/add". The server's answer goes on to openPage, not straight to the
        // caller.
        post(ApiEndpoints.planPrefix() + ApiEndpoints.planSuffix(), params, object : ApiCallback {
            override fun onPlan(payment: PaymentInfo?, error: ApiError?) = openPage(payment, error, callback)
        })
    }

    fun loadCards(userId: String, callback: (ArrayList<CardInfo>?, ApiError?) -> Unit) {
        // The path is "card/list", and the cards arrive through onCards.
        post(ApiEndpoints.cardPrefix() + ApiEndpoints.listSuffix(), hashMapOf("user_id" to userId), object : ApiCallback {
            override fun onCards(cards: ArrayList<CardInfo>?, error: ApiError?) = callback(cards, error)
        })
    }

    fun removeCard(cardId: Int, userId: String, callback: (PaymentInfo?, ApiError?) -> Unit) {
        // cardId is sent as a decimal string to "card/remove"; the answer arrives through
        // onCancel.
        val params = hashMapOf("card_id" to cardId.toString(), "user_id" to userId)
        post(ApiEndpoints.cardPrefix() + ApiEndpoints.cancelSuffix(), params, object : ApiCallback {
            override fun onCancel(payment: PaymentInfo?, error: ApiError?) = callback(payment, error)
        })
    }

    /** Starts a payment with a saved card; confirmPayment then charges it. */
    fun pay(
        amount: Float, userId: String, cardId: Int, description: String, orderId: String,
        params: HashMap<String, String>, callback: (PaymentInfo?, ApiError?) -> Unit
    ) {
        // Copying keeps the caller's map unchanged. The fixed keys are added afterwards and
        // replace same-named entries in params; for example, amount 150f is sent as "150.0".
        val all = HashMap(params)
        all += mapOf("amount" to amount.toString(), "user_id" to userId, "card_id" to cardId.toString(), "description" to description, "order_id" to orderId)
        post(ApiEndpoints.paymentPath(), all, object : ApiCallback {
            override fun onPayment(payment: PaymentInfo?, error: ApiError?) = callback(payment, error)
        })
    }

    fun confirmPayment(paymentId: Int, callback: (PaymentInfo?, ApiError?) -> Unit) {
        // The path is "card/confirm", and the answer arrives through onPaymentRefund.
        post(ApiEndpoints.paymentRefundPath(), hashMapOf("payment_id" to paymentId.toString()), object : ApiCallback {
            override fun onPaymentRefund(payment: PaymentInfo?, error: ApiError?) = callback(payment, error)
        })
    }

    /** Pays with a new card, entered on the payment page. */
    fun payNew(
        amount: Float, description: String, orderId: String, userId: String,
        params: HashMap<String, String>, callback: (PaymentInfo?, ApiError?) -> Unit
    ) {
        // Same merge as pay, sent to "payment/new" without card_id.
        val all = HashMap(params)
        all += mapOf("amount" to amount.toString(), "description" to description, "order_id" to orderId, "user_id" to userId)
        post(ApiEndpoints.orderPath(), all, object : ApiCallback {
            override fun onOrder(payment: PaymentInfo?, error: ApiError?) = openPage(payment, error, callback)
        })
    }

    /** Shows the payment's page and answers its outcome: the payment, or the failure's error. */
    private fun openPage(payment: PaymentInfo?, error: ApiError?, callback: (PaymentInfo?, ApiError?) -> Unit) {
        // An error from the server is passed on as it is; an answer with no redirect address
        // becomes a parse error with code 0.
        val page = payment?.redirectUrl
        if (error != null || page == null) {
            callback(null, error ?: ApiError(0, JsonKeys.parseErrorMessage()))
            return
        }
        // With serverUrl S, the outcome addresses are S/payment/success and S/payment/failure.
        val server = ApiEndpoints.serverUrl
        view!!.open(page, "$server/${ApiEndpoints.successPath()}", "$server/${ApiEndpoints.failurePath()}") { outcome, success ->
            if (success) {
                // A missing or non-numeric payment_id gives a null id. status comes from the
                // query, and the redirect address is left null.
                val id = outcome.getQueryParameter(JsonKeys.paymentIdKey())?.toIntOrNull()
                callback(PaymentInfo(outcome.getQueryParameter(JsonKeys.statusKey()), id, null), null)
            } else {
                // A missing or non-numeric error_code becomes 0, and a missing message becomes the
                // unknown-error message.
                val code = outcome.getQueryParameter(JsonKeys.errorCodeKey())?.toIntOrNull() ?: 0
                callback(null, ApiError(code, outcome.getQueryParameter(JsonKeys.errorMessageKey()) ?: JsonKeys.unknownErrorMessage()))
            }
        }
    }

    private fun post(path: String, params: HashMap<String, String>, callback: ApiCallback) {
        // These base parameters are present in every request; unset settings are sent as empty
        // strings.
        val all = hashMapOf(
            "merchant_id" to merchantId.toString(),
            "test_mode" to if (settings.testMode) "1" else "0",
            "check_url" to settings.checkUrl,
            "result_url" to settings.resultUrl,
            "refund_url" to settings.refundUrl,
            "clearing_url" to settings.clearingUrl,
            "request_method" to settings.httpMethod.name,
            "user_email" to settings.userEmail,
            "user_id" to settings.userId,
            "save_card" to if (settings.saveCardEnabled) "1" else "0"
        )
        // putAll comes after the settings, so a call's parameter replaces a same-named setting,
        // such as user_id.
        all.putAll(params)
        // Each call gets its own SignedPostClient. The address is joined with one slash, so a
        // serverUrl ending in "/" would give a double slash.
        SignedPostClient(callback, secretKey).postSigned("${ApiEndpoints.serverUrl}/$path", all)
    }
}
