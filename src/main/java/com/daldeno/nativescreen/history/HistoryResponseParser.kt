package com.daldeno.nativescreen.history

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads the /onlinelist answer as BackendBridge returns it: entries already normalized (postID,
 * title, fa_name, type, ...) under a root "data" array, or a root array.
 */
object HistoryResponseParser {

    /**
     * Entries without a positive postID, and repeats of an id already read, are skipped. The id is
     * "id", else the postID. The title is "title", else "fa_name"; the still is "wallpaper", else
     * "thumbnail", else "poster"; the part is "part", else "episode". Progress is "percent", else
     * position / duration. Text that is not JSON throws JSONException.
     */
    fun parseItems(json: String): List<HistoryItem> {
        val list = when (val root = JSONTokener(json).nextValue()) {
            is JSONArray -> root
            is JSONObject -> root.optJSONArray("data")
            else -> null
        } ?: return emptyList()
        val seen = HashSet<Long>()
        return (0 until list.length())
            .mapNotNull { list.optJSONObject(it)?.let(::toItem) }
            .filter { seen.add(it.id) }
    }

    private fun toItem(entry: JSONObject): HistoryItem? {
        val postId = entry.optLong("postID")
        if (postId <= 0L) return null
        val id = entry.optLong("id").takeIf { it > 0L } ?: postId
        val duration = entry.optLong("duration")
        val percent = if (entry.has("percent")) {
            entry.optInt("percent")
        } else if (duration > 0L) {
            (entry.optLong("position") * 100 / duration).toInt()
        } else {
            0
        }
        return HistoryItem(
            id = id,
            postId = postId,
            title = entry.text("title", "fa_name").orEmpty(),
            type = entry.text("type", "post_type"),
            season = entry.optInt("season"),
            part = entry.optInt("part", entry.optInt("episode")),
            thumb = entry.text("wallpaper", "thumbnail", "poster"),
            progress = percent.coerceIn(0, 100),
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
