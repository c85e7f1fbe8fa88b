package model

/** A payment: its status, id, and the address of its payment page when it has one. */
data class PaymentInfo(val status: String?, val id: Int?, val redirectUrl: String?)
