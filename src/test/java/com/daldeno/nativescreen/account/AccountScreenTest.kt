/*
 * Runs AccountFragment under Robolectric on a landscape TV configuration and works it like a
 * remote would, through ScreenHost presses and typed text. Each test then checks the visible
 * texts, the focused view, what SessionStore holds and the data on the TestBackend server. Each
 * test starts and ends signed out, because both @Before and @After call ScreenHost.signOut. The
 * shown, waitFor and type helpers read, wait on and fill the screen between key presses. The last
 * test calls AccountParser directly, with no screen.
 */
package com.daldeno.nativescreen.account

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import com.daldeno.AppState
import com.daldeno.ScreenHost
import com.daldeno.Session
import com.daldeno.SessionStore
import com.daldeno.nativescreen.net.FkApiClient
import com.norsatix.tv.TestBackend
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The account screen as the user works it with the remote, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AccountScreenTest {
    /**
     * Set only by open(), so every helper that reads the screen must run after open() in its test.
     */
    private lateinit var activity: FragmentActivity

    @Before
    fun pointAtTheStandIn() { TestBackend.base; ScreenHost.signOut() }

    @After
    fun signOut() = ScreenHost.signOut()

    private fun open() { activity = ScreenHost.host(AccountFragment.newInstance()).get() }

    /** The texts on screen, Latin isolates dropped. */
    private fun shown(view: View = activity.window.decorView): List<String> = when {
        // isShown also checks the ancestors, so a hidden group drops its whole subtree.
        !view.isShown -> emptyList()
        // Children are flattened in layout order, so the result keeps the on-screen tree order
        // that the exact list checks rely on.
        view is ViewGroup -> view.children.flatMap { shown(it) }.toList()
        else -> listOfNotNull((view as? TextView)?.text?.toString()?.replace(Regex("[\u2066\u2069]"), ""))
    }

    /** Waits for [text], then as long as a user takes to look: the screen's focus retries end within 260 ms. */
    private fun waitFor(text: String) {
        // A substring match, so part of a longer text, such as a URL path, is enough.
        ScreenHost.waitUntil(what = text) { shown().any { text in it } }
        // idleFor moves the main-looper clock on and runs the posts that fall due within those 300
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /**
     * Null when nothing is focused or the focused view is not a TextView; an EditText still counts
     * because it is a TextView.
     */
    private fun focusedText() = (ScreenHost.focused(activity) as? TextView)?.text?.toString()
    /** Typing leaves the cursor at the end of the text. */
    private fun type(text: String) = (ScreenHost.focused(activity) as EditText).run { setText(text); setSelection(text.length) }

    @Test
    fun aQrCodeApprovedOnThePhoneSignsTheScreenIn() {
        open()
        waitFor("/auth/approve?token=")
        // What the QR holds is shown beside it, with the app code to type in the user panel.
        val url = shown().first { "/auth/approve?token=" in it }
        // Two checks: the URL points at the test backend, and some other text is exactly six
        // digits.
        assertTrue(url.startsWith(TestBackend.base) && shown().any { it.matches(Regex("\\d{6}")) })
        // Fetching the URL with credentials appended does the phone's approval; readText throws if
        // the server answers with an HTTP error.
        URL("$url&username=sara&password=sara-5678").readText()
        waitFor("سارا محمدی")
        assertTrue("✅ ورود با QR انجام شد" in shown())
        // After a QR sign-in, focus lands on the logout button.
        assertEquals("خروج از حساب کاربری", focusedText())
        // That user's id on the test backend is 8.
        assertEquals(8L, SessionStore.load(activity)!!.userId)
    }

    @Test
    fun passwordSignInShowsTheScreensOrTheServersMessageUntilTheRightPassword() {
        open()
        waitFor("ورود به حساب")
        // The screen leaves the window and comes back to it, where a key puts the focus on the user name.
        val screen = activity.supportFragmentManager.fragments.single().requireView()
        (screen.parent as ViewGroup).run { removeView(screen); addView(screen) }
        // Only after the detach and reattach does this first DOWN put focus on the user name
        // field.
        ScreenHost.press(activity, KEYCODE_DPAD_DOWN)
        type("ali")
        // The two DOWNs pass the empty password field and reach the submit button, so the submit
        // sees a missing password.
        ScreenHost.press(activity, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertTrue("نام کاربری و رمز عبور را وارد کنید" in shown())
        // One UP from the button goes back to the password field.
        ScreenHost.press(activity, KEYCODE_DPAD_UP)
        type("wrong")
        ScreenHost.press(activity, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        waitFor("نام کاربری یا رمز عبور نادرست است.")
        // A rejected password stores no session.
        assertNull(SessionStore.load(activity))
        ScreenHost.press(activity, KEYCODE_DPAD_UP)
        type("ali-1234")
        ScreenHost.press(activity, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        waitFor("علی رضایی")
        assertEquals(7L, SessionStore.load(activity)!!.userId)
    }

    @Test
    fun signedInTheAccountRowsAndTheCountersPanelShow() {
        // Signing in before open() means the screen loads in its signed-in state.
        ScreenHost.signIn("ali", "ali-1234")
        open()
        waitFor("علی رضایی")
        // The tagged scroll view's first child holds the counters panel and then the account rows.
        val userBox = activity.window.decorView.findViewWithTag<ScrollView>("norsatix-counter-scroll").getChildAt(0) as ViewGroup
        // The rows alternate label and value, and the subscription-status pair appears twice.
        assertEquals(
            listOf("نام:", "علی رضایی", "نام کاربری:", "ali", "ایمیل:", "ali@example.org", "تلفن:", "09120000001", "اشتراک:", "غیرفعال",
                "پایان اشتراک:", "-", "اشتراک:", "غیرفعال", "پلن اشتراک:", "-"),
            shown(userBox),
        )
        // The panel above the rows draws the subscription and the four counters (watchlist, watched, tickets, requests).
        val canvas = Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))
        // The shadow canvas records each drawText call in order, so the list below is the panel's
        // drawn text, top to bottom as it draws.
        userBox.getChildAt(0).draw(canvas)
        val drawn = shadowOf(canvas).let { c -> (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it).text } }
        // The counts 2, 2, 1 and 1 come from this user's data on the test backend.
        assertEquals(listOf("0٪", "اعتبار باقی‌مانده", "اشتراک فعال ندارید", "2", "نشان‌شده", "2", "تماشا", "1", "تیکت‌ها", "1", "درخواست‌ها"), drawn)
    }

    @Test
    fun aPlaybackSettingChosenIsSavedAndReadBack() {
        ScreenHost.signIn("ali", "ali-1234")
        try {
            open()
            // The check mark shows which quality is saved, while the first focus starts on the
            // 1080p button.
            waitFor("720p ✓")
            assertEquals("1080p", focusedText())
            // Down to the subtitle sizes, left (RTL) to the largest.
            ScreenHost.press(activity, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT)
            assertEquals("خیلی بزرگ", focusedText())
            ScreenHost.press(activity, KEYCODE_DPAD_CENTER)
            // The check mark moves to the chosen size only after the save, so this waits for the
            // server round trip.
            ScreenHost.waitUntil(what = "the save") { focusedText() == "خیلی بزرگ ✓" }
            // On the server, the largest subtitle size is stored as "58".
            assertEquals("58", TestBackend.server.user("ali").getJSONObject("playset").getString("size_subtitle"))
            // Opening again reads the value back from the server rather than from the old screen.
            open()
            waitFor("720p ✓")
            assertTrue("خیلی بزرگ ✓" in shown() && "بزرگ" in shown())
        } finally {
            // The server lives for the whole class loader, so the default is put back even when an
            // assertion fails.
            TestBackend.server.user("ali").getJSONObject("playset").put("size_subtitle", "48")
        }
    }

    @Test
    fun theLogoutButtonSignsOutAndTheServerDropsTheSession() {
        // The session is kept so its token can be sent again after the logout.
        val session = ScreenHost.signIn("ali", "ali-1234")
        open()
        waitFor("علی رضایی")
        // The button stands above the playback settings.
        ScreenHost.press(activity, KEYCODE_DPAD_UP)
        assertEquals("خروج از حساب کاربری", focusedText())
        ScreenHost.press(activity, KEYCODE_DPAD_CENTER)
        // The sign-in QR coming back shows that the screen has returned to signed-out mode.
        waitFor("/auth/approve?token=")
        assertTrue("از حساب خارج شدید" in shown() && "علی رضایی" !in shown())
        assertTrue(ScreenHost.focused(activity) is EditText)
        // The Elvis operator makes this pass only when both the store and AppState hold no
        // session.
        assertNull(SessionStore.load(activity) ?: AppState.session)
        try {
            FkApiClient.signedRequest(TestBackend.base, "/getPlaySet", "GET", headers = mapOf("x-fk-session" to session.sessionToken))
            // fail throws AssertionError, which is not ApiException, so the catch below does not
            // swallow it.
            fail("the stand-in must refuse a signed-out session")
        } catch (e: FkApiClient.ApiException) {
            assertEquals(401, e.code)
        }
    }

    @Test
    fun aStoredSessionTheServerRefusesSignsTheScreenOut() {
        // The token is Base64 of "user:app-password", with a password the backend does not know.
        val stale = Base64.encodeToString("ali:no-such-app-password".toByteArray(), Base64.NO_WRAP)
        // Saved before open(), so the screen starts with this session and checks it against the
        // server.
        SessionStore.save(RuntimeEnvironment.getApplication(), Session(7L, stale))
        open()
        waitFor("نشست شما منقضی شد. دوباره وارد شوید.")
        // A refused session is removed from the store.
        assertNull(SessionStore.load(activity))
        ScreenHost.waitUntil(what = "the sign-in QR") { shown().any { "/auth/approve?token=" in it } }
    }

    @Test
    fun theParsersReadFailedOrForeignAnswersAsFailures() {
        // A body that is not JSON gives no QR result.
        assertNull(AccountParser.parseQr("<html>"))
        assertNull(AccountParser.parseQr("""{"flag":false,"message":"x"}"""))
        // A false flag gives a failed result that carries the message and no user, even when a
        // data object is present.
        assertEquals(AccountParser.UserResult(false, "x", null), AccountParser.parseUser("""{"flag":false,"message":"x","data":{}}"""))
        // A login answer without a token or user id gives no session.
        assertNull(AccountParser.parseLogin("""{"flag":true,"userID":7}""").session)
        assertNull(AccountParser.parseLogin("""{"flag":true,"session_token":"dA=="}""").session)
        // An error body with a code and a status but no flag is read as a failure.
        assertNull(AccountParser.parsePlayset("""{"code":"rest_forbidden","message":"x","data":{"status":401}}"""))
        // A false flag wins over any data present.
        assertNull(AccountParser.parsePlayset("""{"flag":false,"data":{"quality":"2"}}"""))
    }
}
