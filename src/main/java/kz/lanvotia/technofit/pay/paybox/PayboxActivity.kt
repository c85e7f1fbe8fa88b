/*
 * Runs a card payment through a Paybox client. The companion start() packs order, merchant and
 * callback-URL data into Intent extras and launches this activity for a result. onCreate reads
 * those extras back and configures a PayboxApi bound to the layout's PaymentView. With method
 * "add_card" it only adds a card; otherwise it offers the user's saved cards, tries a saved card
 * and falls back to paying with a new one. Each path here that calls finish() first sets
 * RESULT_OK, so the caller reads the outcome from the paymentId/status or errorCode/errorMessage
 * extras.
 */
package kz.lanvotia.technofit.pay.paybox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageButton
import kz.lanvotia.technofit.R
import money.paybox.payboxsdk.view.PaymentView
import sdk.PayboxSdk
import paybox.PayboxBridge
import http.HttpMethod
import client.PayboxApi
import client.PaymentListener
import model.ApiError
import model.PaymentInfo
import java.lang.ref.WeakReference

class PayboxActivity: AppCompatActivity() {

  companion object {

    /**
     * Stores amount as a Float because the helpers read it with getFloatExtra; a Double extra
     * under that key would not be returned there, and they would get 0f instead.
     */
    fun start(
      context: Activity, testMode: Boolean, method: String, merchantId: Int, secretKey: String, amount: Double, description: String, orderId: String,
      userId: String, userEmail: String, recurringLifetime: Int, urls: Map<String, String>, justPay: String, promo: String, certificateGiftBoxId: String?
    ) {
      val intent = Intent(context, PayboxActivity::class.java)
      intent.putExtra("method", method)
      intent.putExtra("testMode", testMode)
      intent.putExtra("merchantId", merchantId)
      intent.putExtra("secretKey", secretKey)
      intent.putExtra("amount", amount.toFloat())
      intent.putExtra("description", description)
      intent.putExtra("orderId", orderId)
      intent.putExtra("userId", userId)
      intent.putExtra("userEmail", userEmail)
      intent.putExtra("recurringLifetime", recurringLifetime)
      intent.putExtra("justPay", justPay)
      intent.putExtra("promo", promo)
      intent.putExtra("certificateGiftBoxId", certificateGiftBoxId)
      // A URL key absent from the map puts a null extra, which onCreate turns into an empty
      // string.
      intent.putExtra("checkUrl", urls["checkUrl"])
      intent.putExtra("resultUrl", urls["resultUrl"])
      intent.putExtra("refundUrl", urls["refundUrl"])
      intent.putExtra("clearingUrl", urls["clearingUrl"])
      // The caller's onActivityResult must match request code 333 to receive this activity's
      // result.
      context.startActivityForResult(intent, 333)
    }

    /**
     * Passes straight through to payOrSelectCard; with a non-null cardId that means
     * payWithSavedCard.
     */
    private fun payWithSelectedCard(
      api: PayboxApi,
      userId: String,
      activity: PayboxActivity,
      params: HashMap<String, String>,
      cardId: Int?
    ) {
      payOrSelectCard(api, userId, activity, params, cardId)
    }

    private fun payByCardId(
      api: PayboxApi,
      activity: PayboxActivity,
      userId: String,
      params: HashMap<String, String>,
      cardId: Int
    ) {
      payWithSavedCard(api, activity, userId, params, cardId)
    }

    private fun payWithNewCard(
      api: PayboxApi,
      activity: PayboxActivity,
      userId: String,
      params: HashMap<String, String>
    ) {
      payAndFinish(api, activity, userId, params)
    }

    /**
     * With a card id it pays with that saved card. With null it runs addCard, reloads the cards
     * and pays with the first card's id. If addCard or loadCards reports an error, or no usable id
     * is found, it pays with a new card instead.
     */
    private fun payOrSelectCard(
      api: PayboxApi,
      userId: String,
      activity: PayboxActivity,
      params: HashMap<String, String>,
      cardId: Int?
    ) {
      if (cardId != null) {
        payWithSavedCard(api, activity, userId, params, cardId)
      }
      else {
        api.addCard(userId, null) { _, error ->
          if (error == null) {
            api.loadCards(userId) { cards, cardsError ->
              val firstCardId = if (cardsError == null) cards?.firstOrNull()?.id?.toInt() ?: 0 else 0
              if (firstCardId != 0) {
                payByCardId(api, activity, userId, params, firstCardId)
              }
              else {
                payWithNewCard(api, activity, userId, params)
              }
            }
          }
          else {
            payWithNewCard(api, activity, userId, params)
          }
        }
      }
    }

    /**
     * Pays and then confirms. Only a confirmed payment sets the result and finishes. A failure at
     * either step shows a toast and falls back to payWithNewCard, so the flow always continues to
     * a new-card payment.
     */
    private fun payWithSavedCard(
      api: PayboxApi,
      activity: PayboxActivity,
      userId: String,
      params: HashMap<String, String>,
      cardId: Int
    ) {
      val amount = activity.intent.getFloatExtra("amount", 0f)
      val description = activity.intent.getStringExtra("description") ?: ""
      val orderId = activity.intent.getStringExtra("orderId") ?: ""

      api.pay(amount, userId, cardId, description, orderId, params) { payment, error ->
        if ((error == null) && (payment?.id != null)) {
          api.confirmPayment(payment.id!!) { confirmed, confirmError ->
            if ((confirmError == null) && (confirmed != null)) {
              val intent = Intent()
              intent.putExtra("paymentId", confirmed.id.toString())
              intent.putExtra("status", confirmed.status)
              activity.setResult(Activity.RESULT_OK, intent)
              activity.finish()
            }
            else {
              Toast.makeText(activity, "Платеж сохраненной картой не удался", Toast.LENGTH_LONG).show()
              payWithNewCard(api, activity, userId, params)
            }
          }
        }
        else {
          Toast.makeText(activity, "Платеж сохраненной картой не удался", Toast.LENGTH_LONG).show()
          payWithNewCard(api, activity, userId, params)
        }
      }
    }

    /**
     * Always finishes once payNew calls back. The result may carry payment fields, error fields or
     * both, depending on which values are non-null.
     */
    private fun payAndFinish(
      api: PayboxApi,
      activity: PayboxActivity,
      userId: String,
      params: HashMap<String, String>
    ) {
      val amount = activity.intent.getFloatExtra("amount", 0f)
      val description = activity.intent.getStringExtra("description") ?: ""
      val orderId = activity.intent.getStringExtra("orderId") ?: ""
      api.payNew(amount, description, orderId, userId, params) { payment: PaymentInfo?, error: ApiError? ->
        val intent = Intent()
        if (payment != null) {
          intent.putExtra("paymentId", payment.id.toString())
          intent.putExtra("status", payment.status)
        }
        if (error != null) {
          intent.putExtra("errorCode", error.code)
          // Appends the code, so message "Declined" with code 101 becomes "Declined (101)".
          intent.putExtra("errorMessage", error.message + " (${error.code})")
        }
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The bridge gets only a WeakReference, so holding it does not keep this activity alive after
    // it finishes.
    PayboxBridge.setActivity(WeakReference(this))
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    setContentView(R.layout.activity_paybox)

    val back = findViewById<AppCompatImageButton>(R.id.back)
    back.setOnClickListener {
      onBackPressed()
    }

    val recurringLifetime = intent.getIntExtra("recurringLifetime", 0)

    val api: PayboxApi = PayboxSdk.factory.create(
      merchantId = intent.getIntExtra("merchantId", 0),
      secretKey = intent.getStringExtra("secretKey") ?: ""
    )
    // Test mode stays on when the caller passes no testMode extra.
    api.settings.testMode = intent.getBooleanExtra("testMode", true)
    api.settings.checkUrl = intent.getStringExtra("checkUrl") ?: ""
    api.settings.resultUrl = intent.getStringExtra("resultUrl") ?: ""
    api.settings.refundUrl = intent.getStringExtra("refundUrl") ?: ""
    api.settings.clearingUrl = intent.getStringExtra("clearingUrl") ?: ""
    api.settings.httpMethod = HttpMethod.POST
    api.settings.userEmail = intent.getStringExtra("userEmail") ?: ""
    api.settings.userId = intent.getStringExtra("userId") ?: ""
    api.settings.saveCardEnabled = true

    val paymentView = findViewById<PaymentView>(R.id.paymentView)
    api.attachView(paymentView)
    paymentView.setListener(object : PaymentListener {
      override fun onLoaded() {
        // The spinner is hidden only when the view reports it has loaded. onClosed does nothing,
        // so closing the view does not finish the activity.
        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
      }
      override fun onClosed() {}
    })

    val userId = intent.getStringExtra("userId") ?: ""
    val method = intent.getStringExtra("method")

    // Card addition returns early and never builds the payment params or the card list.
    if (method == "add_card") {
      api.addCard(userId, "https://www.google.kz") { payment: PaymentInfo?, error: ApiError? ->
        val intent = Intent()
        if (payment != null) {
          intent.putExtra("paymentId", payment.id.toString())
          intent.putExtra("status", payment.status)
        }
        if (error != null) {
          intent.putExtra("errorCode", error.code)
          intent.putExtra("errorMessage", error.message + " (${error.code})")
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
      }
      return
    }

    // Получаем список карт пользователя
    val params = hashMapOf<String, String>()
    // These params go with every pay and payNew call below. start() always supplies justPay, promo
    // and userId, so normally only the gift-box id can be absent and left out.
    params["td_service_name"] = intent.getStringExtra("description") ?: ""

    intent.getStringExtra("justPay")?.let { params["td_just_pay"] = it }
    intent.getStringExtra("promo")?.let { params["td_promo"] = it }
    intent.getStringExtra("userId")?.let { params["pg_param1"] = it }
    intent.getStringExtra("certificateGiftBoxId")?.let { params["td_certificate_gift_box"] = it }

    // An error is not checked on its own. A null or empty list leads to the addCard path, while a
    // non-empty list is shown even if an error was also reported.
    api.loadCards(userId) { cards, error ->
      if (!cards.isNullOrEmpty()) {
        // Показываем первые 3 карты в списке + опция "Оплатить другой картой"
        val items = cards.take(3)
        // Only the first three cards are offered. The dialog's index points into items, not cards.
        val titles = items.map { it.title }.toTypedArray()
        // The dialog cannot be dismissed, so the user must pick a card, choose another card, or
        // cancel, which calls onBackPressed.
        AlertDialog.Builder(this@PayboxActivity)
          .setTitle("Выберите карту для оплаты")
          .setItems(titles) { _, which ->
            val cardId = items[which].id?.toIntOrNull()
            if (cardId != null) {
              payWithSelectedCard(api, userId, this@PayboxActivity, params, cardId)
            } else {
              payOrSelectCard(api, userId, this@PayboxActivity, params, null)
            }
          }
          .setPositiveButton("Оплатить другой картой") { _, _ ->
            payOrSelectCard(api, userId, this@PayboxActivity, params, null)
          }
          .setNegativeButton("Отмена") { _, _ ->
            onBackPressed()
          }
          .setCancelable(false)
          .show()
      } else {
        // With no saved cards, the flow goes straight to addCard followed by a reload.
        payOrSelectCard(api, userId, this@PayboxActivity, params, null)
      }
    }
  }

}
