/*
 * Robolectric tests that start MainActivity through ScreenHost against TestBackend's server, drive
 * it with key presses and looper idling, and check the top fragment, visible views, toasts and the
 * activities it starts. Each test begins with started(), which waits for the first screen to have
 * a view and then settles. fresh() runs before and after every test and resets the sign-in, the
 * static lastProbeAt and the server's update record, so no test sees state another one left.
 */
package com.daldeno

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.View
import android.widget.TextView
import com.daldeno.ScreenHost.press
import com.daldeno.ScreenHost.settle
import com.daldeno.ScreenHost.waitUntil
import com.daldeno.nativescreen.net.FkApiClient
import com.daldeno.nativescreen.single.SingleFragment
import com.norsatix.tv.TestBackend
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import android.os.Looper
import org.robolectric.shadows.ShadowToast
import tv.TvDownloads

/** What reaches MainActivity from outside: title links, the forced sign-in of the session probe, and the in-app update. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = [TvDownloads::class])
class AppIntentsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    @After
    fun fresh() {
        // Read before the resets below, which also go to TestBackend.
        TestBackend.base
        ScreenHost.signOut()
        // Clears the static lastProbeAt by reflection, so no test starts with a probe time left by
        // an earlier test.
        TvSessionInvalidation::class.java.getDeclaredField("lastProbeAt").apply { isAccessible = true }.set(null, null)
        // version equals min_supported here; tests that need an offered or forced update raise
        // these fields themselves.
        TestBackend.server.appUpdate().put("version", "1.0.0").put("min_supported", "1.0.0").put("apk", "update.apk")
    }

    private fun MainActivity.top() = supportFragmentManager.findFragmentById(R.id.content_container)

    private fun MainActivity.shows(text: String) = ScreenHost.findText(window.decorView, text) != null

    /**
     * Waits up to 10000 for the top fragment in content_container to have a view, then settles the
     * looper, so callers get an activity whose first screen exists.
     */
    private fun started(intent: Intent? = null): ActivityController<MainActivity> =
        ScreenHost.start(intent).also { c -> waitUntil(10000, "the first screen") { c.get().top()?.view != null }; settle() }

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun titleLinksOfBothSchemesOpenTheDetailFromAColdStartAndWhileRunning() {
        // Both schemes must resolve to MainActivity in the manifest before the cold start and
        // running cases are tried.
        for (scheme in listOf("filmkio", "norsatix")) {
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link("$scheme://content/1"), 0)?.activityInfo?.name)
        }
        val controller = started(link("filmkio://content/101"))
        val activity = controller.get()
        waitUntil(what = "title 101") { activity.shows("ساحل خاموش") }
        assertTrue(activity.top() is SingleFragment)
        // The detail is added on top of home, which is hidden rather than removed.
        assertTrue("home waits hidden under the detail", activity.supportFragmentManager.findFragmentByTag("home")!!.isHidden)

        // While running, a second link goes through newIntent and must replace the shown title.
        controller.newIntent(link("norsatix://content/102"))
        waitUntil(what = "title 102") { activity.shows("مدار آخر") }
    }

    @Test
    fun aSessionTheServerNoLongerAcceptsIsDroppedWithinOneProbeAndTheAccountScreenOpens() {
        val session = ScreenHost.signIn("ali", "ali-1234")
        val controller = started()
        // Signed out on another device with the same app password.
        FkApiClient.signedRequest(TestBackend.base, "/logoutTv", "POST",
            headers = mapOf("x-fk-user-id" to session.userId.toString(), "x-fk-session" to session.sessionToken))
        // Moves the main looper's clock 30 seconds on, so a probe scheduled in that time runs
        // against the logged-out session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil(what = "the probe's forced sign-in") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        controller.newIntent(intent) // singleTask: the running activity gets it
        settle()
        assertEquals("account", controller.get().top()?.tag)
        // The session must be gone both from memory and from SessionStore's saved copy.
        assertNull(AppState.session)
        assertNull(SessionStore.load(app))
        assertEquals("The provided password is an invalid application password.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anOfferedUpdateShowsItsVersionAndChangelogAndSkipClosesItUnlessItIsForced() {
        TestBackend.server.appUpdate().put("version", "1.1.0")
        val activity = started().get()
        val overlay = activity.findViewById<View>(R.id.update_overlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("نسخه 1.1.0 در دسترس است.", activity.findViewById<TextView>(R.id.update_desc).text.toString())
        assertEquals(TestBackend.server.appUpdate().getString("changelog"), activity.findViewById<TextView>(R.id.update_changelog).text.toString())
        // DPAD_DOWN moves focus to the skip button, then center presses it.
        press(activity, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals("skip closes it", View.GONE, overlay.visibility)

        // With min_supported raised to the offered 1.1.0, a fresh activity shows the update as
        // forced.
        TestBackend.server.appUpdate().put("min_supported", "1.1.0")
        val forced = started().get()
        assertEquals(View.GONE, forced.findViewById<View>(R.id.update_skip).visibility)
        press(forced, KEYCODE_BACK)
        assertEquals("back leaves a forced update up", View.VISIBLE, forced.findViewById<View>(R.id.update_overlay).visibility)
    }

    @Test
    fun theUpdateDownloadsChecksItsHashAndOpensTheInstallerWhileAWrongHashFails() {
        TestBackend.server.appUpdate().put("version", "1.1.0")
        val controller = started()
        val activity = controller.get()
        // Without install permission, pressing update first sends the user to the unknown-sources
        // settings.
        press(activity, KEYCODE_DPAD_CENTER)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // The user allows installs from the app in the settings and comes back.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pause and resume stand for the return from settings, where the permission is now
        // granted.
        controller.pause().resume()
        settle()
        // TvDownloads is the shadow from @Config; completeAll finishes its pending downloads.
        TvDownloads.completeAll(app)
        waitUntil(what = "the installer") { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // For example a base ending in "/wp-json" becomes one ending in "/media/update.apk", the
        // file the server serves, so the installer's file must match it byte for byte.
        val served = URL(TestBackend.base.replace("/wp-json", "/media/update.apk")).readBytes()
        assertTrue(served.contentEquals(app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }))

        // A file other than the one the hash was made of.
        TestBackend.server.appUpdate().put("apk", "fa.vtt")
        val other = started().get()
        press(other, KEYCODE_DPAD_CENTER)
        settle()
        TvDownloads.completeAll(app)
        val status = other.findViewById<TextView>(R.id.update_progress_text)
        waitUntil(what = "the failed check") { status.text.toString() == "فایل بروزرسانی نامعتبر است" }
        // A failed check must start no installer.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
