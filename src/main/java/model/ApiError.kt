package model

/** A failed call: the server's error code and message, or the client's own (network, parse). */
data class ApiError(val code: Int, val message: String)
