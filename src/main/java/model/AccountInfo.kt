package model

/** The merchant account's status, balance and limit. */
data class AccountInfo(val status: String?, val sum: Float?, val limit: Float?)
