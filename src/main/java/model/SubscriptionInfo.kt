package model

/** A recurring payment: its plan, sum and period. */
data class SubscriptionInfo(
    val status: String?,
    val paymentId: Int?,
    val plan: String?,
    val sum: Float?,
    val start: String?,
    val end: String?
)
