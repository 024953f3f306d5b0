package com.daldeno.nativescreen.taxtv

import com.daldeno.nativescreen.net.FkApiClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * The categories screen's data: route /taxTv, kept in memory for the process so a return to the
 * screen draws at once. force asks the backend again (the retry button). Blocking: call off the
 * main thread. Returns null when the answer holds none of the five groups.
 */
object TaxTvStore {
    @Volatile private var cached: Pair<String, TaxTvResponse>? = null

    fun fetch(apiBase: String, force: Boolean): TaxTvResponse? {
        if (!force) cached?.takeIf { it.first == apiBase }?.let { return it.second }
        // BackendBridge's answer has no success/flag field: the groups sit at the top level.
        val root = JSONObject(FkApiClient.signedRequest(apiBase, "/taxTv", "GET"))
        val keys = listOf("category", "genre", "genreseries", "country", "language")
        if (keys.none { root.optJSONObject(it) != null }) return null
        val sections = keys.map { section(root.optJSONObject(it)) }
        val response = TaxTvResponse(sections[0], sections[1], sections[2], sections[3], sections[4])
        cached = apiBase to response
        return response
    }

    private fun section(json: JSONObject?): TaxTvSection? {
        if (json == null) return null
        val list = json.optJSONArray("items") ?: JSONArray()
        val items = (0 until list.length()).mapNotNull { index ->
            list.optJSONObject(index)?.let {
                TaxTvItem(text(it, "taxonomy"), it.opt("term_id")?.takeIf { id -> id != JSONObject.NULL }, text(it, "slug"), text(it, "name"), text(it, "image"))
            }
        }
        return TaxTvSection(text(json, "title"), items)
    }

    private fun text(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.optString(key)
}
