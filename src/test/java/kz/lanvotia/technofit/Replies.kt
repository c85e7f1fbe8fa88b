package kz.lanvotia.technofit

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric

/** Records the replies that the app sends to the Dart side, in order. */
class Replies : MethodChannel.Result {
    val all = java.util.concurrent.CopyOnWriteArrayList<Any?>()

    override fun success(result: Any?) {
        all.add(result)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        all.add(listOf("error", errorCode, errorMessage, errorDetails))
    }

    override fun notImplemented() {
        all.add("notImplemented")
    }

    val last get() = all.last()
}

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends a call on a named channel as the Dart side would and answers what it got. */
fun MainActivity.send(channel: String, method: String, arguments: Any? = null, replies: Replies = Replies()): Replies {
    flutterEngine!!.dartExecutor.send(channel, MethodCall(method, arguments), replies)
    return replies
}
