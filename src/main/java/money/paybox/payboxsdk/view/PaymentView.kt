package money.paybox.payboxsdk.view

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient
import client.PaymentListener

/** The web view a payment page is shown in; it reports the page's outcome address. */
class PaymentView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    private var listener: PaymentListener? = null

    fun setListener(listener: PaymentListener) {
        this.listener = listener
    }

    /**
     * Shows the page at pageUrl. Once the page goes to an address starting with successUrl or
     * failureUrl, it answers onOutcome once, with that address and whether it was the success one.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun open(pageUrl: String, successUrl: String, failureUrl: String, onOutcome: (Uri, Boolean) -> Unit) {
        settings.javaScriptEnabled = true
        var answered = false
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = url != null && reached(url)

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (url != null && !reached(url)) {
                    listener?.onLoaded()
                }
            }

            private fun reached(url: String): Boolean {
                val success = url.startsWith(successUrl)
                if (!success && !url.startsWith(failureUrl)) {
                    return false
                }
                if (!answered) {
                    answered = true
                    listener?.onClosed()
                    onOutcome(Uri.parse(url), success)
                }
                return true
            }
        }
        loadUrl(pageUrl)
    }
}
