package callback

import model.AccountInfo
import model.ApiError
import model.CardInfo
import model.PaymentInfo
import model.RefundInfo
import model.SubscriptionInfo

/**
 * Receives each parsed answer of the payment server, one method per kind of call; each gets the
 * parsed result or an error. A listener overrides the methods of the calls it makes.
 */
interface ApiCallback {
    fun onOrder(payment: PaymentInfo?, error: ApiError?) {}
    fun onPayment(payment: PaymentInfo?, error: ApiError?) {}
    fun onPaymentRefund(payment: PaymentInfo?, error: ApiError?) {}
    fun onAccount(account: AccountInfo?, error: ApiError?) {}
    fun onRefund(refund: RefundInfo?, error: ApiError?) {}
    fun onSubscription(subscription: SubscriptionInfo?, error: ApiError?) {}
    fun onCancel(payment: PaymentInfo?, error: ApiError?) {}
    fun onCards(cards: ArrayList<CardInfo>?, error: ApiError?) {}
    fun onCard(card: CardInfo?, error: ApiError?) {}
    fun onPlan(payment: PaymentInfo?, error: ApiError?) {}
}
