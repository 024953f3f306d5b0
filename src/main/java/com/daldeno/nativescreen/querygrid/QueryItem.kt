package com.daldeno.nativescreen.querygrid

/**
 * One title in a poster grid (search, watchlist, query). [id] is the post id, unique within a
 * parsed list. [subtitle] holds the rating and year as "IMDB: 9.6 - سال: 2024", either part left
 * out when unknown, or is null; [poster] is an image URL or null.
 */
data class QueryItem(
    val id: Long,
    val title: String,
    val subtitle: String?,
    val poster: String?,
)
