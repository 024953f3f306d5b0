/*
 * Checks that home's series carousel reaches the TV provider as one preview channel with a logo,
 * its programs and at most five Watch Next rows, and that the request to show the channel is made
 * only while the channel is not browsable. Before each test the session is cleared, earlier
 * background work is waited out, a new TvHomeProvider is installed under the TvContract authority
 * and home's JSON is fetched from the test backend. The private helpers read provider rows back as
 * column-name maps and sort them, so the tests compare plain (title, intent URI) pairs.
 */
package com.daldeno

import android.content.ContentValues
import android.media.tv.TvContract
import android.media.tv.TvContract.PreviewPrograms as Programs
import android.net.Uri
import com.daldeno.nativescreen.home.HomeParser
import com.daldeno.nativescreen.net.FkApiClient
import com.norsatix.tv.TestBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.TvHomeProvider

/** The TV home channel: home's latest series as a preview channel and Watch Next rows, and the request to show it. */
@RunWith(RobolectricTestRunner::class)
class HomeChannelTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched once per test, so the parser's expectation and LeanbackHomeUpdater both work on the
     * same payload.
     */
    private lateinit var homeJson: String

    @Before
    fun tvProvider() {
        TestBackend.base
        ScreenHost.signOut()
        // An earlier test's home sync would otherwise land in this test's provider.
        ScreenHost.awaitEarlierWork()
        // This comes after awaitEarlierWork, so no sync left over from an earlier test can write
        // into this provider.
        Robolectric.setupContentProvider(TvHomeProvider::class.java, TvContract.AUTHORITY)
        homeJson = FkApiClient.signedRequest(TestBackend.base, "/homePage", "GET")
    }

    /**
     * Every column is read with getString, so numeric columns come back as text and callers parse
     * them. An empty cursor gives an empty list, and use closes the cursor.
     */
    private fun rows(uri: Uri): List<Map<String, String?>> = app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } else null }.toList()
    }

    /**
     * single() throws on zero or several rows, so every caller also asserts that there is exactly
     * one channel.
     */
    private fun channel() = rows(TvContract.Channels.CONTENT_URI).single()
    private fun channelId() = channel().getValue(TvContract.Channels._ID)!!.toLong()
    /**
     * The heaviest program comes first. The test's equality with the carousel order therefore
     * requires the carousel's first series to carry the highest weight.
     */
    private fun programs() = rows(TvContract.buildPreviewProgramsUriForChannel(channelId()))
        .sortedByDescending { it[Programs.COLUMN_WEIGHT]!!.toInt() }.map { it[Programs.COLUMN_TITLE] to it[Programs.COLUMN_INTENT_URI] }
    /**
     * The most recently engaged program comes first, and it is matched against the first of the
     * carousel's series.
     */
    private fun watchNext() = rows(TvContract.WatchNextPrograms.CONTENT_URI)
        .sortedByDescending { it[TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS]!!.toLong() }
        .map { it[Programs.COLUMN_TITLE] to it[Programs.COLUMN_INTENT_URI] }

    @Test
    fun afterHomeLoadsTheChannelHoldsHomesLatestSeriesAndWatchNextTheFirstOfThem() {
        // What the stand-in's home offers as its latest series (its one seriescarousel widget).
        val latest = HomeParser.parseWidgets(homeJson).single { it.type == "seriescarousel" }.data!!
            .map { it.title to "filmkio://content/${it.postId}" }
        // Without this, an empty carousel would pass trivially against an empty channel.
        assertTrue(latest.isNotEmpty())
        ScreenHost.start()
        // The sync runs in the background, so all three counts are polled. With 8 series that
        // means 8 programs and 5 Watch Next rows; with 3 series, 3 and 3, because take(5) of three
        // items is three.
        ScreenHost.waitUntil(10000, "the home channel") {
            rows(TvContract.Channels.CONTENT_URI).size == 1 && programs().size == latest.size && watchNext().size == latest.take(5).size
        }
        assertEquals(latest, programs())
        assertEquals(latest.take(5), watchNext())
        // The logo is fetched through its channel URI, and any non-empty content passes.
        app.contentResolver.openInputStream(TvContract.buildChannelLogoUri(channelId()))!!.use { assertTrue(it.readBytes().isNotEmpty()) }
    }

    @Test
    fun aHomePageWithoutALatestSeriesWidgetLeavesTheChannelAsItWas() {
        // The sync is called directly, with no activity, to fill the channel before it is changed.
        LeanbackHomeUpdater.syncLatestSeries(app, homeJson)
        val before = listOf(channel(), programs(), watchNext())
        assertTrue(programs().isNotEmpty())
        val root = JSONObject(homeJson)
        val widgets = root.getJSONArray("home_widgets")
        // home_widgets is rebuilt with every seriescarousel entry removed and all other widgets
        // kept.
        root.put("home_widgets", JSONArray((0 until widgets.length()).map { widgets.getJSONObject(it) }.filter { it.getString("type") != "seriescarousel" }))
        LeanbackHomeUpdater.syncLatestSeries(app, root.toString())
        // The channel row, its programs and Watch Next must all match the snapshot exactly.
        assertEquals(before, listOf(channel(), programs(), watchNext()))
    }

    @Test
    fun aFreshStartAsksOnceToShowTheHiddenChannelAndNotOnceItIsShown() {
        LeanbackHomeUpdater.syncLatestSeries(app, homeJson)
        // The request is the activity's next activity started for a result.
        val asked = shadowOf(ScreenHost.start().get()).nextStartedActivityForResult
        assertEquals(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE, asked.intent.action)
        assertEquals(channelId(), asked.intent.getLongExtra(TvContract.EXTRA_CHANNEL_ID, -1))
        // The user allows it: the TV marks the channel browsable.
        app.contentResolver.update(TvContract.buildChannelUri(channelId()), ContentValues().apply { put(TvContract.Channels.COLUMN_BROWSABLE, 1) }, null, null)
        // A second start after the channel became browsable. Every intent started for a result is
        // drained, and none of them may be the request.
        val again = shadowOf(ScreenHost.start().get())
        val started = generateSequence { again.nextStartedActivityForResult?.intent }.toList()
        assertFalse(started.any { it.action == TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE })
    }
}
