/*
 * Checks AppUpdateChecker's version numbers, the update info it reads from the test backend along
 * with the hash of the file offered, and TvSessionInvalidation's probe. The probe must send the
 * app to login with force_login when the backend rejects the session, do so at most once per
 * throttle interval, and do nothing for a valid session or an unreachable backend. Before and
 * after each test, the base is pointed at the backend, the session is cleared and the probe's
 * private lastProbeAt is reset through reflection. Probe results are waited for with real sleeps
 * while the looper idles, and the fake clock is moved only to pass the throttle.
 */
package com.daldeno

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.norsatix.tv.TestBackend
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update check against the backend stand-in, the version numbers it compares, and the session probe. */
@RunWith(RobolectricTestRunner::class)
class UpdateAndSessionTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    @After
    fun freshProbeState() {
        AppState.apiBase = TestBackend.base
        ScreenHost.signOut()
        // The probe's throttle outlives a test; each test starts as a fresh process would.
        TvSessionInvalidation::class.java.getDeclaredField("lastProbeAt").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun versionNumbersFollowTheVersionCodeScheme() {
        // The asserted values fit the scheme major × 10000 + minor × 100 + patch. For example,
        // "1.2.3" gives 10203, and "1.10.0" gives 11000, which is above 10909 for "1.9.9".
        assertEquals(BuildConfig.VERSION_CODE, AppUpdateChecker.comparableVersionOf("2.10.4"))
        assertEquals("2.10.4", AppUpdateChecker.formatComparableVersion(BuildConfig.VERSION_CODE))
        assertEquals(10000, AppUpdateChecker.comparableVersionOf(BuildConfig.VERSION_NAME))
        assertTrue(AppUpdateChecker.comparableVersionOf("1.10.0") > AppUpdateChecker.comparableVersionOf("1.9.9"))
        assertEquals(listOf(10200, 10203, 10203), listOf("v1.2", "1.2.3-beta", " 1.2.3.9 ").map(AppUpdateChecker::comparableVersionOf))
        // Unknown is zero: nothing to read, or a part the scheme can't hold.
        assertEquals(listOf(0, 0, 0, 0), listOf("", "beta", "1.100.0", "99999999").map(AppUpdateChecker::comparableVersionOf))
        // Zero, the value for unknown, has no formatted form.
        assertNull(AppUpdateChecker.formatComparableVersion(0))
    }

    @Test
    fun theUpdateCheckReadsTheLatestBuildAndTheHashOfTheFileItServes() {
        // The backend's update JSON is changed in place for this test, and the finally block
        // restores "1.0.0" for the tests after it.
        val offered = TestBackend.server.appUpdate()
        val info = try {
            offered.put("version", "1.1.0")
            // Asks with current version "1.0.0", code 10000, while the backend offers "1.1.0".
            AppUpdateChecker.fetchUpdateInfo(app, TestBackend.base, "1.0.0", 10000)!!
        } finally {
            offered.put("version", "1.0.0")
        }
        // The label, number, minimum, hasUpdate and force are joined in one string to check them
        // together.
        assertEquals("1.1.0 10100 10000 null false", "${info.versionLabel} ${info.versionNumber} ${info.minSupported} ${info.hasUpdate} ${info.force}")
        assertTrue(info.changelog!!.isNotBlank())
        val apk = URL(info.apkUrl).readBytes()
        // A lowercase hex SHA-256 of the downloaded file must equal the reported hash, compared in
        // lowercase.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        assertEquals(sha, info.sha256!!.lowercase())
    }

    @Test
    fun aRejectedSessionSendsMainActivityToTheLoginOncePerInterval() {
        val activity = activity()
        rejectedSession()
        TvSessionInvalidation.probeSessionIfNeeded(activity)
        ScreenHost.waitUntil(what = "the force_login intent") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The flags must be exactly CLEAR_TOP plus SINGLE_TOP, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.flags)
        assertEquals(true, intent.getBooleanExtra("force_login", false))
        assertEquals("The provided password is an invalid application password.", intent.getStringExtra("session_invalid_message"))
        assertEquals("account", intent.getStringExtra("open_tab"))

        // A resume right after the probe asks nothing; the next tick does.
        TvSessionInvalidation.probeSessionIfNeeded(activity)
        // Gives the second probe time to finish, if it started one, without moving the fake clock.
        settle()
        assertNull(shadowOf(app).nextStartedActivity)
        // Moving the fake clock by 30 s is enough to pass the throttle, so the next probe asks
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        TvSessionInvalidation.probeSessionIfNeeded(activity)
        ScreenHost.waitUntil(what = "the second probe") { shadowOf(app).peekNextStartedActivity() != null }
    }

    @Test
    fun aValidSessionOrAnUnreachableBackendChangesNothing() {
        val activity = activity()
        ScreenHost.signIn("ali", "ali-1234")
        // A valid session must not start any activity.
        TvSessionInvalidation.probeSessionIfNeeded(activity)
        settle()
        assertNull(shadowOf(app).nextStartedActivity)

        // Passes the throttle, so the next probe really runs against the unreachable backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        rejectedSession()
        // The port is bound and freed at once, so connections to it are refused unless something
        // else takes it.
        val deadPort = ServerSocket(0).use { it.localPort }
        val direct = ProxySelector.getDefault()
        // Every URL is routed through an HTTP proxy on that port. The backend becomes unreachable
        // while AppState.apiBase stays unchanged.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", deadPort)))
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        try {
            TvSessionInvalidation.probeSessionIfNeeded(activity)
            settle()
        } finally {
            // Restored in finally, so no later test inherits the failing proxy.
            ProxySelector.setDefault(direct)
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * A plain FragmentActivity is enough as the probe's host.
     */
    private fun activity(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /** Ali's id with an app password the stand-in never issued (as after a password change). */
    private fun rejectedSession() {
        // Signs in for a real user id, then replaces the token with Base64 of the user name and a
        // password the backend never issued.
        val userId = ScreenHost.signIn("ali", "ali-1234").userId
        AppState.session = Session(userId, Base64.getEncoder().encodeToString("ali:0123456789abcdef".toByteArray()))
    }

    /** Lets a probe finish against the local stand-in without moving the fake clock. */
    private fun settle() = repeat(40) { ScreenHost.idle(); Thread.sleep(25) }
}
