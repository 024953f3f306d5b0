package com.daldeno

import android.content.Context

/**
 * Keeps the session across restarts. The file and token key are also read directly by
 * com.norsatix.tv.PurchaseFlow.
 */
object SessionStore {
    private const val PREFS = "filmkio_session"
    private const val KEY_TOKEN = "session_token"
    private const val KEY_USER_ID = "user_id"

    /** Null when no token is stored. */
    fun load(context: Context): Session? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_TOKEN, null)
        if (token.isNullOrBlank()) return null
        return Session(prefs.getLong(KEY_USER_ID, 0L), token)
    }

    fun save(context: Context, session: Session) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_USER_ID, session.userId)
            .putString(KEY_TOKEN, session.sessionToken)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
