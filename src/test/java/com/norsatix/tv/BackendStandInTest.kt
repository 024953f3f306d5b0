/*
 * Calls BackendBridge.request, the app's path to the backend, against the local server. It uses
 * the app's own route names such as /login or /watchlist, which BackendBridge sends on to the
 * server's routes. The tests cover password and QR login, refusal of forged, missing and
 * logged-out sessions, and search filters. They also cover the watchlist, saved progress, plans
 * and checkout, and play links. All tests share one in-memory server per class loader, so the
 * watchlist toggle is undone and the subscription flag is reset in finally.
 */
package com.norsatix.tv

import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's backend work through BackendBridge.request, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendStandInTest {
    @Before
    fun pointAtTheStandIn() { TestBackend.base }

    private fun call(route: String, method: String = "GET", body: JSONObject? = null, token: String? = null, query: Map<String, String> = emptyMap()) =
        JSONObject(BackendBridge.request("", route, method, query, token?.let { mapOf("x-fk-session" to it) } ?: emptyMap(), body?.toString() ?: "", false))

    private fun login(user: String, password: String) = call("/login", "POST", JSONObject().put("username", user).put("password", password))
    /**
     * Logs in with the password each test user has on the server and returns the session_token the
     * app keeps.
     */
    private fun token(user: String) = login(user, if (user == "ali") "ali-1234" else "sara-5678").getString("session_token")
    private fun ids(list: JSONArray) = (0 until list.length()).map { list.getJSONObject(it).getLong("postID") }
    /**
     * Joins several fields with spaces so one assertion covers them, e.g. "2 2 1 1" for four
     * counts.
     */
    private fun JSONObject.values(vararg keys: String) = keys.joinToString(" ") { getString(it) }

    @Test
    fun passwordLoginOpensTheAccountAndAWrongPasswordDoesNot() {
        val session = login("ali", "ali-1234")
        assertTrue(session.getBoolean("flag"))
        val account = call("/userData", token = session.getString("session_token")).getJSONObject("data")
        assertEquals("ali", account.getJSONObject("username").getString("value"))
        assertFalse(account.getJSONObject("subscriberStatus").getBoolean("value"))
        // BackendBridge.dashboard, filled by these calls, holds the account's counts in this
        // order: watchlist, history, tickets and requests.
        assertEquals("2 2 1 1", BackendBridge.dashboard.getJSONObject("stats").values("watchlist", "history", "tickets", "requests"))
        val wrong = login("ali", "not-her-password")
        assertFalse(wrong.getBoolean("flag") || wrong.has("session_token"))
    }

    @Test
    fun qrLoginIsPendingUntilApprovedOnAnotherDevice() {
        val qr = call("/Qrdata").getJSONObject("data")
        val check = JSONObject().put("token", qr.getString("token")).put("code", qr.getString("code"))
        assertEquals("pending", call("/qrLoginCheck", "POST", check).getString("status"))
        // Opening the approve url with sara's name and password is the approval from another
        // device; the server accepts it by GET.
        assertEquals(200, (URL(qr.getString("url") + "&username=sara&password=sara-5678").openConnection() as HttpURLConnection).responseCode)
        assertEquals("true 8", call("/qrLoginCheck", "POST", check).values("flag", "userID"))
    }

    @Test
    fun aBadMissingOrLoggedOutSessionGetsTheWordPress401() {
        // The token decodes to ali with a password the server never issued, so it fails as
        // incorrect_password with status 401.
        val forged = call("/watchlist", token = Base64.getEncoder().encodeToString("ali:not-an-app-password".toByteArray()))
        assertEquals("incorrect_password 401", "${forged.getString("code")} ${forged.getJSONObject("data").getInt("status")}")
        assertEquals("rest_not_logged_in", call("/onlinelist").getString("code"))
        val token = token("sara")
        call("/logoutTv", "POST", token = token)
        assertEquals(401, call("/watchlist", token = token).getJSONObject("data").getInt("status"))
    }

    @Test
    fun searchFiltersByTextAndGenre() {
        fun search(vararg query: Pair<String, String>) = ids(call("/query", query = mapOf(*query)).getJSONArray("data"))
        // The text is matched in both title languages regardless of case; post_type any covers
        // movies and series.
        assertEquals(listOf(102L), search("post_type" to "any", "str" to "orbit"))
        assertEquals(listOf(202L), search("str" to "پرونده"))
        assertEquals(listOf(102L, 104L), search("post_type" to "post", "meta_key" to "[\"genre\"]", "meta_value" to "[\"اکشن\"]"))
        // Filters given as indexed meta_key[0]/meta_value[0] pairs work like the JSON-array form
        // above, here narrowed to series.
        assertEquals(listOf(202L), search("post_type" to "series", "meta_key[0]" to "genre", "meta_value[0]" to "اکشن"))
        // The name the categories show goes back in the server's spelling.
        assertEquals(listOf(102L), search("meta_key" to "[\"genre\"]", "meta_value" to "[\"علمی تخیلی\"]"))
    }

    @Test
    fun watchlistToggleShowsInTheList() {
        val token = token("sara")
        val toggle = JSONObject().put("postID", 102)
        // The first toggle adds the post and reports true; the second removes it, so sara's
        // watchlist ends empty as it began.
        assertTrue(call("/AddToWatchlist", "POST", toggle, token).getJSONObject("data").getBoolean("watchlist"))
        assertEquals(listOf(102L), ids(call("/watchlist", token = token).getJSONArray("data")))
        assertFalse(call("/AddToWatchlist", "POST", toggle, token).getJSONObject("data").getBoolean("watchlist"))
        assertEquals(emptyList<Long>(), ids(call("/watchlist", token = token).getJSONArray("data")))
    }

    @Test
    fun savedProgressShowsInContinueWatching() {
        val token = token("sara")
        val save = JSONObject().put("postID", 201).put("currentTime", 95).put("duration", 2700).put("season", 2).put("part", 1)
        assertTrue(call("/SavePlayData", "POST", save, token).getBoolean("flag"))
        val entry = call("/onlinelist", token = token).getJSONArray("data").getJSONObject(0)
        assertEquals("201 95 2 1", entry.values("postID", "position", "season", "part"))
        // The entry's id, the post's own id, is what the removal call takes as objectID.
        call("/removeFromOnline", "POST", JSONObject().put("objectID", entry.getLong("id")), token)
        assertEquals(0, call("/onlinelist", token = token).getJSONArray("data").length())
    }

    @Test
    fun plansComeBackForThePurchaseScreenAndCheckoutStaysUnpaid() {
        val plans = call("/subscribers").getJSONArray("subscriptions")
        // Two plans; the first has ID 1, 30 days, price 150000 and discount price 120000.
        assertEquals("2 1 30 150000 120000", "${plans.length()} " + plans.getJSONObject(0).values("ID", "duration", "price", "DiscountPrice"))
        val token = token("ali")
        val payurl = call("/StartSubscription", "POST", JSONObject().put("plan", "1"), token).getJSONObject("data").getString("redirect")
        // The redirect leads to the pay route, whose reply shows the order still unpaid.
        assertEquals("unpaid", JSONObject(URL(payurl).readText()).getJSONObject("data").getString("status"))
        assertFalse(call("/userData", token = token).getJSONObject("data").getJSONObject("subscriberStatus").getBoolean("value"))
    }

    @Test
    fun playLinksComeInThePlayersShapeForWhatTheUserMayPlay() {
        val token = token("ali")
        fun play(id: Long, type: String, season: Int = 0, episode: Int = 0) =
            call("/PlayLinks", "POST", JSONObject().put("postID", id).put("type", type).put("season", season).put("episode", episode), token)
        // An unpaid user plays nothing; a subscription, which only test code gives, opens the catalog.
        assertFalse(play(101, "post").getBoolean("flag"))
        // user() hands back the server's live object, so setting active here gives ali a
        // subscription until finally resets it for the other tests.
        val subscription = TestBackend.server.user("ali").getJSONObject("subscription").put("active", true)
        try {
            // The movie plays from the saved position, with both subtitles.
            val movie = play(101, "post")
            assertEquals(640L, movie.getLong("currentTime"))
            val source = movie.getJSONArray("data").getJSONObject(0)
            // Media links hang off the server origin, so the REST root's /wp-json is swapped for
            // /media/.
            val media = TestBackend.base.replace("/wp-json", "/media/")
            // The first source is the 720 one, with the Persian and English subtitles as faSub and
            // EnSub.
            assertEquals("${media}clip.mp4?q=720 720 ${media}fa.vtt ${media}en.vtt", source.values("link", "quality", "faSub", "EnSub"))
            val seasons = play(201, "series", 2, 1).getJSONArray("data")
            // The data is indexed by season number with index 0 unused, so length 3 means seasons
            // 1 and 2.
            assertEquals(3, seasons.length())
            assertEquals(2, seasons.getJSONObject(2).getJSONArray("1").length())
            assertTrue(seasons.getJSONObject(1).getJSONArray("2").getJSONObject(0).getString("link").isNotEmpty())
        } finally {
            subscription.put("active", false)
        }
    }
}
