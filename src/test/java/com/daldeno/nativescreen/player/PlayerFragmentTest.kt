/*
 * Drives PlayerFragment in a Robolectric activity through ScreenHost, using the test backend's
 * user record "ali", which is edited per test and restored afterwards. Each UI test finds the
 * media3 Player by walking the view tree. It presses keys or clicks labels, then polls player
 * state, shown text or the backend record until the expected result appears. The later tests call
 * private PlayerScreenView methods by reflection, with hand-made JSON, to check source sorting,
 * quality picking, episode choice and PlayerRecoveryPolicy directly.
 */
package com.daldeno.nativescreen.player

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.daldeno.AppState
import com.daldeno.ScreenHost
import com.daldeno.ScreenHost.press
import com.daldeno.ScreenHost.waitUntil
import com.daldeno.nativescreen.net.FkApiClient
import com.norsatix.tv.TestBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The player as its user works it, on the backend stand-in; then the rules it picks sources and episodes by. */
@RunWith(RobolectricTestRunner::class)
class PlayerFragmentTest {
    /** Stands in for MainActivity: closing pops the player, the episode list is only recorded. */
    class Host : FragmentActivity(), PlayerFragment.Callback {
        /**
         * Each entry is postId, subscriberStatus, season and part in that order; the title
         * argument is not recorded.
         */
        val episodeLists = mutableListOf<List<Any?>>()
        override fun onClosePlayer() {
            // commitNow removes every fragment synchronously, so a test can assert an empty
            // fragment list right after the key press that closed the player.
            supportFragmentManager.fragments.forEach { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        }
        override fun openEpisodesFromPlayer(postId: Long, title: String?, subscriberStatus: String?, season: Int, part: Int) {
            episodeLists += listOf(postId, subscriberStatus, season, part)
        }
    }

    /**
     * The live JSON object the backend answers from, so a test's edits to it change what the
     * player is served.
     */
    private lateinit var ali: JSONObject
    /**
     * A deep copy made through a toString round trip, so nested objects such as "subscription" are
     * not shared with the live record.
     */
    private lateinit var aliBefore: JSONObject

    @Before
    fun keepAli() {
        ali = TestBackend.server.user("ali")
        aliBefore = JSONObject(ali.toString())
    }

    @After
    fun restoreAli() {
        // Restores each top-level key present before the test; a key that a test adds and that was
        // absent before stays on the record.
        aliBefore.keys().forEach { ali.put(it, aliBefore.get(it)) }
        ScreenHost.signOut()
    }

    /** Test data only: the stand-in never marks anyone paid. */
    private fun subscribedAli() {
        // Signs in first, then sets the subscription flag directly on the server record.
        ScreenHost.signIn("ali", "ali-1234")
        ali.getJSONObject("subscription").put("active", true)
    }

    /**
     * The title is always the same fixed text, and subscriber defaults to true unless a test
     * passes false or null.
     */
    private fun open(mode: String, postId: Long, type: String?, season: Int = 0, part: Int = 0, trailer: String? = null, subscriber: Any? = true) =
        ScreenHost.host(PlayerFragment.newInstance(mode, postId, type, "عنوان", season, part, trailer, subscriber), Host::class.java)

    /**
     * Depth-first and pre-order: a group comes before its children, and the root itself is
     * included.
     */
    private fun views(v: View): Sequence<View> = if (v is ViewGroup) sequenceOf(v) + v.children.flatMap { views(it) } else sequenceOf(v)
    /**
     * Takes the first PlayerView in tree order; the !! fails the test if that view has no player
     * attached.
     */
    private fun player(a: Activity) = views(a.window.decorView).filterIsInstance<PlayerView>().first().player!!
    /**
     * Only TextViews that are currently shown count, so labels in a closed panel never match.
     */
    private fun shownTexts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()
    /**
     * With no current item, the nullable toString yields the text "null" instead of throwing.
     */
    private fun uri(p: Player) = p.currentMediaItem?.localConfiguration?.uri.toString()

    /** Clicks the shown button or panel option whose label starts with [label]. */
    private fun click(a: Activity, label: String) {
        // A prefix match, so "720" finds a label that starts with it; among several matches the
        // tree order decides. When the parent has a click listener, the parent is clicked instead,
        // which lets a label inside a clickable row work.
        val text = views(a.window.decorView).filterIsInstance<TextView>().first { it.isShown && it.text.startsWith(label) }
        ((text.parent as View).takeIf { it.hasOnClickListeners() } ?: text).performClick()
        // Runs the work that the click posted before the test reads any state.
        ScreenHost.idle()
    }

    /** Any key brings back a hidden HUD with focus on play; with the HUD up, DOWN stays in the control row. */
    private fun wake(a: Activity) = press(a as FragmentActivity, KeyEvent.KEYCODE_DPAD_DOWN)

    /**
     * Needs a signed-in session (the !! fails otherwise) and reads that user's watch history
     * through a signed request that carries the session headers.
     */
    private fun history(): JSONArray {
        val s = AppState.session!!
        val raw = FkApiClient.signedRequest(TestBackend.base, "/onlinelist", "GET", headers = mapOf("x-fk-user-id" to s.userId.toString(), "x-fk-session" to s.sessionToken))
        return JSONObject(raw).getJSONArray("data")
    }
    /**
     * Calls history() once for the length and again for each index. It returns the position of the
     * first entry whose postID matches, or null if there is none; tests expect 1 after playback
     * passed 1000 ms, so positions are whole seconds.
     */
    private fun savedPosition(postId: Long) = (0 until history().length()).map { history().getJSONObject(it) }.firstOrNull { it.optLong("postID") == postId }?.optLong("position")

    @Test
    fun signedOutOrUnsubscribedUserGetsTheMessageAndNoPlayback() {
        // The loop never signs out between cases: case one runs signed out with the flag true,
        // then case two signs in with the flag false, and case three stays signed in with a null
        // flag. Each case expects its own message and no media item.
        ScreenHost.signOut()
        for ((signedIn, flag, message) in listOf(Triple(false, true, "لاگین نیستی"), Triple(true, false, "اشتراک نداری"), Triple(true, null, "برای تماشا اشتراک فعال لازم است."))) {
            if (signedIn) ScreenHost.signIn("ali", "ali-1234")
            val c = open("online", 103, "post", subscriber = flag)
            waitUntil(what = message) { message in shownTexts(c.get()) }
            assertNull(player(c.get()).currentMediaItem)
            // Tears down each activity before the next case opens its own.
            c.pause().stop().destroy()
        }
    }

    @Test
    fun subscribedMoviePlaysAtThePlaysetQualityWithPersianSubtitlesFromTheSavedPosition() {
        subscribedAli()
        // Playset quality "2" must yield the URI ending in q=480.
        ali.getJSONObject("playset").put("quality", "2")
        // A saved position of 2 must start playback at 2000 ms or later, so the stored value is
        // read as seconds.
        ali.getJSONArray("progress").put(JSONObject().put("post_id", 102).put("position", 2).put("duration", 3))
        val p = player(open("online", 102, "post").get())
        waitUntil(what = "480p playback") { p.playbackState == Player.STATE_READY && uri(p).endsWith("q=480") }
        assertTrue(p.currentPosition >= 2000)
        // The Persian subtitle comes first and the English one second.
        assertEquals(listOf("fa", "en"), p.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.map { it.language })
        waitUntil(what = "the Persian cue") { p.currentCues.cues.any { "زیرنویس نمونه" in it.text.toString() } }
    }

    @Test
    fun qualitySpeedAndSubtitleSettingsChangeThePlayingItemAndAreSavedToThePlayset() {
        subscribedAli()
        val a = open("online", 103, "post").get()
        val p = player(a)
        // With no playset quality saved, 720 is the starting pick.
        waitUntil(what = "720p playback") { p.playbackState == Player.STATE_READY && uri(p).endsWith("q=720") }
        wake(a)
        // Opens the quality panel through its current label, then chooses 480.
        click(a, "720")
        click(a, "480")
        assertTrue(uri(p).endsWith("q=480"))
        // Saving happens asynchronously, so the test polls the record; choosing 480 stores "2",
        // matching the mapping used above.
        waitUntil(what = "the saved quality") { ali.getJSONObject("playset").optString("quality") == "2" }
        click(a, "1x")
        click(a, "1.5x")
        assertEquals(1.5f, p.playbackParameters.speed)
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER) // speed -> quality -> subtitles
        click(a, "انگلیسی")
        assertEquals(listOf("en"), p.trackSelectionParameters.preferredTextLanguages)
        // Turning subtitles off disables the text track type instead of clearing the language
        // preference.
        click(a, "خاموش")
        assertTrue(C.TRACK_TYPE_TEXT in p.trackSelectionParameters.disabledTrackTypes)
        click(a, "کوچک")
        click(a, "زرد")
        // The chosen size and colour are stored as "30" and "#FFEB3B".
        waitUntil(what = "the saved subtitle style") { ali.getJSONObject("playset").let { it.optString("size_subtitle") == "30" && it.optString("color_subtitle") == "#FFEB3B" } }
        press(a, KeyEvent.KEYCODE_BACK) // closes the panel, not the player
        assertFalse("خاموش" in shownTexts(a))
        // Only the player fragment is left.
        assertEquals(1, a.supportFragmentManager.fragments.size)
    }

    @Test
    fun playPauseSeekAndProgressSavedOnPauseAndOnClose() {
        subscribedAli()
        val c = open("online", 104, "post")
        val a = c.get()
        val p = player(a)
        waitUntil(what = "a second of playback") { p.isPlaying && p.currentPosition >= 1000 }
        wake(a)
        // wake leaves focus on play, so CENTER pauses.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(p.playWhenReady)
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER) // +10 s: the 3 s clip's end
        // The 50 ms margin allows for the seek clamping at the clip's end instead of landing past
        // it.
        assertTrue(p.currentPosition >= p.duration - 50)
        press(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER) // -10 s
        // Seeking back past the start clamps to exactly zero.
        assertEquals(0L, p.currentPosition)
        // One RIGHT from the back-seek button returns to play, and CENTER resumes playback.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil(what = "playback to 1 s") { p.currentPosition >= 1000 }
        // The activity's lifecycle pause triggers the progress save, which is expected to record
        // 1.
        c.pause()
        waitUntil(what = "the save on pause") { savedPosition(104) == 1L }
        c.resume()
        // After the lifecycle resume, playback is restarted with the media play key.
        press(a, KeyEvent.KEYCODE_MEDIA_PLAY)
        waitUntil(what = "playback to 2 s") { p.currentPosition >= 2000 }
        wake(a)
        press(a, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER) // time bar, then the HUD's back button
        // The HUD's back button reaches Host.onClosePlayer, which removes every fragment.
        assertTrue(a.supportFragmentManager.fragments.isEmpty())
        waitUntil(what = "the save on close") { savedPosition(104) == 2L }
    }

    @Test
    fun seriesEpisodePlaysNextEpisodeFollowsAndTheEpisodeListOpensThroughTheHost() {
        subscribedAli()
        // Opens series 202 at season 1, part 1.
        val a = open("online", 202, "series", season = 1, part = 1).get()
        val p = player(a)
        waitUntil(what = "episode 1") { p.playbackState == Player.STATE_READY }
        val first = p.currentMediaItem
        wake(a)
        click(a, "قسمت بعدی")
        // Reference inequality detects that a new MediaItem replaced the first one.
        waitUntil(what = "episode 2") { p.currentMediaItem !== first && p.playbackState == Player.STATE_READY }
        wake(a)
        click(a, "قسمت‌ها")
        waitUntil(what = "the episode list") { a.episodeLists.isNotEmpty() }
        // The host receives the episode now playing (season 1, part 2), not the one opened, and
        // the subscriber status arrives as the string "true".
        assertEquals(listOf(202L, "true", 1, 2), a.episodeLists.single())
    }

    @Test
    fun trailerPlaysFromItsLink() {
        ScreenHost.signIn("ali", "ali-1234")
        // The link is the clip on the backend's host, built by cutting the base at "/wp-json".
        val link = TestBackend.base.substringBefore("/wp-json") + "/media/clip.mp4"
        // Trailer mode plays even with subscriber false.
        val a = open("trailer", 101, "post", trailer = link, subscriber = false).get()
        val p = player(a)
        waitUntil(what = "the trailer") { p.isPlaying && uri(p) == link }
        // In the player without a panel open, BACK closes the player itself.
        press(a, KeyEvent.KEYCODE_BACK)
        assertTrue(a.supportFragmentManager.fragments.isEmpty())
    }

    // Rules.

    private val view by lazy { PlayerScreenView(RuntimeEnvironment.getApplication(), "trailer", 0L, null, null, 0, 0, null, null) }
    /**
     * Takes the first declared method with that name and makes it accessible; with overloads,
     * whichever one reflection lists first is used.
     */
    private fun call(name: String, vararg args: Any?) = view.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(view, *args)
    /**
     * Reads a property through its Java getter, for example "uri" becomes getUri.
     */
    private fun Any.get(name: String) = javaClass.getMethod("get" + name.replaceFirstChar { it.uppercase() }).invoke(this)

    @Test
    fun sourcesAreSortedUndubbedFirstAndPickedByThePlaysetQuality() {
        // Four sources: a dubbed 1080p absolute link, an undubbed 480 link, a protocol-relative
        // 720 link, and a 360 entry with no link.
        val raw = JSONArray("""[{"link":"https://m.example/d.mp4","quality":"1080p","type":"dubbed"},{"link":"https://m.example/480.mp4","quality":"480"},{"link":"//m.example/720.mp4","quality":"720"},{"quality":"360"}]""")
        val sorted = call("sortSourcesForMenu", call("normalizeMovieSources", raw, "https://api.example")) as List<*>
        // The linkless entry is dropped, "//" gains "https:", and the undubbed sources come first
        // with the higher quality ahead: 720, then 480, then the dubbed one.
        assertEquals(listOf("https://m.example/720.mp4", "https://m.example/480.mp4", "https://m.example/d.mp4"), sorted.map { it!!.get("uri") })
        // Playset 0 and 1 both pick index 0 (720), and playset 2 picks index 1 (480).
        assertEquals(listOf(0, 0, 1), listOf(0, 1, 2).map { call("pickBestSourceIndexByPlayset", sorted, it) })
    }

    @Test
    fun episodePickFallsBackWithinTheSeasonAndNextEpisodeCrossesSeasons() {
        // The array is indexed by season number, with an empty object at index 0. Season 1 has
        // parts "1" and "2", where part 2 carries currentTime 40, and season 2 has only part "1".
        val seasons = JSONArray("""[{}, {"1":[{"link":"https://m.example/a"}],"2":[{"link":"https://m.example/b","currentTime":40}]}, {"1":[{"link":"https://m.example/c"}]}]""")
        fun pick(season: Int, part: Int) = call("pickSeriesEpisode", seasons, season, part)!!.let { listOf(it.get("season"), it.get("part"), it.get("resumeAt")) }
        // Resume time comes back as the Long 40 from currentTime.
        assertEquals(listOf<Any>(1, 2, 40L), pick(1, 2))
        // Part 9 does not exist in season 1, and the pick falls back to season 1, part 2.
        assertEquals(listOf<Any>(1, 2, 40L), pick(1, 9))
        // Negative season and part give season 2, part 1, starting at 0.
        assertEquals(listOf<Any>(2, 1, 0L), pick(-1, -1))
        val bounds = call("pickSeriesEpisode", seasons, 1, 1)!!.get("bounds")
        // From season 1, part 2, the next episode crosses into season 2, part 1; after that last
        // episode there is none.
        assertEquals(2 to 1, call("nextEpisode", bounds, 1, 2))
        assertNull(call("nextEpisode", bounds, 2, 1))
    }

    @Test
    fun recoveryPolicyRetriesConnectionErrorsWithGrowingDelaysAndNamesSubtitleFormats() {
        // Only connection failures are retried, and decoding failures are not.
        assertTrue(PlayerRecoveryPolicy.isRetryablePlaybackError(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        assertFalse(PlayerRecoveryPolicy.isRetryablePlaybackError(PlaybackException.ERROR_CODE_DECODING_FAILED))
        // The delay doubles from 1000 ms: attempt n waits 1000 times 2 to the power n−1, so
        // attempt 4 waits 8000.
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L), (1..4).map { PlayerRecoveryPolicy.retryDelayMs(it) })
        // The extension is found despite the query string.
        assertEquals(MimeTypes.TEXT_VTT, PlayerRecoveryPolicy.subtitleMimeType("https://m.example/fa.vtt?token=1"))
        // The upper-case ".SRT" is still recognised.
        assertEquals(MimeTypes.APPLICATION_SUBRIP, PlayerRecoveryPolicy.subtitleMimeType("https://m.example/EN.SRT"))
        // With no extension, no MIME type is returned.
        assertNull(PlayerRecoveryPolicy.subtitleMimeType("https://m.example/subtitle"))
    }
}
