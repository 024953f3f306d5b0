package com.daldeno.nativescreen.home

/**
 * One entry of the home list. [stableId] is unique across the sections of one home and the same
 * for the same widget on a reload, so the list keeps its holders and focus when home is loaded
 * again.
 */
sealed class HomeSection {
    abstract val stableId: Long

    /** The slider at the top: the backdrop and info panel of the focused slide, and the slides. */
    data class Hero(val items: List<HomeItem>) : HomeSection() {
        override val stableId: Long get() = 0L
    }

    /**
     * A titled row of cards. [params] is the widget's s_params JSON, opened by the row's "see all"
     * tile; [isWide] gives landscape cards with season/episode badges; [isSeriesContext] keeps
     * the plain titles of series.
     */
    data class Row(
        override val stableId: Long,
        val title: String?,
        val items: List<HomeItem>,
        val params: String?,
        val isWide: Boolean,
        val isSeriesContext: Boolean,
    ) : HomeSection()

    /** A heading above the rows that follow it. */
    data class Text(override val stableId: Long, val title: String) : HomeSection()

    /** Empty room at the end of the list, so the last row does not sit on the screen's edge. */
    data class Spacer(override val stableId: Long) : HomeSection()
}

/** One card of a row: a title, or the row's closing "see all" tile. [id] is unique in a row. */
sealed class RowItem {
    abstract val id: Long

    /** Keyed by the post id; an item without one gets a negative id from its content. */
    data class Item(val data: HomeItem) : RowItem() {
        override val id: Long get() = data.postId ?: (-2L - (data.hashCode().toLong() and 0x7fffffffL))
    }

    /** Opens the query grid of [params] under [title]. Post ids are positive, so -1 is free. */
    data class More(val title: String, val params: String) : RowItem() {
        override val id: Long get() = -1L
    }
}
