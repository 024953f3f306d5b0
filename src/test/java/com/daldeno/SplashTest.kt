/*
 * Launches SplashActivity with an intent and checks both outcomes of its backend check. When the
 * test backend answers, the splash shows the version label, sets AppState.apiBase and starts
 * MainActivity with the launch intent's action, data and extras, then finishes. When the backend
 * is silent, it shows the error, focuses retry and leaves apiBase null; retry after the backend
 * answers again reaches MainActivity. apiBase is cleared before each test so that only the splash
 * can set it, and the silent flag is reset after each test.
 */
package com.daldeno

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.norsatix.tv.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The splash screen: it reaches the backend stand-in, then hands the launch intent on to MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Before
    fun coldStart() {
        TestBackend.base
        // Starting from null means the later equality proves the splash set the base.
        AppState.apiBase = null
    }

    @After
    fun serverBack() { TestBackend.server.silent = false }

    private fun launch(intent: Intent): SplashActivity {
        // Out of touch mode and with window focus, the retry button can hold focus and take the
        // D-pad CENTER.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val controller = Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        controller.windowFocusChanged(true)
        return controller.get()
    }

    private fun awaitMain(splash: SplashActivity): Intent {
        var started: Intent? = null
        // Polls the next started activity. Reading it consumes it, so it is kept in started.
        ScreenHost.waitUntil(what = "the start of MainActivity") { shadowOf(splash).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    @Test
    fun serverAnswers_setsTheBaseAndPassesTheLaunchOnToMainActivity() {
        // A deep link with an extra, used to check that action, data and extras all reach
        // MainActivity unchanged.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("norsatix://content/12")).putExtra("force_login", true)
        val splash = launch(link)
        assertEquals("نسخه ${BuildConfig.VERSION_NAME}", splash.findViewById<TextView>(R.id.version_text).text.toString())

        val started = awaitMain(splash)
        assertEquals(TestBackend.base, AppState.apiBase)
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("norsatix://content/12", started.dataString)
        assertTrue(started.getBooleanExtra("force_login", false))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun serverSilent_showsTheErrorWithRetry_andRetryTriesAgain() {
        TestBackend.server.silent = true
        val splash = launch(Intent(Intent.ACTION_MAIN))
        val retry = splash.findViewById<View>(R.id.retry_btn)
        // The error becomes visible only after the check gives up, so the wait polls for it.
        ScreenHost.waitUntil(what = "the error") { retry.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.error_text).visibility)
        assertEquals("سرور پاسخ نمی‌دهد. اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.", splash.findViewById<TextView>(R.id.error_text).text.toString())
        assertSame(retry, ScreenHost.focused(splash))
        assertNull(AppState.apiBase)

        TestBackend.server.silent = false
        ScreenHost.press(splash, KeyEvent.KEYCODE_DPAD_CENTER)
        // Retry hides at once on the key press, before the new check has an answer.
        assertEquals(View.GONE, retry.visibility)
        assertEquals(MainActivity::class.java.name, awaitMain(splash).component?.className)
        assertEquals(TestBackend.base, AppState.apiBase)
    }
}
