package com.daldeno.nativescreen.taxtv

/**
 * One term of the categories screen, as BackendBridge's /taxTv answer gives it. slug and name are
 * public properties: CollectionArtwork and ReferenceGenres call getSlug() and getName() by
 * reflection. image is an http(s) or file:///android_asset/ URL, or blank.
 */
data class TaxTvItem(
    val taxonomy: String?,
    val termId: Any?,
    val slug: String?,
    val name: String?,
    val image: String?,
)

/** One group of the answer (category, genre, …) with its heading. */
data class TaxTvSection(
    val title: String?,
    val items: List<TaxTvItem>,
)

/** The five groups of /taxTv; a group the answer lacks is null. */
data class TaxTvResponse(
    val category: TaxTvSection?,
    val genre: TaxTvSection?,
    val genreSeries: TaxTvSection?,
    val country: TaxTvSection?,
    val language: TaxTvSection?,
)

/** A row as the screen shows it: the group key, its heading and its non-empty items. */
internal data class TaxSectionRow(
    val key: String,
    val title: String,
    val items: List<TaxTvItem>,
)

/**
 * Where focus was when a card opened a query grid, so it can be put back on return. The keys are
 * tried first; the indexes are used when the key is gone after a reload.
 */
data class TaxTvFocusSnapshot(
    val sectionKey: String,
    val itemKey: String,
    val rowIndex: Int,
    val itemIndex: Int,
)

/** Entrance delays of one row: its heading, and its first card. */
internal data class TaxSectionMotionSpec(
    val titleStartDelayMs: Long,
    val itemStartDelayMs: Long,
)
