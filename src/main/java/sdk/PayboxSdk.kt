package sdk

import client.PayboxApi

/** Makes the payment server's clients. */
object PayboxSdk {
    val factory = Factory()

    class Factory {
        fun create(merchantId: Int, secretKey: String) = PayboxApi(merchantId, secretKey)
    }
}
