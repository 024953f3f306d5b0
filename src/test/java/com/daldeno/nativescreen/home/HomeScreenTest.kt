/*
 * Hosts HomeFragment in Host, which records each open request, and drives it with D-pad presses
 * against the TestBackend /homePage data. The tests check the hero slides, rows, card badges,
 * navigation, the see-all tile, the error view and retry, and a card rebound while its image
 * loads. They also check the preview programs written to the TvProvider and HomeParser's widget
 * and section mapping. open() waits until focus is inside the hero list, so every later press acts
 * on a ready screen. standInData uses reflection to reach the server's live data, so a test can
 * remove an answer and put it back.
 */
package com.daldeno.nativescreen.home

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.media.tv.TvContract
import android.net.Uri
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.R
import com.daldeno.ScreenHost
import com.daldeno.ScreenHost.focused
import com.daldeno.ScreenHost.press
import com.daldeno.ScreenHost.waitUntil
import com.norsatix.tv.TestBackend
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Home on the stand-in's /homePage: hero, rows, D-pad, what cards open, errors, the launcher channel. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * Implements the fragment's callback and records each request as "single <id>" or "query
     * <title> <params>", so tests can compare plain strings.
     */
    class Host : FragmentActivity(), HomeFragment.Callback {
        val opened = ArrayList<String>()
        override fun openSingle(postId: Long) { opened += "single $postId" }
        override fun openQuery(title: String, paramsJson: String) { opened += "query $title $paramsJson" }
    }

    @Before
    fun standIn() { TestBackend.base }

    private fun open(): Host {
        // Host::class.java is passed so the fragment is hosted by this activity and its open
        // requests land in opened.
        val host = ScreenHost.host(HomeFragment.newInstance(), Host::class.java).get()
        // Focus entering the hero list is used as the sign that home has loaded.
        waitUntil(what = "the hero's first slide") { inside(host, R.id.hero_list) }
        return host
    }

    /** Whether focus is in the view of [id] (the hero list, or some row's list). */
    private fun inside(host: Host, id: Int): Boolean {
        // Starts at the parent, so the focused view's own id is not compared; with no focus the
        // result is false.
        var v = focused(host)?.parent as? View
        // Walks up until it finds the id or runs out of View parents.
        while (v != null && v.id != id) v = v.parent as? View
        return v != null
    }

    private fun rowTitle(host: Host): String? =
        ((focused(host)?.parent?.parent as? View)?.findViewById<TextView>(R.id.section_title))?.text?.toString()

    private fun heroText(host: Host, id: Int) = host.findViewById<TextView>(id).text.toString()

    @Test
    fun heroShowsTheFocusedSlideAndRowsHoldTheCards() {
        val host = open()
        val backdrop = host.findViewById<ImageView>(R.id.hero_bg)
        // Waits for both the first slide's title and its loaded backdrop.
        waitUntil { heroText(host, R.id.hero_title) == "House by the Sea" && backdrop.drawable != null }
        // Kept so the next slide's backdrop can be told apart by identity.
        val firstBackdrop = backdrop.drawable
        press(host, KEYCODE_DPAD_LEFT) // RTL: the next slide
        // !== asks for a different drawable object, not just any drawable.
        waitUntil(what = "the second slide's details") { heroText(host, R.id.hero_title) == "Last Orbit" && backdrop.drawable !== firstBackdrop }
        assertEquals("خدمه‌ی یک ایستگاه فضایی راه بازگشت می‌جویند.", heroText(host, R.id.hero_plot))
        // Rate and total sit in two views; joining them and dropping code points 0x2066 to 0x2069
        // removes the bidi isolate marks.
        assertEquals("8.1/10", (heroText(host, R.id.hero_imdb_rate) + heroText(host, R.id.hero_imdb_total)).filter { it.code !in 0x2066..0x2069 })
        assertEquals(2, host.findViewById<LinearLayout>(R.id.hero_genres_row).childCount)
        // Its post has a title logo, which takes the text title's place once loaded.
        waitUntil(what = "the title logo") { host.window.decorView.findViewWithTag<View>("norsatix-title-logo")?.isShown == true }
        assertEquals(View.GONE, host.findViewById<View>(R.id.hero_title).visibility)

        // Four DOWNs from the hero reach the series carousel row.
        press(host, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        waitUntil(what = "the series carousel") { rowTitle(host) == "آخرین آپدیت سریال‌ها" }
        val card = focused(host)!!
        assertEquals("فصل 2", card.findViewById<TextView>(R.id.badge_season).text.toString())
        assertEquals("قسمت 2", card.findViewById<TextView>(R.id.badge_episode).text.toString())
        // The clip is wider than it is tall, which marks the wide card layout of a series row.
        assertTrue(card.findViewById<View>(R.id.card_clip).layoutParams.width > card.findViewById<View>(R.id.card_clip).layoutParams.height)
    }

    @Test
    fun dpadMovesBetweenHeroAndRowsAndCardsOpenWhatTheyShow() {
        val host = open()
        press(host, KEYCODE_DPAD_DOWN)
        waitUntil(what = "the first row") { rowTitle(host) == "جدیدترین‌ها" }
        press(host, KEYCODE_DPAD_DOWN)
        waitUntil(what = "the second row") { rowTitle(host) == "فیلم‌های اکشن" }
        press(host, KEYCODE_DPAD_UP)
        waitUntil(what = "back on the first row") { rowTitle(host) == "جدیدترین‌ها" }
        // In RTL, LEFT moves to the row's second card, which opens post 101.
        press(host, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        // Comparing the whole list also proves that nothing else was opened.
        assertEquals(listOf("single 101"), host.opened)
        press(host, KEYCODE_DPAD_UP)
        waitUntil(what = "back in the hero") { inside(host, R.id.hero_list) }
        // CENTER on the hero opens the focused slide's post.
        press(host, KEYCODE_DPAD_CENTER)
        assertEquals("single 201", host.opened.last())
    }

    @Test
    fun seeAllTileOpensTheRowsQuery() {
        val host = open()
        press(host, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        waitUntil(what = "the action row") { rowTitle(host) == "فیلم‌های اکشن" }
        // Two LEFTs in the action row reach its see-all tile.
        press(host, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        // single() fails unless exactly one open was recorded; removing the prefix leaves the
        // params JSON.
        val params = host.opened.single().removePrefix("query فیلم‌های اکشن ")
        assertEquals("اکشن", JSONObject(params).getJSONArray("meta_value").getString(0))
    }

    @Test
    fun serverErrorShowsTheErrorViewAndRetryReloads() {
        val data = standInData()
        // With "home" removed, the server has no home answer, so the screen shows its error.
        val home = data.remove("home")
        try {
            // Hosted directly rather than through open(), which would wait for a hero that never
            // comes.
            val host = ScreenHost.host(HomeFragment.newInstance(), Host::class.java).get()
            waitUntil(what = "the error view") { focused(host)?.id == R.id.home_retry_btn }
            assertEquals(View.VISIBLE, host.findViewById<View>(R.id.home_error).visibility)
            // The data is restored before the retry, so the reload succeeds.
            data.put("home", home)
            press(host, KEYCODE_DPAD_CENTER)
            waitUntil(what = "home after the retry") { inside(host, R.id.hero_list) }
            assertEquals(View.GONE, host.findViewById<View>(R.id.home_error).visibility)
        } finally {
            // Runs again after a pass too; putting the same key back is harmless.
            data.put("home", home)
        }
    }

    @Test
    fun aCardReboundToATitleWithoutArtShowsNoneOfTheArtStillLoadingForItsLastTitle() {
        // An empty Fragment is enough, since only the activity's context and content frame are
        // used.
        val host = ScreenHost.host(Fragment(), Host::class.java).get()
        // A poster answered only once the card has moved on.
        val poster = URL(TestBackend.base.replace("/wp-json", "/media/poster-1.png")).readBytes()
        // Port 0 asks for a free port, with a backlog of 1, on loopback only.
        val slow = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val asked = CountDownLatch(1)
        val letGo = CountDownLatch(1)
        // Takes one connection, reports it, holds it until letGo, then writes a minimal HTTP
        // response; runCatching ignores a write to a client that has gone.
        val answered = thread {
            slow.accept().use { socket ->
                asked.countDown()
                letGo.await()
                runCatching { socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: ${poster.size}\r\n\r\n".toByteArray() + poster) }
            }
        }
        // A HomeItem with id, title "T<id>" and the given art, and null everywhere else.
        fun title(id: Long, art: String?) = RowItem.Item(HomeItem(id, "T$id", null, null, null, null, null, art, null, null, null, null, null, null, null, null))
        val adapter = HomeRowItemAdapter(HomeDimens.from(host), false, false, false, null, {}, null, null, null)
        // Item 0's art comes from the slow socket, and item 1 has no art.
        adapter.submitList(listOf(title(1, "http://127.0.0.1:${slow.localPort}/poster.png"), title(2, null)))
        val card = adapter.createViewHolder(host.findViewById(android.R.id.content), 0)
        // Attached to the window so the holder's views behave as on screen.
        host.findViewById<FrameLayout>(android.R.id.content).addView(card.itemView)
        adapter.bindViewHolder(card, 0)
        // The rebind happens only once the poster request is known to be waiting.
        waitUntil(what = "the poster's request") { asked.count == 0L }
        // The same holder is rebound to the artless title while the first poster is still pending.
        adapter.bindViewHolder(card, 1)
        ScreenHost.idle()
        letGo.countDown()
        // Joining ensures the whole response has been written before the settle.
        answered.join()
        // Gives the late poster time to arrive and be delivered.
        ScreenHost.settle(2000)
        // No drawable means the stale poster was not applied to the rebound card.
        assertNull(card.itemView.findViewById<ImageView>(R.id.card_image).drawable)
        slow.close()
    }

    /** Stands in for the TV provider and keeps the preview programs written to it. */
    class TvProvider : ContentProvider() {
        val programs = ArrayList<ContentValues>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Only preview-program inserts are kept, and a null values object throws.
            if (uri == TvContract.PreviewPrograms.CONTENT_URI) programs += values!!
            // The returned id is one more than the current count of kept programs.
            return Uri.withAppendedPath(uri, "${programs.size + 1}")
        }
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun launcherChannelGetsTheLatestSeriesOfTheLoadedHome() {
        // Registered before open(), so the fragment's channel sync writes here.
        val provider = Robolectric.setupContentProvider(TvProvider::class.java, TvContract.AUTHORITY)
        open()
        // Waits for exactly two programs.
        waitUntil(what = "the channel sync") { provider.programs.size == 2 }
        assertEquals(listOf("House by the Sea", "Cold Files"), provider.programs.map { it.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE) })
        // The second program carries season 2, episode 2.
        assertEquals("2 2", provider.programs[1].run { "${getAsString(TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER)} ${getAsString(TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER)}" })
    }

    @Test
    fun parserReadsWidgetsAndTheirItems() {
        val json = """{"data":{"home_widgets":[
            {"type":"slider","data":[{"postID":"7","title":" A ","fa_name":"","imdb_rate":8.1,"type":"movie","season":null}]},
            {"type":"carousel","title":"R","s_params":{"post_type":"series"},"data":[{"post_id":9,"part":3}]},
            "x", {"type":"text","title":"H"}]}}"""
        // "x" yields no widget, which is why the text widget is the third.
        val (slider, row, text) = HomeParser.parseWidgets(json)
        val item = slider.data!!.single()
        // The string "7" becomes 7L, " A " is trimmed, an empty fa_name gives null, the number 8.1
        // becomes "8.1" and a JSON null season gives null.
        assertEquals(listOf(7L, "A", null, "8.1", "movie", null), listOf(item.postId, item.title, item.faName, item.imdbRate, item.contentType, item.season))
        // post_id is read like postID, the number part becomes "3" and s_params is kept as a JSON
        // string.
        assertEquals(listOf(9L, "3", """{"post_type":"series"}"""), listOf(row.data!![0].postId, row.data!![0].part, row.params))
        assertNull(text.data)
        // A body without home_widgets gives no widgets.
        assertEquals(0, HomeParser.parseWidgets("""{"flag":true}""").size)
    }

    @Test
    fun widgetsMapToSections() {
        val item = HomeParser.parseItem(JSONObject("""{"postID":1}"""))
        // Builds a widget that holds one item unless told otherwise.
        fun w(type: String, title: String?, params: String? = null, items: List<HomeItem>? = listOf(item)) = HomeParser.Widget(type, title, params, items)
        val sections = HomeParser.toSections(listOf(
            w("slider", null), w("carousel", "Movies", """{"post_type":"post"}"""), w("carousel", "Empty", items = emptyList()),
            w("text", "Heading", items = null), w("carousel", "Series", """{"post_type":"series"}"""), w("seriescarousel", "Latest"), w("slider", "Later"),
        ))
        // The empty carousel is dropped; a second slider becomes a plain row; a series post_type
        // sets the series context; seriescarousel is both wide and series; a Spacer closes the
        // list.
        assertEquals(
            listOf("Hero", "Row Movies false false", "Text Heading", "Row Series false true", "Row Latest true true", "Row Later false false", "Spacer"),
            sections.map {
                when (it) {
                    is HomeSection.Hero -> "Hero"
                    is HomeSection.Row -> "Row ${it.title} ${it.isWide} ${it.isSeriesContext}"
                    is HomeSection.Text -> "Text ${it.title}"
                    is HomeSection.Spacer -> "Spacer"
                }
            },
        )
        // Every stableId is distinct.
        assertEquals(sections.size, sections.map { it.stableId }.toSet().size)
        // A slider with no items gives an empty list, with no Spacer either.
        assertEquals(listOf<HomeSection>(), HomeParser.toSections(listOf(w("slider", null, items = emptyList()))))
    }

    companion object {
        /** The stand-in's live data, for a test that changes what it answers (and puts it back). */
        fun standInData(): JSONObject =
            TestBackend.server.javaClass.getDeclaredField("data").apply { isAccessible = true }.get(TestBackend.server) as JSONObject
    }
}
