/*
 * Binds a listener and secret key, and signs and sends POST requests on a background task.
 */
package api

import callback.ApiCallback
import http.HttpMethod
import model.ApiRequest

class SignedPostClient(override val listener: ApiCallback, override val secretKey: String) : BaseApiClient() {
    fun postSigned(url: String, params: HashMap<String, String>) {
        executeAsync { ApiRequest(signParams(params, url), HttpMethod.POST, url) }
    }
}
