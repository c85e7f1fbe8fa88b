package model

/** A refund of a payment. */
data class RefundInfo(
    val status: String?,
    val paymentId: Int?,
    val reason: String?,
    val created: String?,
    val updated: String?,
    val note: String?,
    val orderId: String?
)
