/*
 * Shows a payment page in a WebView and closes with a result once navigation reaches the success
 * or failure URL. start launches the activity for result with three URL extras, and onCreate loads
 * the page URL into the WebView. The WebView client checks each intercepted navigation and each
 * finished page against the two URLs through handleUrl, and a match calls returnResult, which sets
 * the result intent and finishes.
 */
package kz.lanvotia.technofit.pay.onevision

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageButton
import hd.ActivityHolder
import java.lang.ref.WeakReference
import kz.lanvotia.technofit.R

class OneVisionActivity : AppCompatActivity() {

    /**
     * Always reports RESULT_OK, so callers must read the "result" extra to tell success from
     * failure; "message" is null on success.
     */
    private fun returnResult(result: Boolean, url: String, errorMessage: String? = null) {
        val intent = Intent()
        intent.putExtra("url", url)
        intent.putExtra("result", result)
        intent.putExtra("message",  errorMessage)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object {
        fun start(context: Activity, pageUrl:String, successUrl:String, failureUrl:String){
            with (Intent(context, OneVisionActivity::class.java)){
                putExtra("pageUrl",pageUrl)
                putExtra("successUrl",successUrl)
                putExtra("failureUrl",failureUrl)
                // Callers match the returned result by request code 334 in onActivityResult.
                context.startActivityForResult(this, 334)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A WeakReference lets the holder refer to this activity without keeping it from being
        // garbage collected.
        ActivityHolder.setActivity(WeakReference(this))
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_onevision)

        findViewById<AppCompatImageButton>(R.id.backButton).setOnClickListener(::onBackClick)

        // All three extras are required: a missing one throws here, so the activity must be
        // launched with them, as start does.
        val pageUrl=intent.getStringExtra("pageUrl")!!
        val successUrl=intent.getStringExtra("successUrl")!!
        val failUrl=intent.getStringExtra("failureUrl")!!

        with(findViewById<WebView>(R.id.webView)){
            with (settings) {
                javaScriptEnabled = true
                allowFileAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
            }

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The progress bar is hidden after the first page finishes and stays hidden
                    // for later pages.
                    this@OneVisionActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    url?.let { handleUrl(it) }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
                ): Boolean {
                    // A null URL returns false, so the WebView handles the load itself.
                    return url?.let {
                        if (handleUrl(it)) {
                            // Blanks the view so the result page is not shown while the activity
                            // finishes; true keeps the result page from loading over it.
                            view?.loadUrl("about:blank")
                            true
                        } else {
                            view?.loadUrl(url)
                            false
                        }
                    } ?: false
                }

                // Finishes with the payment result once the success or failure URL is reached.
                private fun handleUrl(url: String): Boolean {
                    when {
                        url.contains(successUrl) -> {
                            returnResult(true, url)
                            return true
                        }
                        url.contains(failUrl) -> {
                            // getQueryParameter gives null when error_msg is absent, so the
                            // failure result then carries a null message.
                            val errorMsg = Uri.parse(url).getQueryParameter("error_msg")
                            returnResult(false, url, errorMsg)
                            return true
                        }
                        else -> return false
                    }
                }
            }
            loadUrl(pageUrl)
        }
    }

    private fun onBackClick(view: View){
        // No result has been set at this point, so the caller receives RESULT_CANCELED.
        onBackPressed()
    }
}
