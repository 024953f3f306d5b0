/*
 * Feeds hand-written backend replies to the app's adapters and checks the shapes the screens read.
 * PlaybackAdapter handles movie, series and refused playback, PurchaseFlow handles plans,
 * SubscriptionClock gives the time left and ArtworkCatalog finds country flags. No server runs;
 * every input is built inline.
 */
package com.norsatix.tv

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the backend payloads that the player, the purchase screen and the categories rest on. */
@RunWith(RobolectricTestRunner::class)
class PayloadRulesTest {

    @Test
    fun movieSourcesKeepQualitiesSubtitlesAndResumePosition() {
        val response = JSONObject(
            """{"success":true,"data":{"position":95,"quality":"480",
               "sources":[{"url":"https://media.test/movie-720.mp4","quality":"720",
                           "subtitles":[{"lang":"fa-IR","url":"subs/fa.vtt"},{"lang":"en","url":"//cdn.test/en.vtt"}]},
                          {"src":"https://media.test/movie-480.mp4"},
                          {"quality":"1080"}]}}"""
        )
        // With type movie the result's data is a flat list of sources rather than seasons, and no
        // detail payload is passed.
        val out = PlaybackAdapter.normalize(response, null, JSONObject().put("type", "movie"))
        assertTrue(out.getBoolean("flag"))
        // The payload's position becomes currentTime, both at the top and on each source.
        assertEquals(95L, out.getLong("currentTime"))
        val sources = out.getJSONArray("data")
        // The entry without a link is dropped; the one without a quality takes the payload's.
        assertEquals(2, sources.length())
        val first = sources.getJSONObject(0)
        assertEquals("https://media.test/movie-720.mp4", first.getString("link"))
        assertEquals("https://media.test/subs/fa.vtt", first.getString("faSub"))
        assertEquals("https://cdn.test/en.vtt", first.getString("EnSub"))
        assertEquals(95L, first.getLong("currentTime"))
        // The second entry had only src, which counts as its link, and it takes the payload's
        // quality 480.
        assertEquals("480", sources.getJSONObject(1).getString("quality"))
    }

    @Test
    fun seriesSourcesLandInTheirSeasonAndEpisode() {
        val detail = JSONObject(
            """{"download_seasons":[{"season":1,"groups":[{"quality":"720","episodes":[
                 {"episode":1,"link":"https://media.test/s1e1.mp4"},{"episode":2,"link":"https://media.test/s1e2.mp4"}]}]},
               {"season":2,"groups":[{"quality":"720","dubbed":true,"episodes":[{"episode":1,"link":"https://media.test/s2e1-dl.mp4"}]}]}]}"""
        )
        val response = JSONObject("""{"success":true,"data":{"season":2,"episode":1,"currentTime":30,
            "sources":[{"link":"https://media.test/s2e1-1080.mp4","quality":"1080"}]}}""")
        // The detail's download_seasons fill every episode, and the fetched source replaces the
        // one played, season 2 episode 1.
        val out = PlaybackAdapter.normalize(response, detail, JSONObject().put("type", "series").put("season", 2).put("episode", 1))
        val seasons = out.getJSONArray("data")
        // Seasons are indexed by number, so seasons 1 and 2 give length 3.
        assertEquals(3, seasons.length())
        // Each season maps an episode number, as a string key, to its sources; season 1 episode 2
        // keeps its download link.
        assertEquals("https://media.test/s1e2.mp4", seasons.getJSONObject(1).getJSONArray("2").getJSONObject(0).getString("link"))
        val played = seasons.getJSONObject(2).getJSONArray("1")
        assertEquals("https://media.test/s2e1-1080.mp4", played.getJSONObject(0).getString("link"))
        // This reply gives currentTime instead of position, and its 30 is kept.
        assertEquals(30L, out.getLong("currentTime"))
        // Without fetched sources the download variants stay, marked dubbed by their group.
        val variants = PlaybackAdapter.series(detail).getJSONObject(2).getJSONArray("1")
        assertEquals("dubbed", variants.getJSONObject(0).getString("type"))
    }

    @Test
    fun refusedPlaybackCarriesTheServerMessage() {
        val out = PlaybackAdapter.normalize(
            JSONObject("""{"success":false,"message":"subscription required"}"""), null, JSONObject()
        )
        assertFalse(out.getBoolean("flag"))
        assertEquals("subscription required", out.getJSONObject("data").getString("message"))
    }

    @Test
    fun plansAreNormalizedForThePurchaseScreen() {
        // The two plans spell their fields differently (id, title, days, original_price,
        // sale_price against ID, name, duration, price), and both map to one shape; the string
        // entry is dropped.
        val out = PurchaseFlow.normalize(
            JSONObject(
                """{"purchase_top_message":"Pick a plan",
                   "data":[{"id":7,"title":"Monthly","days":30,"original_price":120000,"sale_price":99000},
                           {"ID":8,"name":"Yearly","duration":365,"price":900000},
                           "not a plan"]}"""
            )
        )
        val plans = out.getJSONArray("subscriptions")
        assertEquals(2, plans.length())
        val monthly = plans.getJSONObject(0)
        assertEquals(7, monthly.getInt("ID"))
        assertEquals("Monthly", monthly.getString("name"))
        assertEquals(30, monthly.getInt("duration"))
        // price is the original price and DiscountPrice the sale price.
        assertEquals(120000L, monthly.getLong("price"))
        assertEquals(99000L, monthly.getLong("DiscountPrice"))
        val yearly = plans.getJSONObject(1)
        assertEquals("Yearly", yearly.getString("name"))
        // Without a sale price, DiscountPrice falls back to the price, 900000.
        assertEquals(900000L, yearly.getLong("DiscountPrice"))
        assertEquals("Pick a plan", out.getString("topmessage"))
        assertEquals("", out.getString("payurl"))
    }

    @Test
    fun subscriptionTimeLeft() {
        // now is in milliseconds; the results are seconds left.
        val now = 1_700_000_000_000L
        // An inactive subscription has nothing left, whatever its days.
        assertEquals(0L, SubscriptionClock.remaining(JSONObject("""{"active":false,"days":30}"""), now))
        // Expiry in seconds is read as such and rounded up to the next whole second.
        assertEquals(3_600L, SubscriptionClock.remaining(JSONObject().put("active", true).put("expires_at", now / 1000 + 3_600), now))
        // An expiry in milliseconds works too: now + 1 leaves one millisecond, which rounds up to
        // one second.
        assertEquals(1L, SubscriptionClock.remaining(JSONObject().put("active", true).put("expires_at", now + 1), now))
        // An expiry five seconds past gives 0 rather than -5.
        assertEquals(0L, SubscriptionClock.remaining(JSONObject().put("active", true).put("expires_at", now - 5_000), now))
        assertEquals(90L, SubscriptionClock.remaining(JSONObject("""{"active":true,"remaining_seconds":90}"""), now))
        // One day, two hours, one minute and five seconds add up to 93 665 seconds.
        assertEquals(86_400L + 7_200L + 60L + 5L,
            SubscriptionClock.remaining(JSONObject("""{"active":true,"days":1,"hours":2,"minutes":1,"seconds":5}"""), now))
        // Unlimited: no days at all, or 999 and more.
        assertEquals(-1L, SubscriptionClock.remaining(JSONObject("""{"active":true}"""), now))
        assertEquals(-1L, SubscriptionClock.remaining(JSONObject("""{"active":true,"days":999}"""), now))
    }

    @Test
    fun countryArtworkIsFoundWhateverTheSpelling() {
        // Case and spacing don't matter: "UK" finds flag-gb and "U SA" finds flag-us.
        assertEquals("file:///android_asset/taxonomy/flag-gb.webp", ArtworkCatalog.image("country", "UK", ""))
        assertEquals("file:///android_asset/taxonomy/flag-us.webp", ArtworkCatalog.image("country", "U SA", ""))
        // The fallback name is tried when the name misses; nothing found gives "".
        assertEquals("file:///android_asset/taxonomy/flag-us.webp", ArtworkCatalog.image("country", "Atlantis", "usa"))
        assertEquals("", ArtworkCatalog.image("country", "Atlantis", "Lemuria"))
    }
}
