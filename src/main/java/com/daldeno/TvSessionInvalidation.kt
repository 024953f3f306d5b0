package com.daldeno

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import com.daldeno.nativescreen.net.FkApiClient
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Checks that the backend still accepts the stored session (a password change or a logout on
 * another device revokes it). MainActivity calls in on resume and every 30 s while resumed. When
 * the server answers 401 or 403, MainActivity gets the force_login intent its onNewIntent handles;
 * any other failure, such as no network, leaves the session alone.
 */
object TvSessionInvalidation {
    /**
     * Below the 30 s tick, so every tick probes, while a resume soon after a probe (back from the
     * installer or a settings screen) does not ask again.
     */
    private const val MIN_PROBE_INTERVAL_MS = 15_000L

    private val executor = Executors.newSingleThreadExecutor()
    private val probeInFlight = AtomicBoolean(false)

    /** elapsedRealtime of the last probe started; null before the first. */
    @Volatile
    private var lastProbeAt: Long? = null

    fun probeSessionIfNeeded(activity: Activity) {
        val session = AppState.session ?: SessionStore.load(activity) ?: return
        val apiBase = AppState.apiBase ?: return
        val now = SystemClock.elapsedRealtime()
        val last = lastProbeAt
        if (last != null && now - last < MIN_PROBE_INTERVAL_MS) return
        if (!probeInFlight.compareAndSet(false, true)) return
        lastProbeAt = now
        executor.execute {
            try {
                // The playset route reads the account, so it answers 401 for a revoked session.
                FkApiClient.signedRequest(
                    apiBase,
                    "/getPlaySet",
                    "GET",
                    headers = mapOf(
                        "x-fk-user-id" to session.userId.toString(),
                        "x-fk-session" to session.sessionToken
                    )
                )
            } catch (e: FkApiClient.ApiException) {
                if (e.code == 401 || e.code == 403) activity.runOnUiThread { forceLogin(activity, session, e.message) }
            } catch (_: Throwable) {
                // No network or a broken answer says nothing about the session.
            } finally {
                probeInFlight.set(false)
            }
        }
    }

    private fun forceLogin(activity: Activity, probed: Session, message: String?) {
        if (activity.isFinishing || activity.isDestroyed) return
        // A logout or a new login while the probe ran makes its verdict stale.
        if ((AppState.session ?: SessionStore.load(activity))?.sessionToken != probed.sessionToken) return
        val intent = Intent(activity, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("force_login", true)
            .putExtra("session_invalid_message", message.orEmpty())
            .putExtra("open_tab", "account")
        activity.startActivity(intent)
    }
}
