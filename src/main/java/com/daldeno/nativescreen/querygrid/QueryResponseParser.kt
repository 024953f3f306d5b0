package com.daldeno.nativescreen.querygrid

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads the list answers of /query and /watchlist as BackendBridge returns them: items already
 * normalized (postID, title, fa_name, release, ...) under a root "data" array, a root array, or,
 * for /query, root objects keyed "0", "1", ... taken in numeric order.
 */
object QueryResponseParser {

    private val numericKey = Regex("\\d+")

    /**
     * Items without a positive postID, and repeats of an id already read, are skipped. The title is
     * "title", else "fa_name"; the poster is "thumbnail", else "poster", else "image". Text that is
     * not JSON throws JSONException.
     */
    fun parseItems(json: String): List<QueryItem> {
        val entries = when (val root = JSONTokener(json).nextValue()) {
            is JSONArray -> objects(root)
            is JSONObject -> root.optJSONArray("data")?.let { objects(it) } ?: numbered(root)
            else -> emptyList()
        }
        val seen = HashSet<Long>()
        return entries.mapNotNull { toItem(it) }.filter { seen.add(it.id) }
    }

    private fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    private fun numbered(root: JSONObject): List<JSONObject> =
        root.keys().asSequence()
            .filter { numericKey.matches(it) }
            .sortedWith(compareBy({ it.length }, { it }))
            .mapNotNull { root.optJSONObject(it) }
            .toList()

    private fun toItem(item: JSONObject): QueryItem? {
        val id = item.optLong("postID")
        if (id <= 0L) return null
        val rate = item.text("imdb_rate", "imdbRate")
        val year = item.text("release", "release_year")
        val subtitle = listOfNotNull(rate?.let { "IMDB: $it" }, year?.let { "سال: $it" })
            .joinToString(" - ")
            .ifEmpty { null }
        return QueryItem(
            id = id,
            title = item.text("title", "fa_name").orEmpty(),
            subtitle = subtitle,
            poster = item.text("thumbnail", "poster", "image"),
        )
    }

    /** The first of [keys] whose value is neither missing, JSON null nor blank, trimmed. */
    private fun JSONObject.text(vararg keys: String): String? {
        for (key in keys) {
            val value = opt(key)
            if (value == null || value == JSONObject.NULL) continue
            val s = value.toString().trim()
            if (s.isNotEmpty()) return s
        }
        return null
    }
}
