/*
 * Fetches the /taxTv data through TaxTvStore from the local backend and checks all five sections'
 * titles, items and artwork. It then checks the store's cache: a plain fetch returns the very
 * object fetched before, and a forced one returns a new but equal object.
 */
package com.daldeno.nativescreen.taxtv

import com.norsatix.tv.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The categories screen's data, as TaxTvStore reads BackendBridge's /taxTv answer from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TaxTvStoreTest {
    private lateinit var base: String

    @Before
    fun pointAtTheStandIn() { base = TestBackend.base }

    @Test
    fun theFiveRowsComeWithTheirNamesAndBundledArtAndForceAsksAgain() {
        // force = true makes this first fetch reach the server even when an earlier test in the
        // same class loader already filled the cache.
        val data = TaxTvStore.fetch(base, force = true)!!
        // Each section becomes one string, "title: slug=value, …", so one assertion covers order,
        // slugs and shown values.
        fun row(section: TaxTvSection?, show: (TaxTvItem) -> String?) = section!!.title + ": " + section.items.joinToString { "${it.slug}=${show(it)}" }
        fun file(item: TaxTvItem) = item.image!!.substringAfterLast('/')
        assertEquals("دسته بندی ها: post=فیلم ها, series=سریال ها, animations=انیمیشن ها, anime=انیمه ها, documents=مستند ها", row(data.category) { it.name })
        assertEquals("کشورها: usa=آمریکا, uk=انگلستان, france=فرانسه", row(data.country) { it.name })
        assertEquals("زبان ها: english=flag-gb.webp, french=flag-fr.webp, persian=flag-ir.webp", row(data.language, ::file))
        assertEquals(
            "ژانر فیلم ها: drama=genre-269b6959f017.webp, comedy=genre-576915adf771.webp, action=genre-3beef5a1380a.webp, crime=genre-92e19ecdbfa8.webp, sci-fi=genre-80fecafb678c.webp",
            row(data.genre, ::file)
        )
        assertEquals("ژانر سریال ها: drama=درام, action=اکشن, crime=جنایی", row(data.genreSeries) { it.name })

        // Every card's art is in the app's assets: a category's three stacked posters, the others' bundled image.
        val assets = RuntimeEnvironment.getApplication().assets
        fun opens(path: String) = assets.open(path).use { it.read() >= 0 }
        // A category has an empty image and three numbered posters per slug instead, e.g.
        // collections/post-0.jpg to collections/post-2.jpg.
        assertTrue(data.category!!.items.all { it.image == "" && (0..2).all { i -> opens("collections/${it.slug}-$i.jpg") } })
        val others = listOf(data.genre, data.genreSeries, data.country, data.language).flatMap { it!!.items }
        assertTrue(others.all { it.image!!.startsWith("file:///android_asset/") && opens(it.image!!.removePrefix("file:///android_asset/")) })

        // The answer is kept for the screen's next visit; force (the retry button) asks the backend again.
        assertSame(data, TaxTvStore.fetch(base, force = false))
        val again = TaxTvStore.fetch(base, force = true)
        assertNotSame(data, again)
        assertEquals(data, again)
    }
}
