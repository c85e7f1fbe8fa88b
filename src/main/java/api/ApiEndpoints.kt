package api

/**
 * Where the payment server is, and the path of each call on it. Each call's path is found in its
 * own address only, so BaseApiClient hands each answer to that call's callback.
 */
object ApiEndpoints {
    /** The payment server's address (scheme, host and port), set before any call is made. */
    @Volatile
    var serverUrl = ""

    /** A new payment with a new card, made on the payment page. */
    fun orderPath() = "payment/new"

    /** A payment with a saved card (then confirmed). */
    fun paymentPath() = "card/init"

    /** Confirms (charges) a saved-card payment. */
    fun paymentRefundPath() = "card/confirm"
    fun accountPath() = "account"
    fun refundPath() = "refund"
    fun subscriptionPath() = "subscription"
    fun cardPrefix() = "card/"

    /** Removes a saved card. */
    fun cancelSuffix() = "remove"

    /** Lists a user's saved cards. */
    fun listSuffix() = "list"
    fun detailSuffix() = "detail"
    fun planPrefix() = "card/"

    /** Adds a card on the payment page. */
    fun planSuffix() = "add"

    /** The addresses a payment page goes to at its end. */
    fun successPath() = "payment/success"
    fun failurePath() = "payment/failure"
}
