package model

import http.HttpMethod
import java.util.SortedMap

/** One request to the payment server: its signed parameters, method and address. */
data class ApiRequest(val params: SortedMap<String, String>, val method: HttpMethod, val url: String)
