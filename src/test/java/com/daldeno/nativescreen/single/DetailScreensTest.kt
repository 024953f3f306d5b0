/*
 * Hosts the title detail screen (SingleFragment) on a television landscape configuration and works
 * it with keys and clicks against the test backend. The Host records each navigation callback as
 * one space-joined string, so a test can compare whole calls. openEpisodes is the only callback
 * that actually replaces the content, putting up SeriesEpisodesFragment. The tests cover detail
 * text, play and trailer, the cast, genre and country chips, related titles, votes and the
 * bookmark saved on the server, season and episode navigation, and the error state.
 */
package com.daldeno.nativescreen.single

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.ScreenHost
import com.daldeno.nativescreen.episodes.SeriesEpisodesFragment
import com.daldeno.nativescreen.net.FkApiClient
import com.daldeno.nativescreen.querygrid.QueryResponseParser
import com.norsatix.tv.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The title detail and series episodes screens, worked with keys and clicks against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class DetailScreensTest {
    /** Stands in for MainActivity: records each call; openEpisodes puts up the episodes screen. */
    class Host : FragmentActivity(), SingleFragment.Callback, SeriesEpisodesFragment.Callback {
        /**
         * Each entry joins the callback's name and arguments with spaces; a null argument appears
         * as "null".
         */
        val calls = ArrayList<String>()
        override fun openSingle(postId: Long) { calls += "single $postId" }
        override fun openPlayer(mode: String, postId: Long, type: String?, title: String?, season: Int, part: Int, trailerUrl: String?, subscriberStatus: Any?) {
            calls += "player $mode $postId $type $title $season $part $trailerUrl $subscriberStatus"
        }
        /**
         * commit is asynchronous, so tests wait for an episode's focus before pressing keys.
         */
        override fun openEpisodes(postId: Long, title: String?, playonlineJson: String?, subscriberStatus: Any?) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SeriesEpisodesFragment.newInstance(postId, title, playonlineJson, subscriberStatus, -1, -1)).commit()
        }
        override fun openActorQuery(actorName: String) { calls += "actor $actorName" }
        override fun openDirectorQuery(directorName: String) { calls += "director $directorName" }
        override fun openMetaQuery(metaKey: String, metaValue: String, title: String?) { calls += "meta $metaKey $metaValue" }
        override fun openPlayerForEpisode(postId: Long, title: String?, subscriberStatus: Any?, season: Int, part: Int) {
            calls += "episode $postId $title $subscriberStatus $season $part"
        }
    }

    @Before
    fun standIn() { TestBackend.base }

    @After
    fun signOut() = ScreenHost.signOut()

    /**
     * Waits until something holds focus, which means the detail has loaded.
     */
    private fun open(postId: Long): Host = ScreenHost.host(SingleFragment.newInstance(postId), Host::class.java).get().also { host ->
        ScreenHost.waitUntil(what = "the detail of $postId") { ScreenHost.focused(host) != null }
    }

    /**
     * Android's findViewsWithText matches by containment, ignoring case; this narrows the result
     * to shown TextViews whose plain text starts with the given text.
     */
    private fun shown(host: Host, text: String): TextView? = ArrayList<View>()
        .also { host.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        .filterIsInstance<TextView>().firstOrNull { it.isShown && plain(it).startsWith(text) }

    /** The text without the isolates LatinMetadata puts around Latin runs. */
    private fun plain(view: TextView) = view.text.toString().replace(Regex("[\u2066-\u2069]"), "")

    /** Clicks the clickable view that shows [text] (a chip, or the card holding it). */
    private fun click(host: Host, text: String) {
        // The !! fails the test if no shown view has the text.
        var view: View = shown(host, text)!!
        // Climbs up from the text to the first clickable ancestor; a root that is not clickable
        // ends in a failed cast.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        ScreenHost.idle()
    }

    /**
     * An episode counts as focused when the focused view is a direct child of a RecyclerView.
     */
    private fun episodesFocused(host: Host) = ScreenHost.waitUntil(what = "an episode's focus") { ScreenHost.focused(host)?.parent is RecyclerView }

    @Test
    fun movieDetailShowsItsData() {
        val host = open(101)
        for (text in listOf("ساحل خاموش", "Silent Shore", "کارآگاهی بازنشسته", "درام", "انگلستان", "Leo Hart", "Ava Stone", "Mara Quinn", "Paris Nights", "فیلم آرام و خوش‌ساختی بود.")) {
            // The text itself is the failure message, so a miss names the missing value.
            assertTrue(text, shown(host, text) != null)
        }
        // The year line also carries the IMDb rating and its vote count.
        assertTrue(plain(shown(host, "2021")!!).contains("IMDb 7.4/10 (12500"))
    }

    @Test
    fun playOpensThePlayerForTheMovie() {
        val host = open(101)
        // Play holds the first focus, so CENTER opens the player.
        ScreenHost.press(host, KeyEvent.KEYCODE_DPAD_CENTER)
        // Signed out, the player gets mode online, type post, season 0 and part 0, the trailer
        // link on the backend's host, and subscriber false.
        assertEquals("player online 101 post ساحل خاموش 0 0 ${TestBackend.server.url.removeSuffix("/wp-json")}/media/clip.mp4?trailer false", host.calls.single())
    }

    @Test
    fun trailerOpensTheTrailer() {
        val host = open(101)
        // Right to left: the trailer sits left of play.
        ScreenHost.press(host, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER)
        // The regex accepts any scheme and host before the clip path.
        assertTrue(host.calls.single(), host.calls.single().matches(Regex("player trailer 101 post ساحل خاموش 0 0 http.*/media/clip.mp4\\?trailer false")))
    }

    @Test
    fun castDirectorGenreAndCountryOpenTheirGrids() {
        val host = open(101)
        // The clicks happen in this order because the calls are compared as an ordered list.
        for (text in listOf("Ava Stone", "Leo Hart", "جنایی", "انگلستان")) click(host, text)
        assertEquals(listOf("actor Ava Stone", "director Leo Hart", "meta genre جنایی", "meta country انگلستان"), host.calls)
    }

    @Test
    fun relatedTitleOpensItsDetail() {
        val host = open(101)
        click(host, "Paris Nights")
        assertEquals(listOf("single 103"), host.calls)
    }

    @Test
    fun likeDislikeAndBookmarkChangeOnTheServerAndOnTheButtons() {
        // The session is kept for the signed watchlist request below.
        val session = ScreenHost.signIn("sara", "sara-5678")
        val host = open(102)
        // The live votes object of sara on the server, keyed by post id.
        val votes = TestBackend.server.user("sara").getJSONObject("votes")
        // Clicks the label and then polls until the button reaches its expected state.
        fun step(label: String, done: () -> Boolean) { click(host, label); ScreenHost.waitUntil(what = label) { done() } }
        val like = shown(host, "پسندیدم")!!
        val dislike = shown(host, "نپسندیدم")!!
        val bookmark = shown(host, "نشان کردن")!!

        step("پسندیدم") { like.isSelected }
        assertEquals("like", votes.optString("102"))
        // After the like, the button shows the count 32, separated from the label by two spaces.
        assertEquals("پسندیدم  32", like.text.toString())
        // Disliking replaces the like, and both the server and the buttons switch.
        step("نپسندیدم") { dislike.isSelected && !like.isSelected }
        assertEquals("dislike", votes.optString("102"))
        // A second dislike clears the vote, and the post's key disappears from the votes.
        step("نپسندیدم") { !dislike.isSelected }
        assertFalse(votes.has("102"))

        // Reads the watchlist with sara's session headers and keeps only the post ids.
        val watchlist = { QueryResponseParser.parseItems(FkApiClient.signedRequest(TestBackend.base, "/watchlist", "GET",
            headers = mapOf("x-fk-user-id" to session.userId.toString(), "x-fk-session" to session.sessionToken))).map { it.id } }
        step("نشان کردن") { bookmark.isSelected }
        assertEquals(listOf(102L), watchlist())
        // Once marked, the button shows a new label, so the next click finds it by that text.
        step("نشان شده") { !bookmark.isSelected }
        assertEquals(emptyList<Long>(), watchlist())
    }

    @Test
    fun seriesOpensItsEpisodesAndSeason2Episode1OpensThePlayer() {
        val host = open(201)
        // Play on a series opens its episodes screen instead of the player.
        ScreenHost.press(host, KeyEvent.KEYCODE_DPAD_CENTER)
        episodesFocused(host)
        // Up to the season tabs, left to season 2, down to its first episode.
        ScreenHost.press(host, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        // Season 2, episode 1 is played with subscriber "false" because no one is signed in.
        assertEquals(listOf("episode 201 خانه‌ی کنار دریا false 2 1"), host.calls)
    }

    @Test
    fun episodesOpenedFromThePlayerLoadTheSeasonsAndStartOnTheGivenEpisode() {
        // Opened directly, as from the player, at season 2, part 2; focus starts on that episode,
        // so CENTER opens it.
        val host = ScreenHost.host(SeriesEpisodesFragment.newInstance(202, null, null, "false", 2, 2), Host::class.java).get()
        episodesFocused(host)
        ScreenHost.press(host, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("episode 202 پرونده‌های سرد false 2 2"), host.calls)
    }

    @Test
    fun unknownTitleShowsTheErrorState() {
        // An id the backend lacks shows the not-found message.
        val host = open(999)
        assertTrue(shown(host, "این عنوان پیدا نشد.") != null)
        // Focus goes to the retry button.
        assertEquals("تلاش دوباره", (ScreenHost.focused(host) as TextView).text)
    }
}
