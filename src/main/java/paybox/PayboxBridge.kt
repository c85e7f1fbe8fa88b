/*
 * Bridges Flutter method calls to a payment screen and to PayboxSdk card operations. "pay" and
 * "add_card" store the channel result in pendingResult and launch PayboxActivity. That result is
 * only answered once the host activity forwards the outcome to onActivityResult, which then clears
 * it. "list_cards" and "delete_card" reply straight from the SDK callbacks. "cancel" presses back
 * on the weakly held PayboxActivity given through setActivity.
 */
package paybox

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import kz.lanvotia.technofit.MainActivity
import kz.lanvotia.technofit.pay.paybox.PayboxActivity
import sdk.PayboxSdk

object PayboxBridge {

    /**
     * Holds the single outstanding result of a launched payment. A second "pay" or "add_card"
     * before the first returns overwrites it, so only the latest caller is answered.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Weak, so the bridge does not keep a closed payment screen alive. When it is null or already
     * collected, "cancel" leaves the screen alone.
     */
    private var activityRef: WeakReference<PayboxActivity>? = null

    fun setActivity(activity: WeakReference<PayboxActivity>?) {
        activityRef = activity
    }

    /**
     * Any non-OK resultCode becomes error "-1" with message "cancel". With RESULT_OK and an
     * "errorMessage" extra, the errorCode extra (default 0) becomes the string code. Otherwise the
     * paymentId and status extras come back as a map. Null data gives error "0".
     */
    fun onActivityResult(mainActivity: MainActivity, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            data?.let {
                pendingResult?.let {result ->
                    if (data.hasExtra("errorMessage")) {
                        result.error(
                            data.getIntExtra("errorCode", 0).toString(),
                            data.getStringExtra("errorMessage"),
                            null
                        )
                    } else {
                        result.success(
                            mapOf(
                                "paymentId" to data.getStringExtra("paymentId"),
                                "status" to data.getStringExtra("status")
                            )
                        )
                    }
                    pendingResult = null
                } ?: pendingResult?.error("0", "null data in intent from PayboxActivity", null)
            } ?: pendingResult?.error("0", "null data in intent from PayboxActivity", null)
        } else {
            pendingResult?.error((-1).toString(), "cancel", null)
        }
        // Reset on every path, so a later activity result with no new call pending answers
        // nothing.
        pendingResult = null
    }

    fun handleMethodCall(mainActivity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "pay" || call.method == "add_card") {
            pendingResult = result
            // Arguments read with !! (testMode, merchantId, secretKey, userId and the four URLs)
            // throw when absent, and pendingResult is already stored by then. Optional ones fall
            // back to defaults such as amount 0.0, orderId "0" and justPay "false".
            val testMode = call.argument<Boolean>("testMode")!!
            val type = call.method
            val merchantId = call.argument<Int>("merchantId")!!
            val secretKey = call.argument<String>("secretKey")!!
            val amount = call.argument<Double>("amount") ?: 0.0
            val description = call.argument<String>("description") ?: ""
            val orderId = call.argument<String>("orderId") ?: "0"
            val userId = call.argument<String>("userId")!!
            val userEmail = call.argument<String>("userEmail") ?: "0"
            // The SDK's recurring period is read from the "recurringLifetime" argument.
            val recurringPeriod = call.argument<Int>("recurringLifetime") ?: 0
            val urls = mapOf(
                "checkUrl" to call.argument<String>("checkUrl")!!,
                "resultUrl" to call.argument<String>("resultUrl")!!,
                "refundUrl" to call.argument<String>("refundUrl")!!,
                "clearingUrl" to call.argument<String>("clearingUrl")!!
            )
            val justPay = call.argument<String>("justPay")?: "false"
            val promo = call.argument<String>("promo")?: ""
            // The certificateGiftBoxId argument is passed through unchecked and may be null.
            PayboxActivity.start(
                mainActivity,
                testMode, type,
                merchantId,
                secretKey,
                amount,
                description,
                orderId,
                userId,
                userEmail,
                recurringPeriod,
                urls,
                justPay,
                promo,
                call.argument("certificateGiftBoxId")
            )
        } else if (call.method == "list_cards") {
            val merchantId = call.argument<Int>("merchantId")!!
            val secretKey = call.argument<String>("secretKey")!!
            PayboxSdk.factory.create(
                merchantId, secretKey
            ).apply {
                settings.testMode = call.argument<Boolean>("testMode")!!
            }.loadCards(
                call.argument<String>("userId")!!,
                ) { cards, error ->
                if (error != null) {
                    result.error(error.code.toString(), error.message, null)
                } else {
                    // Cards are joined as comma-separated "id:title" pairs. For example, cards 12
                    // "A" and 34 "B" give "12:A,34:B". A null or empty list sends a null "cards"
                    // value.
                    result.success(
                        mapOf(
                            "cards" to cards?.let { if(it.isNotEmpty()) it.joinToString(",") { card ->
                                "${card.id}:${card.title}"
                            } else null }
                        )
                    )
                }
            }
        } else if (call.method == "delete_card") {
            val merchantId = call.argument<Int>("merchantId")!!
            val secretKey = call.argument<String>("secretKey")!!
            PayboxSdk.factory.create(
                merchantId, secretKey
            ).apply {
                settings.testMode = call.argument<Boolean>("testMode")!!
            }.removeCard(
                call.argument<Int>("cardId")!!,
                call.argument<String>("userId")!!,
                ) { _, error ->
                if (error != null) {
                    result.error(error.code.toString(), error.message, null)
                } else {
                    // Success sends an empty map, and the callback's first value is ignored.
                    result.success(mapOf<String, Any>())
                }
            }
        } else if (call.method == "cancel") {
            activityRef?.get()?.let {
                it.onBackPressed()
            }
            // Replies success right away, whether or not an activity was found to press back on.
            result.success(null)

        } else {
            result.notImplemented()
        }
    }
}
