/*
 * Sends signed, form-encoded requests over HTTPS on a background task, then turns the XML reply
 * into JSON and hands typed results or errors to an ApiCallback. executeAsync builds the request
 * off the main thread. sendRequest performs the call and turns exceptions into flagged error
 * responses. handleResult then sorts each reply into success, server error or parse failure.
 * dispatchResponse chooses the callback by matching substrings of the request URL, and the parse
 * helpers read fields from inside the reply's response wrapper.
 */
package api

import android.annotation.SuppressLint
import android.os.AsyncTask

import callback.ApiCallback

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.SortedMap
import java.util.concurrent.TimeoutException

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject
import org.json.XML

import model.AccountInfo
import model.ApiError
import model.ApiRequest
import model.ApiResponse
import model.CardInfo
import model.PaymentInfo
import model.RefundInfo
import model.SubscriptionInfo

abstract class BaseApiClient : RequestSigner() {

    /**
     * Receives every parsed result or error; dispatchResponse decides which of its methods is
     * called.
     */
    abstract val listener: ApiCallback

    /**
     * org.json's XML conversion gives an array when the reply holds several card elements and a
     * single object when it holds one, so both forms are read; the list holds one or more cards,
     * or is empty when no card element exists.
     */
    private fun parseCards(json: JSONObject): ArrayList<CardInfo> {
        val list = ArrayList<CardInfo>()
        val cardsArray = json.optJSONObject(JsonKeys.responseKey()).optJSONArray("card")
        val singleCard = json.optJSONObject(JsonKeys.responseKey()).optJSONObject("card")

        cardsArray?.let {
            for (i in 0 until it.length()) {
                val item = it.optJSONObject(i)
                list.add(parseItem(item))
            }
        }

        singleCard?.let {
            list.add(parseItem(it))
        }

        return list
    }

    /**
     * Reads straight from a card object rather than through getJsonString, so a missing key
     * becomes an empty string.
     */
    private fun parseItem(json: JSONObject): CardInfo {
        return CardInfo(
            json.optString(JsonKeys.statusKey()),
            json.optString(JsonKeys.cardIdKey()),
            json.optString(JsonKeys.titleKey()),
            json.optString(JsonKeys.expiryKey()),
            json.optString(JsonKeys.holderKey()),
            json.optString(JsonKeys.typeKey())
        )
    }

    /**
     * Values stay strings because the XML is parsed with keepStrings, so toFloatOrNull turns
     * "12.5" into 12.5 and turns an empty or non-numeric value into null.
     */
    private fun parseAccount(json: JSONObject): AccountInfo {
        return AccountInfo(
            getJsonString(json, JsonKeys.statusKey()),
            getJsonString(json, JsonKeys.sumKey())?.toFloatOrNull(),
            getJsonString(json, JsonKeys.limitKey())?.toFloatOrNull()
        )
    }

    /**
     * Besides orders, dispatchResponse also uses this for payment, payment refund, card cancel and
     * plan replies.
     */
    private fun parseOrder(json: JSONObject): PaymentInfo {
        return PaymentInfo(
            getJsonString(json, JsonKeys.statusKey()),
            getJsonString(json, JsonKeys.paymentIdKey())?.toIntOrNull(),
            getJsonString(json, JsonKeys.redirectUrlKey())
        )
    }

    private fun parseSubscription(json: JSONObject): SubscriptionInfo {
        return SubscriptionInfo(
            getJsonString(json, JsonKeys.statusKey()),
            getJsonString(json, JsonKeys.paymentIdKey())?.toIntOrNull(),
            getJsonString(json, JsonKeys.planKey()),
            getJsonString(json, JsonKeys.sumKey())?.toFloatOrNull(),
            getJsonString(json, JsonKeys.startKey()),
            getJsonString(json, JsonKeys.endKey())
        )
    }

    private fun parseRefund(json: JSONObject): RefundInfo {
        return RefundInfo(
            getJsonString(json, JsonKeys.statusKey()),
            getJsonString(json, JsonKeys.paymentIdKey())?.toIntOrNull(),
            getJsonString(json, JsonKeys.reasonKey()),
            getJsonString(json, JsonKeys.createdKey()),
            getJsonString(json, JsonKeys.updatedKey()),
            getJsonString(json, JsonKeys.noteKey()),
            getJsonString(json, JsonKeys.orderKey())
        )
    }

    /**
     * The lambda runs on the background thread, so the request, and the nonce that signParams adds
     * to it, is built there. onPostExecute then passes the result to handleResult on the main
     * thread.
     */
    @SuppressLint("StaticFieldLeak")
    fun executeAsync(requestData: () -> ApiRequest) {
        object : AsyncTask<Void, Void, ApiResponse>() {
            override fun doInBackground(vararg params: Void?): ApiResponse {
                return sendRequest(requestData.invoke())
            }

            override fun onPostExecute(result: ApiResponse?) {
                handleResult(result)
            }
        }.execute()
    }

    /**
     * Joins entries in the sorted map's key order as URL-encoded form data, e.g. {a=1, b=x y}
     * gives "a=1&b=x+y"; an empty map gives an empty string.
     */
    private fun buildQuery(params: SortedMap<String, String>): String {
        val query = StringBuffer()
        var isFirst = true
        for ((key, value) in params) {
            if (isFirst) {
                isFirst = false
            } else {
                query.append("&")
            }
            query.append(URLEncoder.encode(key, "UTF-8"))
            query.append("=")
            query.append(URLEncoder.encode(value, "UTF-8"))
        }
        return query.toString()
    }

    private fun sendRequest(request: ApiRequest): ApiResponse {
        return try {
            val url = URL(request.url)
            // This sets the process-wide default, so it applies to every HttpsURLConnection opened
            // afterwards, not only this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(TlsSocketFactory())
            val connection = url.openConnection() as HttpsURLConnection
            // Both timeouts are in milliseconds.
            connection.connectTimeout = 25000
            connection.readTimeout = 25000
            connection.requestMethod = request.method.name
            connection.useCaches = false
            connection.allowUserInteraction = false
            connection.doInput = true
            connection.doOutput = true
            // The parameters are written as the request body whatever the method is.
            connection.outputStream.also {
                BufferedWriter(OutputStreamWriter(it, "UTF-8")).also { writer ->
                    writer.write(buildQuery(request.params))
                    writer.flush()
                    writer.close()
                }
            }.close()
            connection.connect()
            var responseBody = ""
            val statusCode = connection.responseCode
            // For any other status the body stays empty, so handleResult will not find the
            // response key in it.
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                connection.inputStream.also {
                    BufferedReader(InputStreamReader(it)).also { reader ->
                        responseBody = reader.readLines().fold("") { acc, line -> acc + line }
                        reader.close()
                    }
                }.close()
            }
            ApiResponse(statusCode, responseBody, request.url)
        } catch (e: Exception) {
            // The four listed network exception types become code 522 with the network message.
            // Any other failure, such as a malformed URL, becomes 520. Both are flagged so that
            // handleResult passes their code and body straight into ApiError.
            when (e) {
                is UnknownHostException, is ConnectException, is SocketTimeoutException, is TimeoutException -> ApiResponse(522, JsonKeys.networkErrorMessage(), request.url, true)
                else -> ApiResponse(520, JsonKeys.unknownErrorMessage(), request.url, true)
            }
        }
    }

    /**
     * A null response produces no callback. A flagged response goes straight to ApiError. A body
     * without the response key, or one that fails to parse, gives code 0 with the parse message.
     */
    fun handleResult(response: ApiResponse?) {
        response?.let {
            if (!it.isError) {
                if (it.body.contains(JsonKeys.responseKey())) {
                    try {
                        // Converts the response body into a JSONObject, keeping values as strings
                        val responseJson = XML.toJSONObject(it.body, true)
                        // A reply with no status yields "" here and takes the success path; only
                        // the exact value "error" counts as a server error.
                        if (getJsonString(responseJson, JsonKeys.statusKey()) != "error") {
                            // This call sits inside the try, so an exception thrown while parsing
                            // fields or inside the listener reaches the catch below, which makes a
                            // second callback with the parse error.
                            dispatchResponse(it.url, responseJson, null)
                            return
                        }
                        val code = getJsonString(responseJson, JsonKeys.errorCodeKey())
                        val message = getJsonString(responseJson, JsonKeys.errorMessageKey())
                        // A missing or non-numeric code such as "abc" falls back to 520.
                        dispatchResponse(it.url, null, ApiError(code?.toIntOrNull() ?: 520, message ?: JsonKeys.unknownErrorMessage()))
                    } catch (e: Exception) {
                        dispatchResponse(it.url, null, ApiError(0, JsonKeys.parseErrorMessage()))
                    }
                } else {
                    dispatchResponse(it.url, null, ApiError(0, JsonKeys.parseErrorMessage()))
                }
            } else {
                dispatchResponse(it.url, null, ApiError(it.code, it.body))
            }
        }
    }

    /**
     * The checks are plain substring tests tried in order, so the first match wins and a URL that
     * matches none produces no callback.
     */
    private fun dispatchResponse(url: String, json: JSONObject?, error: ApiError?) {
        val endpoints = ApiEndpoints
        if (url.contains(endpoints.orderPath())) {
            listener.onOrder(json?.let { parseOrder(it) }, error)
        } else if (url.contains(endpoints.paymentPath())) {
            listener.onPayment(json?.let { parseOrder(it) }, error)
        } else if (url.contains(endpoints.paymentRefundPath())) {
            listener.onPaymentRefund(json?.let { parseOrder(it) }, error)
        } else if (url.contains(endpoints.accountPath())) {
            listener.onAccount(json?.let { parseAccount(it) }, error)
        } else if (url.contains(endpoints.refundPath())) {
            listener.onRefund(json?.let { parseRefund(it) }, error)
        } else if (url.contains(endpoints.subscriptionPath())) {
            listener.onSubscription(json?.let { parseSubscription(it) }, error)
        } else if (url.contains(endpoints.cardPrefix() + endpoints.cancelSuffix())) {
            listener.onCancel(json?.let { parseOrder(it) }, error)
        } else if (url.contains(endpoints.cardPrefix() + endpoints.listSuffix())) {
            listener.onCards(json?.let { parseCards(it) }, error)
        } else if (url.contains(endpoints.cardPrefix() + endpoints.detailSuffix())) {
            // Only the first parsed card is passed on.
            listener.onCard(json?.let { parseCards(it) }?.get(0), error)
        } else if (url.contains(endpoints.planPrefix() + endpoints.planSuffix())) {
            listener.onPlan(json?.let { parseOrder(it) }, error)
        }
    }

    /**
     * Looks only inside the response wrapper. It returns null when the wrapper is absent and ""
     * when the key is missing inside it.
     */
    private fun getJsonString(json: JSONObject, key: String): String? {
        if (json.has(JsonKeys.responseKey())) {
            return json.optJSONObject(JsonKeys.responseKey()).optString(key)
        }
        return null
    }
}
