package com.daldeno.nativescreen.account

/**
 * The signed-in user's account info from /userData. [fields] keep the server's order; only those
 * with status true are shown. [subscriberStatus] is the "subscriberStatus" field's value.
 * [notifItems] are the lines of a "notifications" field, when the server sends one.
 */
data class UserData(
    val fields: List<Field>,
    val notifItems: List<NotifItem>,
    val subscriberStatus: Boolean,
) {
    /** [value] is the field's value as text, so a boolean becomes "true" or "false". */
    data class Field(
        val key: String,
        val label: String?,
        val value: String?,
        val status: Boolean,
    )

    data class NotifItem(
        val label: String?,
        val value: String?,
    )
}
