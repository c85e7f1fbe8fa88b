package model

/** A user's saved card; title is what the user is shown for it (the masked number). */
data class CardInfo(
    val status: String?,
    val id: String?,
    val title: String?,
    val expiry: String?,
    val holder: String?,
    val type: String?
)
