package com.daldeno.nativescreen.account

import com.daldeno.Session
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads the account routes' answers as BackendBridge returns them. None of these throw: text that
 * is not a JSON object reads as a failed answer.
 */
object AccountParser {

    /** A login QR from /Qrdata: [url] is what the QR encodes, [code] the code to type instead. */
    data class QrResult(
        val url: String?,
        val code: String?,
        val token: String?,
        val expiresIn: Int?,
    )

    data class UserResult(
        val ok: Boolean,
        val message: String?,
        val data: UserData?,
    )

    /**
     * The answer of /login and /qrLoginCheck. [session] is set only when the login succeeded with
     * a user id and a token. [status] is "approved", or for a pending QR login e.g. "pending",
     * "used" or "expired".
     */
    data class LoginResult(
        val ok: Boolean,
        val session: Session?,
        val message: String?,
        val status: String?,
    )

    private val playsetKeys = listOf("quality", "size_subtitle", "color_subtitle", "bg_subtitle")

    /** {flag, data:{token, code, expires_in, url, approve_url}}; null without a data object. */
    fun parseQr(raw: String): QrResult? {
        val data = parseObject(raw)?.optJSONObject("data") ?: return null
        return QrResult(
            url = data.text("url") ?: data.text("approve_url"),
            code = data.text("code"),
            token = data.text("token"),
            expiresIn = if (data.has("expires_in")) data.optInt("expires_in") else null,
        )
    }

    /**
     * {flag, data:{<key>:{label, value, status}}}, e.g. "subscriberStatus" with a boolean value.
     * A "notifications" field whose value is an array of {label, value} gives [UserData.notifItems].
     */
    fun parseUser(raw: String): UserResult {
        val root = parseObject(raw) ?: return UserResult(false, null, null)
        val ok = root.optBoolean("flag", false)
        val message = root.text("message")
        val data = root.optJSONObject("data")
        if (!ok || data == null) return UserResult(ok, message, null)

        val fields = ArrayList<UserData.Field>()
        for (key in data.keys()) {
            val field = data.optJSONObject(key) ?: continue
            fields.add(UserData.Field(key, field.text("label"), field.text("value"), field.optBoolean("status", true)))
        }
        val notifications = data.optJSONObject("notifications")?.optJSONArray("value")
        val notifItems = (0 until (notifications?.length() ?: 0)).mapNotNull { i ->
            notifications?.optJSONObject(i)?.let { UserData.NotifItem(it.text("label"), it.text("value")) }
        }
        val subscriberStatus = data.optJSONObject("subscriberStatus")?.optBoolean("value", false) ?: false
        return UserResult(ok, message, UserData(fields, notifItems, subscriberStatus))
    }

    /** Success {flag:true, userID, session_token, status:"approved"}; failure {flag:false, message, status}. */
    fun parseLogin(raw: String): LoginResult {
        val root = parseObject(raw) ?: return LoginResult(false, null, null, null)
        val ok = root.optBoolean("flag", false)
        val userId = root.optLong("userID")
        val token = root.text("session_token")
        val session = if (ok && userId > 0L && token != null) Session(userId = userId, sessionToken = token) else null
        return LoginResult(ok, session, root.text("message"), root.text("status"))
    }

    /** The QR login check answers in the same shape as /login. */
    fun parseEasyLoginCheck(raw: String): LoginResult = parseLogin(raw)

    /**
     * The /getPlaySet answer {success, flag, data:{quality, size_subtitle, color_subtitle,
     * bg_subtitle}}, normalized by [AccountPlayset.normalizePlayset]. Null for a failed answer or
     * one that holds none of these keys.
     */
    fun parsePlayset(raw: String): PlaySetState? {
        val root = parseObject(raw) ?: return null
        if (!root.optBoolean("flag", root.optBoolean("success", true))) return null
        val data = root.optJSONObject("data") ?: root
        if (playsetKeys.none { data.has(it) }) return null
        return AccountPlayset.normalizePlayset(data)
    }

    private fun parseObject(raw: String): JSONObject? =
        try {
            JSONTokener(raw).nextValue() as? JSONObject
        } catch (e: JSONException) {
            null
        }

    /** The value as trimmed text; missing, JSON null or blank gives null. */
    private fun JSONObject.text(key: String): String? {
        val value = opt(key)
        if (value == null || value == JSONObject.NULL) return null
        return value.toString().trim().ifEmpty { null }
    }
}
