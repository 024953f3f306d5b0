package com.daldeno.nativescreen.home

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads the /homePage answer: "home_widgets" at the root or under "data" (or a bare array of
 * widgets). Each widget has a type ("slider", "carousel", "seriescarousel", ...), a title, its
 * s_params (the query of its "see all" tile) and its items under "data".
 */
object HomeParser {

    /** [params] is s_params as JSON text (an object's text, or the string as sent); null when absent. */
    data class Widget(
        val type: String,
        val title: String?,
        val params: String?,
        val data: List<HomeItem>?,
    )

    /** Text that is not JSON throws JSONException; an answer without widgets gives an empty list. */
    fun parseWidgets(json: String): List<Widget> {
        val widgets = when (val root = JSONTokener(json).nextValue()) {
            is JSONArray -> root
            is JSONObject -> root.optJSONArray("home_widgets") ?: root.optJSONObject("data")?.optJSONArray("home_widgets")
            else -> null
        } ?: return emptyList()
        return (0 until widgets.length()).mapNotNull { i ->
            val w = widgets.optJSONObject(i) ?: return@mapNotNull null
            val items = w.optJSONArray("data")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseItem) } }
            Widget(
                type = w.text("type").orEmpty(),
                title = w.text("title"),
                params = w.text("s_params"),
                data = items,
            )
        }
    }

    fun parseItem(o: JSONObject): HomeItem = HomeItem(
        postId = listOf("postID", "post_id", "id").firstNotNullOfOrNull { o.text(it)?.toLongOrNull()?.takeIf { id -> id > 0 } },
        title = o.text("title"),
        faName = o.text("fa_name"),
        faPlot = o.text("fa_plot"),
        imdbRate = o.text("imdb_rate") ?: o.text("imdbRate"),
        vote = o.text("vote"),
        genre = o.text("genre"),
        thumbnail = o.text("thumbnail"),
        wallpaper = o.text("wallpaper"),
        bg = o.text("bg"),
        release = o.text("release"),
        contentType = o.text("type") ?: o.text("post_type"),
        season = o.text("season"),
        part = o.text("part"),
        notif1 = o.text("notif1"),
        notif2 = o.text("notif2"),
    )

    /**
     * Widgets to home sections, in order: the first widget, when it is a slider with items, is the
     * hero; a widget with items is a row (a series carousel has wide cards, and a series type or a
     * series query keeps series titles plain); a widget of type "text" or "title" with a title and
     * no items is a heading. Widgets without items otherwise show nothing. A spacer ends the list.
     * Ids are the widget's index + 1, so they stay the same on a reload of the same home.
     */
    fun toSections(widgets: List<Widget>): List<HomeSection> {
        val out = ArrayList<HomeSection>(widgets.size + 1)
        widgets.forEachIndexed { index, w ->
            val type = w.type.lowercase()
            val items = w.data.orEmpty()
            when {
                index == 0 && type == "slider" && items.isNotEmpty() -> out.add(HomeSection.Hero(items))
                items.isNotEmpty() -> out.add(
                    HomeSection.Row(
                        stableId = index + 1L,
                        title = w.title,
                        items = items,
                        params = w.params,
                        isWide = type == "seriescarousel",
                        isSeriesContext = type.contains("series") || postType(w.params) == "series",
                    )
                )
                (type == "text" || type == "title") && !w.title.isNullOrBlank() -> out.add(HomeSection.Text(index + 1L, w.title))
            }
        }
        if (out.any { it is HomeSection.Row }) out.add(HomeSection.Spacer(-1L))
        return out
    }

    private fun postType(params: String?): String? =
        runCatching { (JSONTokener(params.orEmpty()).nextValue() as? JSONObject)?.optString("post_type") }.getOrNull()

    /** A value as trimmed text; null when missing, JSON null or blank. */
    private fun JSONObject.text(key: String): String? {
        val v = opt(key)
        if (v == null || v == JSONObject.NULL) return null
        return v.toString().trim().ifEmpty { null }
    }
}
