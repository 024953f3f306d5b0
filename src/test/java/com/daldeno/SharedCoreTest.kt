/*
 * Exercises the account, networking and query-seed code against the test backend without any
 * screen. It covers password and QR login, the user data and playset read with a session's
 * headers, a rejected session surfacing as ApiException 401, the session store that PurchaseFlow
 * reads, and the conversion of home widgets' s_params into query-grid seeds. Every request goes
 * through FkApiClient.signedRequest to the base read in @Before, and the parsers take the string
 * bodies it returns. Sessions reach later requests only as the two headers built by headers().
 */
package com.daldeno

import android.content.Context
import android.view.View
import com.daldeno.nativescreen.account.AccountParser
import com.daldeno.nativescreen.net.FkApiClient
import com.daldeno.nativescreen.querygrid.QueryResponseParser
import com.daldeno.nativescreen.querygrid.querySeedFromParamsJson
import com.norsatix.tv.PurchaseFlow
import com.norsatix.tv.TestBackend
import java.io.IOException
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The shared core the screens stand on, on the answers BackendBridge gives from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SharedCoreTest {
    private lateinit var base: String

    @Before
    fun pointAtTheStandIn() { base = TestBackend.base }

    private fun login(user: String, password: String) = AccountParser.parseLogin(
        FkApiClient.signedRequest(base, "/login", "POST", body = JSONObject().put("username", user).put("password", password).toString())
    )

    /**
     * A session travels as these two headers: the user id as decimal text and the session token as
     * is.
     */
    private fun headers(session: Session) = mapOf("x-fk-user-id" to session.userId.toString(), "x-fk-session" to session.sessionToken)

    @Test
    fun passwordLoginGivesTheSessionWhoseAccountAndPlaysetTheScreensRead() {
        val wrong = login("ali", "wrong")
        assertFalse(wrong.ok)
        assertNull(wrong.session)
        // The wrong-password message is shown in its own wording, not replaced by the fallback.
        assertEquals("نام کاربری یا رمز عبور نادرست است.", UserVisibleError.sanitize(wrong.message, "fallback"))

        // The correct password gives a session for user 7.
        val session = login("ali", "ali-1234").session!!
        assertEquals(7L, session.userId)
        val user = AccountParser.parseUser(FkApiClient.signedRequest(base, "/userData", "GET", headers = headers(session))).data!!
        assertEquals("ali", user.fields.first { it.key == "username" }.value)
        assertFalse(user.subscriberStatus)
        val playset = AccountParser.parsePlayset(FkApiClient.signedRequest(base, "/getPlaySet", "GET", headers = headers(session)))!!
        // Quality, subtitle size and subtitle background are joined in one string, so a failure
        // shows all three.
        assertEquals("1 48 rgba(0, 0, 0, 0.5)", "${playset.quality} ${playset.sizeSubtitle} ${playset.bgSubtitle}")
    }

    @Test
    fun qrLoginWaitsForTheApprovalThenGivesTheSession() {
        val qr = AccountParser.parseQr(FkApiClient.signedRequest(base, "/Qrdata", "GET"))!!
        // A QR code that had already expired would be useless, so expiresIn must be positive.
        assertTrue(qr.expiresIn!! > 0)
        // The same token and code body is sent before and after approval, so the second check can
        // see the approval.
        val check = JSONObject().put("token", qr.token).put("code", qr.code).toString()
        val pending = AccountParser.parseEasyLoginCheck(FkApiClient.signedRequest(base, "/qrLoginCheck", "POST", body = check))
        // Before approval the check is not ok, its status is pending and it carries no session.
        assertEquals("false pending null", "${pending.ok} ${pending.status} ${pending.session}")
        // Opening the QR URL with credentials appended acts as the approving side. After it, the
        // same check yields a session for user 8.
        URL(qr.url + "&username=sara&password=sara-5678").readText()
        val approved = AccountParser.parseEasyLoginCheck(FkApiClient.signedRequest(base, "/qrLoginCheck", "POST", body = check))
        assertEquals(8L, approved.session!!.userId)
    }

    @Test
    fun aRejectedSessionBecomesApiException401AndAGoodOneListsTheWatchlist() {
        try {
            // The session header holds a token the backend never issued, and no user id header is
            // sent.
            FkApiClient.signedRequest(base, "/watchlist", "GET", headers = mapOf("x-fk-session" to "bm90OnZhbGlk"))
            fail("a rejected session must throw")
        } catch (e: FkApiClient.ApiException) {
            assertEquals(401, e.code)
        }
        val session = login("ali", "ali-1234").session!!
        // The session's headers with page 1 give watchlist items that each have a positive id, a
        // title and an http poster URL.
        val items = QueryResponseParser.parseItems(FkApiClient.signedRequest(base, "/watchlist", "GET", mapOf("page" to "1"), headers(session)))
        assertTrue(items.isNotEmpty() && items.all { it.id > 0 && it.title.isNotEmpty() && it.poster!!.startsWith("http") })
        // A network failure is not shown as it is.
        assertEquals("fallback", UserVisibleError.fromThrowable(IOException("failed to connect to /127.0.0.1 (port 9)"), "fallback"))
    }

    @Test
    fun theStoredSessionIsWherePurchaseFlowLooksForIt() {
        val context: Context = RuntimeEnvironment.getApplication()
        // Counts the calls to the owner's onRequireLogin.
        var loginAsked = 0
        val owner = PurchaseOwner(context) { loginAsked++ }
        val card = View(context)
        SessionStore.clear(context)
        // With no stored session, open asks for login once.
        PurchaseFlow.open(owner, card, Any())
        assertEquals(1, loginAsked)

        SessionStore.save(context, Session(7L, "dG9rZW4="))
        assertEquals(Session(7L, "dG9rZW4="), SessionStore.load(context))
        PurchaseFlow.open(owner, card, Any())
        // Signed in, the checkout starts instead of the login.
        assertEquals(1, loginAsked)
        // The card is disabled once the checkout begins.
        assertFalse(card.isEnabled)
        SessionStore.clear(context)
        assertNull(SessionStore.load(context))
        // Runs the main looper so that work posted by the checkout runs inside this test.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aHomeRowsParamsBecomeTheSeedOfItsQueryGrid() {
        val home = JSONObject(FkApiClient.signedRequest(base, "/homePage", "GET")).getJSONArray("home_widgets")
        val rows = (0 until home.length()).map { home.getJSONObject(it) }
        val action = rows.first { it.optString("title") == "فیلم‌های اکشن" }
        // The seed is built from the widget's title and its s_params serialized back to a string.
        val seed = querySeedFromParamsJson(action.getString("title"), action.getJSONObject("s_params").toString())!!
        // This widget's s_params become post type post, the genre meta key and value, and order
        // imdb_rate, with no navSort.
        assertEquals(mapOf("post_type" to "post", "meta_key" to listOf("genre"), "meta_value" to listOf("اکشن"), "order" to "imdb_rate"), seed.baseQuery.params)
        assertNull(seed.navSort)
        val latest = rows.first { it.optString("source") == "latestMovies" }
        // The widget whose source is latestMovies gets the navSort "newest".
        assertEquals("newest", querySeedFromParamsJson(latest.getString("title"), latest.getJSONObject("s_params").toString())!!.navSort)
        // Text that is not JSON gives null rather than throwing.
        assertNull(querySeedFromParamsJson("x", "not json"))
    }

    /** A purchase screen as PurchaseFlow reaches it: a view with an onRequireLogin field. */
    private class PurchaseOwner(context: Context, @JvmField val onRequireLogin: () -> Unit) : View(context)
}
