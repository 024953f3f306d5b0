/*
 * Builds a QueryGridFragment from a title and a params JSON seed, hosts it, and reads the titles
 * of the laid-out cards from its RecyclerView in adapter order. The tests cover a genre filter,
 * date order with paging as focus moves down, a card's click reaching openSingle, the empty
 * message, and the error state. For the error state the backend's shared data has its posts
 * removed, and they are restored before the retry.
 */
package com.daldeno.nativescreen.querygrid

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.R
import com.daldeno.ScreenHost
import com.daldeno.ScreenHost.focused
import com.daldeno.ScreenHost.press
import com.daldeno.ScreenHost.waitUntil
import com.daldeno.nativescreen.home.HomeScreenTest.Companion.standInData
import com.norsatix.tv.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The query grid on the stand-in's /query: what a seed selects, paging, what a card opens, empty and error. */
@RunWith(RobolectricTestRunner::class)
class QueryGridTest {
    class Host : FragmentActivity(), QueryGridFragment.Callback {
        /**
         * Post ids in the order their cards were opened.
         */
        val opened = ArrayList<Long>()
        override fun openSingle(postId: Long) { opened += postId }
    }

    @Before
    fun standIn() { TestBackend.base }

    private fun open(title: String, params: String): Host =
        ScreenHost.host(QueryGridFragment.newInstance(querySeedFromParamsJson(title, params)!!, false, false), Host::class.java).get()

    private fun grid(host: Host): RecyclerView = (host.findViewById<ViewGroup>(android.R.id.content)).let { find(it) }!!

    /**
     * The first RecyclerView found depth-first under the content view.
     */
    private fun find(v: View): RecyclerView? =
        v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun titles(host: Host): List<String> {
        val rv = grid(host)
        // Only attached children are read, sorted by adapter position because child order need not
        // follow it; the result covers the laid-out cards, not the whole adapter.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { rv.getChildAdapterPosition(it) }
            .map { plain(it.findViewById<TextView>(R.id.card_title).text) }
    }

    private fun focusedTitle(host: Host) = focused(host)?.findViewById<TextView>(R.id.card_title)?.text?.let(::plain)

    /** The text without the isolate marks LatinMetadata puts around Latin runs. */
    private fun plain(text: CharSequence) = text.filter { it !in "\u2066\u2067\u2068\u2069" }.toString()

    @Test
    fun genreSeedShowsItsTitlesAndACardOpensItsTitle() {
        val host = open("فیلم‌های اکشن", """{"post_type":"post","meta_key":["genre"],"meta_value":["اکشن"],"order":"imdb_rate"}""")
        // The first card gets focus once the page has loaded.
        waitUntil(what = "the first card") { focusedTitle(host) == "Last Orbit 2023" }
        assertEquals(listOf("Last Orbit 2023", "London Pursuit 2022"), titles(host))
        // In right-to-left layout LEFT moves to the second card, and CENTER opens post 104.
        press(host, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        assertEquals(listOf(104L), host.opened)
    }

    @Test
    fun latestSeedShowsTheNewestFirstAndPagesInAsTheGridScrolls() {
        val host = open("جدیدترین‌ها", """{"post_type":"post","order":"date"}""")
        waitUntil(what = "the first page") { focusedTitle(host) != null }
        assertEquals(listOf("Last Orbit 2023", "Silent Shore 2021", "London Pursuit 2022", "Paris Nights 2019"), titles(host).take(4))
        // The first page holds 36 items.
        assertEquals(36, grid(host).adapter!!.itemCount)
        // Moving six rows down nears the end of the loaded items, which loads the second page and
        // brings the total to 40.
        repeat(6) { press(host, KEYCODE_DPAD_DOWN) }
        waitUntil(what = "the second page") { grid(host).adapter!!.itemCount == 40 }
        repeat(2) { press(host, KEYCODE_DPAD_DOWN) }
        // The cards from the second page become reachable by focus.
        waitUntil { focusedTitle(host)?.startsWith("Archive Reel") == true }
        assertEquals(40, grid(host).adapter!!.itemCount)
    }

    @Test
    fun anEmptyAnswerAndAnErrorShowTheirMessages() {
        val empty = open("هیچ", """{"post_type":"post","meta_key":["genre"],"meta_value":["هیچ"]}""")
        // A genre with no titles shows the empty message instead of cards.
        waitUntil(what = "the empty message") { empty.window.decorView.findViewsWithText("موردی یافت نشد.") }

        val data = standInData()
        // standInData() is the live data the backend serves, so removing "posts" makes the next
        // query fail.
        val posts = data.remove("posts")
        try {
            val host = open("اکشن", """{"post_type":"post","meta_key":["genre"],"meta_value":["اکشن"]}""")
            waitUntil(what = "the retry button") { (focused(host) as? TextView)?.text == "تلاش دوباره" }
            // Posts are put back before the retry press so that the retry succeeds.
            data.put("posts", posts)
            press(host, KEYCODE_DPAD_CENTER)
            waitUntil(what = "the cards after the retry") { focusedTitle(host) == "Last Orbit 2023" }
        } finally {
            // Restores the posts again in case an assertion fails before the retry.
            data.put("posts", posts)
        }
    }

    /**
     * A two-argument overload: it is true when any view whose text matches is currently shown.
     */
    private fun View.findViewsWithText(text: String): Boolean =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.any { it.isShown }
}
