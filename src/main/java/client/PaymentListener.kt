package client

/** Told when the payment page has loaded and when it has closed on its outcome. */
interface PaymentListener {
    fun onLoaded()
    fun onClosed()
}
