/*
 * Signs request parameters by hashing the endpoint name, the sorted values, a fresh nonce and the
 * secret key with MD5.
 */
package api

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HashMap
import java.util.SortedMap

abstract class RequestSigner {
    abstract val secretKey: String

    /**
     * BigInteger drops leading zero digits, so padStart restores the full 32 hex characters.
     */
    fun md5(input: String): String {
        return BigInteger(
            1,
            MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
        ).toString(16).padStart(32, '0')
    }

    /**
     * This adds the nonce to the caller's map. For ".../order", the input hashed is
     * "order;v1;…;vn;secret", with the values in key order.
     */
    fun signParams(params: HashMap<String, String>, url: String): SortedMap<String, String> {
        // Extract endpoint from URL
        val endpoint = url.split("/")
        var result = endpoint[endpoint.size - 1]

        // Generate nonce
        val nonce = java.lang.Long.toHexString(java.lang.Double.doubleToLongBits(SecureRandom().nextDouble()))
        params[JsonKeys.nonceKey()] = nonce

        // Sort parameters by key
        val sortedParams = params.toSortedMap(Comparator<String> { o1, o2 -> o1.compareTo(o2) })
        for ((_, value) in sortedParams) {
            result = "$result;$value"
        }

        // Add secret key suffix
        result = "$result;$secretKey"

        // Generate signature
        sortedParams[JsonKeys.signatureKey()] = md5(result)
        return sortedParams
    }
}
