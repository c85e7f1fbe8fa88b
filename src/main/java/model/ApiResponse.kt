package model

/** The server's answer to a request; isError marks one that never reached the server. */
data class ApiResponse(val code: Int, val body: String, val url: String, val isError: Boolean = false)
