// The README's example: starts the app under Robolectric and plays the Dart side, sending a call on
// each of MainActivity's channels and printing each reply. The payment server and the door reader
// are the stand-ins in stubs/outside.
import android.os.Looper
import android.webkit.WebView
import api.ApiEndpoints
import api.TlsSocketFactory
import com.mellelor.android.mr.access.Access
import doorreader.DoorReader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kz.lanvotia.technofit.MainActivity
import kz.lanvotia.technofit.R
import kz.lanvotia.technofit.pay.onevision.OneVisionActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import paymentserver.PaymentServer

@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    /**
     * Built and taken through its lifecycle once per test instance; its Flutter engine carries
     * every call below.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Sends one call, waits for its reply (the main looper runs meanwhile) and prints it. */
    private fun send(channel: String, method: String, arguments: Map<String, Any?>? = null, play: () -> Unit = {}) {
        // Written by whichever Result method answers the call. Null means no answer yet, which
        // keeps the wait loop running.
        var reply: String? = null
        main.flutterEngine!!.dartExecutor.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage $errorDetails" }
            override fun notImplemented() { reply = "not implemented" }
        })
        // play runs after the call has been sent, so it can act on what the handler started, such
        // as the screen the pay call opened.
        play()
        // Waits up to 20 s. Each pass runs the main looper's queued tasks, where replies posted to
        // the main thread arrive, then sleeps 10 ms so background work can move on. On timeout it
        // prints "no reply".
        val end = System.currentTimeMillis() + 20_000
        while (reply == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // substringAfter drops everything up to and including the first slash, so "a/b" prints as
        // "b"; a channel name without a slash prints whole.
        println("${channel.substringAfter('/')} $method -> ${reply ?: "no reply"}")
    }

    @Test
    fun run() {
        send(MainActivity.KEEP_SCREEN_ON_CHANNEL, "set", mapOf("enabled" to true))
        send(MainActivity.KEEP_SCREEN_ON_CHANNEL, "get")

        send(MainActivity.ONEVISION_CHANNEL, "pay", mapOf(
            "pageUrl" to "https://pay.test/page", "successUrl" to "https://shop.test/ok", "failureUrl" to "https://shop.test/fail"
        )) {
            // The payment page: it navigates to the success address, and the screen's result goes back.
            val started = shadowOf(main).nextStartedActivityForResult
            // The screen is built from the very intent MainActivity started for a result.
            val screen = Robolectric.buildActivity(OneVisionActivity::class.java, started.intent).setup().get()
            val web = screen.findViewById<WebView>(R.id.webView)
            // The finished address is the successUrl given above with a query appended.
            shadowOf(web).webViewClient.onPageFinished(web, "https://shop.test/ok?order=1")
            // Robolectric hands the screen's result code and intent back to MainActivity, matched
            // by the started intent.
            shadowOf(main).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }

        // Both settings are read later: serverUrl when PayboxApi posts, and trustStore when a
        // TlsSocketFactory is constructed, so they are set first. use closes the server when the
        // block ends, even on an exception. The server's secret and card user match the secretKey
        // and userId sent below.
        PaymentServer("shared-secret").use { server ->
            ApiEndpoints.serverUrl = server.url
            TlsSocketFactory.trustStore = server.trustStore
            server.addCard("u1", "4400-0001")
            send(MainActivity.PAYBOX_CHANNEL, "list_cards", mapOf(
                "testMode" to true, "merchantId" to 7, "secretKey" to "shared-secret", "userId" to "u1"
            ))
        }

        val identifier = "person-7".toByteArray()
        val key = ByteArray(16) { it.toByte() }
        // The reader is set to accept this identifier and started before enter is sent, so the
        // scan can find it.
        val reader = DoorReader("00:00:00:00:00:10", DoorReader.Kind.ID_SERVICE, key).accept(identifier).start()
        // Access and then the reader are stopped even when send throws.
        try {
            send(MainActivity.ACCESS_CHANNEL, "enter", mapOf("identifier" to identifier, "key" to key))
        } finally {
            Access.stop()
            reader.stop()
        }
    }
}
