/*
 * Registers four method channels on the engine's binary messenger when the engine is configured.
 * Payment and access calls are handed on with this activity, while keep-screen-on and web payment
 * calls are handled here. The screen-on controller gets this activity at configuration and loses
 * it in onDestroy. A web payment call stores its reply and starts the payment screen, and
 * onActivityResult completes that stored reply once, for request code 334.
 */
package kz.lanvotia.technofit

import accesscontrol.AccessBridge
import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import keepscreenon.KeepScreenOnController
import kz.lanvotia.technofit.pay.onevision.OneVisionActivity
import paybox.PayboxBridge
import screensecurity.KeepScreenOnMessages
import screensecurity.NoActivityException

/** The app's start: one method channel per part, each handing its calls on to that part. */
class MainActivity : FlutterActivity() {

    companion object {
        const val PAYBOX_CHANNEL = "kz.lanvotia.technofit/paybox"
        const val ACCESS_CHANNEL = "kz.lanvotia.technofit/access"
        const val KEEP_SCREEN_ON_CHANNEL = "kz.lanvotia.technofit/keep_screen_on"
        const val ONEVISION_CHANNEL = "kz.lanvotia.technofit/onevision"
    }

    private val keepScreenOnController = KeepScreenOnController()

    /** The reply to the web payment call in progress, answered from request 334's result. */
    private var oneVisionResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The controller needs the activity before any get or set call arrives; onDestroy sets it
        // back to null so the controller stops referring to a destroyed activity.
        keepScreenOnController.setActivity(this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, PAYBOX_CHANNEL).setMethodCallHandler { call, result ->
            PayboxBridge.handleMethodCall(this, call, result)
        }
        MethodChannel(messenger, ACCESS_CHANNEL).setMethodCallHandler { call, result ->
            AccessBridge.handleAccessCall(this, call, result)
        }
        MethodChannel(messenger, KEEP_SCREEN_ON_CHANNEL).setMethodCallHandler(::onKeepScreenOnCall)
        MethodChannel(messenger, ONEVISION_CHANNEL).setMethodCallHandler(::onOneVisionCall)
    }

    override fun onDestroy() {
        keepScreenOnController.setActivity(null)
        super.onDestroy()
    }

    private fun onKeepScreenOnCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "get" -> result.success(keepScreenOnController.getKeepScreenOn().enabled)
                "set" -> {
                    val message = KeepScreenOnMessages.Request()
                    // argument returns null when the "enabled" key is absent, so the request can
                    // carry null.
                    message.enabled = call.argument<Boolean>("enabled")
                    keepScreenOnController.setKeepScreenOn(message)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: NoActivityException) {
            // Only NoActivityException is turned into a "no_activity" error reply; any other
            // exception from the controller is not caught here.
            result.error("no_activity", e.message, null)
        }
    }

    private fun onOneVisionCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "pay") {
            // Stored before the screen starts; a later pay call replaces it. A missing URL
            // argument makes !! throw after this assignment, and the screen is not started.
            oneVisionResult = result
            OneVisionActivity.start(
                this,
                call.argument<String>("pageUrl")!!,
                call.argument<String>("successUrl")!!,
                call.argument<String>("failureUrl")!!
            )
        } else {
            result.notImplemented()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 333 goes to the payment bridge with the raw result code and intent,
            // without checking either here.
            333 -> PayboxBridge.onActivityResult(this, resultCode, data)
            334 -> {
                // Without a stored reply the result is dropped. Clearing the field before
                // answering means one stored reply is answered at most once.
                val result = oneVisionResult ?: return
                oneVisionResult = null
                // RESULT_OK with data gives a map of url, result (false when that extra is absent)
                // and message. Any other result code, or null data, gives error "-1" with message
                // "cancel".
                if (resultCode == RESULT_OK && data != null) {
                    result.success(
                        mapOf(
                            "url" to data.getStringExtra("url"),
                            "result" to data.getBooleanExtra("result", false),
                            "message" to data.getStringExtra("message")
                        )
                    )
                } else {
                    result.error("-1", "cancel", null)
                }
            }
        }
    }
}
