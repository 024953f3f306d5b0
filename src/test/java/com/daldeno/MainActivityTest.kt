/*
 * Drives MainActivity with D-pad keys through ScreenHost on a 960×540 landscape TV configuration.
 * It covers opening each menu screen and backing out, the exit dialog, going from the hero to the
 * detail, the episodes and the player and back with focus restored, a director's grid, a category
 * grid, continuing from history, and the sign-out row. Each test begins signed out and uses
 * home(), which waits until the content container's top fragment has a view. It then alternates
 * press, settle and waitUntil, because transactions and loads complete only while the fake clock
 * runs. The top of content_container is identified by fragment tag, and the last visible fragment
 * by class.
 */
package com.daldeno

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.nativescreen.episodes.SeriesEpisodesFragment
import com.daldeno.nativescreen.history.HistoryFragment
import com.daldeno.nativescreen.home.HomeFragment
import com.daldeno.nativescreen.player.PlayerFragment
import com.daldeno.nativescreen.querygrid.QueryGridFragment
import com.daldeno.nativescreen.single.SingleFragment
import com.daldeno.nativescreen.taxtv.TaxTvFragment
import com.daldeno.ScreenHost.focused
import com.daldeno.ScreenHost.press
import com.daldeno.ScreenHost.settle
import com.daldeno.ScreenHost.waitUntil
import com.norsatix.tv.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The app from its shell: the side menu, its screens, back and exit, sign-out from the menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class MainActivityTest {
    /**
     * Every test starts as a guest, which is the state in which the menu holds seven rows.
     */
    @Before
    fun standIn() { TestBackend.base; ScreenHost.signOut() }

    @After
    fun signedOut() = ScreenHost.signOut()

    /**
     * The fragment in the content container, whose tag ("home", "account" and so on) names the
     * menu screen shown.
     */
    private fun MainActivity.top() = supportFragmentManager.findFragmentById(R.id.content_container)

    /**
     * childCount counts only the rows the RecyclerView has laid out, so the result lists the
     * visible rows.
     */
    private fun MainActivity.menuTitles(): List<String> {
        val list = findViewById<RecyclerView>(R.id.menu_list)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.menu_title).text.toString() }
    }

    /**
     * RIGHT opens the menu; the assertion stops a test early if focus did not move into it.
     */
    private fun MainActivity.openMenu() {
        press(this, KEYCODE_DPAD_RIGHT)
        settle()
        assertTrue("the menu holds the focus", findViewById<RecyclerView>(R.id.menu_list).hasFocus())
    }

    /** Opens the menu with RIGHT and picks row [row] (0 = home). */
    private fun MainActivity.pick(row: Int) {
        openMenu()
        // With row 3, this makes three DOWN presses from row 0, each with a short settle so that
        // focus moves one row at a time.
        repeat(row) { press(this, KEYCODE_DPAD_DOWN); settle(200) }
        press(this, KEYCODE_DPAD_CENTER)
        settle()
    }

    @Test
    fun menuOpensEachScreenBackReturnsHomeAndBackOnHomeExits() {
        val app = home()
        // The order matches menu rows 1 to 6, so index i is picked as row i + 1. For example,
        // "history" at index 3 is row 4.
        val tags = listOf("account", "search", "categories", "history", "favorites", "purchase")
        tags.forEachIndexed { i, tag ->
            app.pick(i + 1)
            assertEquals(tag, app.top()?.tag)
            press(app, KEYCODE_BACK)
            settle()
            assertEquals("back from $tag", "home", app.top()?.tag)
        }
        // BACK on home does not leave; it shows a confirmation dialog instead.
        press(app, KEYCODE_BACK)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("back on home asks to exit", dialog.isShowing)
        val yes = ScreenHost.findText(dialog.window!!.decorView, "بله")!!
        // The dialog's window is given focus so that the key reaches the focused yes button.
        dialog.window!!.decorView.viewRootImpl.windowFocusChanged(true)
        yes.requestFocus()
        press(dialog.window!!, KEYCODE_DPAD_CENTER)
        assertTrue(app.isFinishing)
    }

    /**
     * Detail, episodes and player are added over home, so the last visible fragment is the one on
     * screen.
     */
    private fun MainActivity.shown() = supportFragmentManager.fragments.lastOrNull { it.isVisible }

    /**
     * Gives the latest dialog's window focus, then sends the key through it and lets the clock
     * run.
     */
    private fun pressInDialog(key: Int) {
        val window = ShadowDialog.getLatestDialog().window!!
        window.decorView.viewRootImpl.windowFocusChanged(true)
        press(window, key)
        settle()
    }

    /**
     * Allows up to 10 s of real time for home's first load before the top fragment has a view.
     */
    private fun home(): MainActivity = ScreenHost.start().get().also { app ->
        waitUntil(10000, "home") { app.top()?.view != null }
        settle()
    }

    @Test
    fun heroOpensDetailEpisodesAndThePlayerAndBackWalksBackToTheSameSlide() {
        val app = home()
        // LEFT moves focus from the start position to the hero slide. That view is kept to compare
        // with the view focused at the end.
        press(app, KEYCODE_DPAD_LEFT)
        val slide = focused(app)!!
        press(app, KEYCODE_DPAD_CENTER)
        // The detail screen counts as loaded once it shows this title text.
        waitUntil(what = "the detail") { app.shown()?.view?.let { ScreenHost.findText(it, "خانه‌ی کنار دریا") } != null }
        settle()
        press(app, KEYCODE_DPAD_CENTER)
        waitUntil(what = "the episodes") { app.shown() is SeriesEpisodesFragment && focused(app)?.parent is RecyclerView }
        settle()
        // Season 1 (the right-most tab), its episode 2.
        press(app, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        waitUntil(what = "the player") { app.shown() is PlayerFragment }
        settle()
        // Three BACK presses walk back through episodes, detail and home, and the class is checked
        // after each press.
        for (screen in listOf(SeriesEpisodesFragment::class, SingleFragment::class, HomeFragment::class)) {
            press(app, KEYCODE_BACK)
            settle()
            assertEquals(screen, app.shown()!!::class)
            if (screen == SeriesEpisodesFragment::class) {
                // The season tab is marked by isSelected, and the focused episode row is found
                // through its "part" tag.
                assertTrue("season 1 is shown", ScreenHost.findText(app.shown()!!.view!!, "فصل 1")!!.isSelected)
                assertEquals("قسمت 2", focused(app)!!.findViewWithTag<TextView>("part").text.toString())
            }
        }
        // assertSame requires the very same slide view to hold focus again, not merely an equal
        // view.
        assertSame(slide, focused(app))
    }

    /** The grid's card titles, without the isolate marks LatinMetadata puts around Latin runs. */
    private fun cardTitles(view: View): List<String> = when {
        view.id == R.id.card_title -> listOf((view as TextView).text.filter { it !in "\u2066\u2067\u2068\u2069" }.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { cardTitles(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun directorsGridHoldsThatDirectorsTitlesOnly() {
        val app = home()
        app.openDirectorQuery("Ida Brandt")
        waitUntil(what = "the director's grid") { (app.shown() as? QueryGridFragment)?.view?.let(::cardTitles)?.isNotEmpty() == true }
        // The titles are sorted, so the order the grid uses does not matter.
        assertEquals(listOf("House by the Sea 2022", "Last Orbit 2023"), cardTitles(app.shown()!!.view!!).sorted())
    }

    @Test
    fun categoryCardOpensItsGridAndBackReturnsToTheCard() {
        val app = home()
        // Row 3 is categories. The wait also requires focus to be inside that fragment's view
        // before DOWN is sent.
        app.pick(3)
        waitUntil(what = "the categories") { app.top() is TaxTvFragment && focused(app)?.let { app.top()!!.view!!.findFocus() } != null }
        press(app, KEYCODE_DPAD_DOWN)
        settle()
        val card = focused(app)!!
        press(app, KEYCODE_DPAD_CENTER)
        waitUntil(what = "the grid") { app.shown() is QueryGridFragment }
        settle()
        press(app, KEYCODE_BACK)
        settle()
        assertTrue(app.shown() is TaxTvFragment)
        // Returning from the grid must put focus back on the very card that opened it.
        assertSame(card, focused(app))
    }

    @Test
    fun historyContinueOpensThePlayerAtTheSavedEpisode() {
        // The session is stored before home() starts, so the activity begins signed in.
        ScreenHost.signIn("ali", "ali-1234")
        val app = home()
        app.pick(4)
        waitUntil(what = "the history") { app.top() is HistoryFragment && app.top()!!.view!!.findFocus() != null }
        press(app, KEYCODE_DPAD_CENTER)
        // CENTER on the focused history item opens a dialog, and CENTER there picks its focused
        // option.
        pressInDialog(KEYCODE_DPAD_CENTER)
        waitUntil(what = "the player") { app.shown() is PlayerFragment }
        val args = app.shown()!!.requireArguments()
        // Post id, season and episode are compared as one list, with the int arguments widened to
        // Long.
        assertEquals(listOf(201L, 1L, 2L), listOf(args.getLong("post_id"), args.getInt("season").toLong(), args.getInt("part").toLong()))
    }

    @Test
    fun logoutItemShowsOnlyWhenSignedInAndSignsOut() {
        val app = home()
        app.openMenu()
        // Seven rows while signed out. Signing in adds an eighth at index 7.
        assertEquals(7, app.menuTitles().size)
        press(app, KEYCODE_BACK); settle()
        ScreenHost.signIn("ali", "ali-1234")
        app.openMenu()
        assertEquals("خروج از حساب", app.menuTitles().getOrNull(7))
        // Seven DOWN presses from row 0 reach index 7, the sign-out row.
        repeat(7) { press(app, KEYCODE_DPAD_DOWN); settle(200) }
        press(app, KEYCODE_DPAD_CENTER); settle()
        // Sign-out must clear both the in-memory session and the stored one, and return to home.
        assertNull(AppState.session)
        assertNull(SessionStore.load(RuntimeEnvironment.getApplication()))
        assertEquals("home", app.top()?.tag)
        app.openMenu()
        assertEquals(7, app.menuTitles().size)
    }
}
