/*
 * Drives the categories screen under Robolectric with the local backend behind it. Host plays the
 * activity through TaxTvFragment.Callback. It records each QuerySeed and, while openGrid is true,
 * hides the categories and pushes a QueryGridFragment on the back stack, then refocuses the
 * categories once that stack empties. Tests move focus with D-pad keys and wait on helpers that
 * read the focused card, its row heading and art, or the grid's titles, before they assert.
 */
package com.daldeno.nativescreen.taxtv

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.daldeno.R
import com.daldeno.ScreenHost
import com.daldeno.ScreenHost.focused
import com.daldeno.ScreenHost.press
import com.daldeno.ScreenHost.waitUntil
import com.daldeno.nativescreen.querygrid.QueryGridFragment
import com.daldeno.nativescreen.querygrid.QuerySeed
import com.norsatix.tv.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The categories screen on the stand-in's /taxTv: its rows, what a card opens, and the way back to that card. */
@RunWith(RobolectricTestRunner::class)
class TaxTvScreenTest {
    /** Does what MainActivity does with a seed: hides the categories, shows the grid; after back, restores focus. */
    class Host : FragmentActivity(), TaxTvFragment.Callback {
        val seeds = ArrayList<QuerySeed>()
        /**
         * False keeps the categories on screen, so a test can press through every row and only
         * collect the seeds.
         */
        var openGrid = true
        override fun openQuery(seed: QuerySeed) {
            seeds += seed
            if (!openGrid) return
            val fm = supportFragmentManager
            val tax = fm.fragments.first { it is TaxTvFragment } as TaxTvFragment
            // Hiding rather than replacing keeps the categories' views alive, so the card that was
            // pressed still exists when the grid is popped.
            fm.beginTransaction().hide(tax).add(android.R.id.content, QueryGridFragment.newInstance(seed, false, true))
                .addToBackStack("query").commit()
            fm.addOnBackStackChangedListener(object : androidx.fragment.app.FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    // The listener is added after commit, which is applied later, so it also sees
                    // the push with one entry; it acts only on the pop to zero and then removes
                    // itself, so repeated opens don't pile up listeners.
                    if (fm.backStackEntryCount > 0) return
                    fm.removeOnBackStackChangedListener(this)
                    tax.restoreFocusFromChild()
                }
            })
        }
    }

    @Before
    fun standIn() { TestBackend.base }

    private fun open(): Host = ScreenHost.host(TaxTvFragment.newInstance(), Host::class.java).get()

    private fun card(host: Host): String? = focused(host)?.findViewById<TextView>(R.id.card_more)?.text?.toString()

    /** The heading of the row holding the focused card. */
    private fun row(host: Host): String = ((focused(host)!!.parent as View).parent as View).findViewById<TextView>(R.id.section_title).text.toString()

    private fun art(host: Host) = focused(host)?.findViewById<ImageView>(R.id.card_image)?.drawable

    /** The card titles of the query grid, without the isolate marks LatinMetadata puts around Latin runs. */
    private fun gridTitles(host: Host): List<String> {
        val grid = host.supportFragmentManager.fragments.firstOrNull { it is QueryGridFragment }?.view ?: return emptyList()
        fun walk(v: View): List<String> = if (v.id == R.id.card_title) listOf((v as TextView).text.filter { it !in "\u2066\u2067\u2068\u2069" }.toString())
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } }.orEmpty()
        return walk(grid)
    }

    @Test
    fun theFiveRowsShowTheirCardsWithArtwork() {
        val host = open()
        // Row i is reached by i DOWN presses, waiting after each for a focused card with loaded
        // art; for i = 3 that is the countries row's first card, "کشورها: آمریکا".
        val seen = (0 until 5).map { i ->
            if (i > 0) press(host, KEYCODE_DPAD_DOWN)
            waitUntil(what = "row $i's first card and its art") { card(host) != null && art(host) != null }
            "${row(host)}: ${card(host)}"
        }
        assertEquals(listOf("دسته بندی ها: فیلم ها", "ژانر فیلم ها: درام", "ژانر سریال ها: درام", "کشورها: آمریکا", "زبان ها: English"), seen)
    }

    @Test
    fun aCardOpensTheQueryGridOfItsCountryAndBackReturnsToThatCard() {
        val host = open()
        waitUntil(what = "the first card") { card(host) == "فیلم ها" }
        // Three DOWNs pass the categories and both genre rows to reach the countries row; LEFT
        // then moves to the next country, from آمریکا to انگلستان, as in the store's usa, uk
        // order.
        press(host, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT)
        waitUntil(what = "the second country") { card(host) == "انگلستان" }
        press(host, KEYCODE_DPAD_CENTER)
        waitUntil(what = "the country's titles in the grid") { gridTitles(host).size == 3 }
        assertEquals(listOf("House by the Sea 2022", "London Pursuit 2022", "Silent Shore 2021"), gridTitles(host).sorted())
        press(host, KEYCODE_BACK)
        waitUntil(what = "focus back on the card") { card(host) == "انگلستان" }
        assertEquals("کشورها", row(host))
    }

    @Test
    fun eachRowKindBuildsItsOwnSeed() {
        val host = open().apply { openGrid = false }
        waitUntil(what = "the first card") { card(host) == "فیلم ها" }
        // CENTER opens the first category, فیلم ها; three LEFTs reach the fourth, انیمه ها, and
        // CENTER opens it, which gives two seeds before the loop.
        press(host, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        repeat(4) {
            press(host, KEYCODE_DPAD_DOWN)
            // Waiting for 2 + it seeds makes sure the previous CENTER reached openQuery before the
            // next one is pressed; four rounds end with six seeds.
            waitUntil { host.seeds.size == 2 + it && card(host) != null }
            press(host, KEYCODE_DPAD_CENTER)
        }
        // Categories carry their slug with their own post type (anime adds a genre and a country),
        // genre rows filter meta_key genre under post or series, and countries and languages
        // search post_type any.
        assertEquals(
            listOf(
                "فیلم ها {slug=post, post_type=post}",
                "انیمه ها {slug=anime, post_type=series, meta_key=[genre, country], meta_value=[انیمیشن, ژاپن], compare=like}",
                "درام {post_type=post, meta_key=[genre], meta_value=[درام], compare=like}",
                "درام {post_type=series, meta_key=[genre], meta_value=[درام], compare=like}",
                "آمریکا {post_type=any, meta_key=[country], meta_value=[آمریکا], compare=like}",
                "English {post_type=any, meta_key=[language], meta_value=[English], compare=like}",
            ),
            host.seeds.map { "${it.title} ${it.baseQuery.params}" },
        )
        assertEquals(setOf("newest"), host.seeds.map { it.navSort }.toSet())
    }
}
