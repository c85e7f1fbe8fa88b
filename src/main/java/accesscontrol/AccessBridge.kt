/*
 * Routes Flutter method-channel calls to Access: "enter" starts it with byte-array credentials and
 * answers once its callback fires, "cancel" stops it and answers null, and any other method is
 * reported as not implemented.
 */
package accesscontrol

import access.AccessRequest
import com.mellelor.android.mr.access.Access
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kz.lanvotia.technofit.MainActivity

object AccessBridge {

    fun handleAccessCall(mainActivity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "enter") {
            // Both byte-array arguments use !!, so a missing one throws before Access.start runs.
            // The callback stops Access before replying, and a failure with a null error uses an
            // empty string as the error code.
            Access.start(mainActivity, AccessRequest(
                identifier = call.argument<ByteArray>("identifier")!!,
                key = call.argument<ByteArray>("key")!!,
                callback = { success, error, bundle ->
                    Access.stop()
                    if (success) {
                        result.success(bundle.toString())
                    } else {
                        result.error(error ?: "", error, bundle.toString())
                    }
                },
            ))
        } else if (call.method == "cancel") {
            Access.stop()
            result.success(null)

        } else {
            result.notImplemented()
        }
    }
}
