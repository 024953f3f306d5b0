package com.daldeno.nativescreen.history

/**
 * One entry of the user's watch history. [id] is the entry's own id, which removal sends back as
 * objectID; [postId] is the title it belongs to. [season] and [part] are 0 for a movie. [thumb] is
 * a 16:9 still (or the poster) URL, and [progress] how much was watched, in percent from 0 to 100.
 */
data class HistoryItem(
    val id: Long,
    val postId: Long,
    val title: String,
    val type: String?,
    val season: Int,
    val part: Int,
    val thumb: String?,
    val progress: Int,
)
