package api

/**
 * The element names of the payment server's XML answers (and of the outcome addresses' query),
 * the names of the signing parameters, and the client's own error messages. Each name says what
 * the element carries.
 */
object JsonKeys {
    fun responseKey() = "response"
    fun statusKey() = "status"
    fun errorCodeKey() = "error_code"
    fun errorMessageKey() = "error_message"
    fun paymentIdKey() = "payment_id"
    fun redirectUrlKey() = "redirect_url"
    fun cardIdKey() = "card_id"

    /** The saved card's title (its masked number). */
    fun titleKey() = "title"
    fun expiryKey() = "expiry"
    fun holderKey() = "holder"
    fun typeKey() = "type"
    fun sumKey() = "sum"
    fun limitKey() = "limit"
    fun planKey() = "plan"
    fun startKey() = "start"
    fun endKey() = "end"
    fun reasonKey() = "reason"
    fun createdKey() = "created"
    fun updatedKey() = "updated"
    fun noteKey() = "note"
    fun orderKey() = "order_id"

    fun nonceKey() = "nonce"
    fun signatureKey() = "signature"

    fun networkErrorMessage() = "Network error: the payment server cannot be reached"
    fun unknownErrorMessage() = "Unknown error"
    fun parseErrorMessage() = "The payment server's answer could not be read"
}
