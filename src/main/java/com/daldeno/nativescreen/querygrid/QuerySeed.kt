package com.daldeno.nativescreen.querygrid

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.Serializable

/**
 * The filters of a query grid, as sent to /query. Each value is a String or, for the paired
 * "meta_key" / "meta_value" filters, a List<String>; for example
 * {post_type=series, meta_key=[genre], meta_value=[درام], compare=like}.
 */
data class QueryBase(
    val params: Map<String, Any>,
) : Serializable

/**
 * What a query grid opens with: its [title], its filters and the sort it starts on. [navSort] is
 * "newest", or null when [baseQuery] carries its own "order". Serializable so a fragment can keep
 * it in its arguments.
 */
data class QuerySeed(
    val title: String,
    val baseQuery: QueryBase,
    val navSort: String?,
) : Serializable

/**
 * Builds the seed of a home row's "more" tile from the row's s_params JSON, e.g.
 * {"post_type":"post","order":"date"} or one with "meta_key"/"meta_value" arrays. Arrays become
 * List<String> and other values their text; JSON nulls are dropped. An "order" of "date" (or none)
 * is the newest-first sort; any other order stays in the params and leaves navSort null.
 * Returns null when the text is not a JSON object or holds no parameter.
 */
fun querySeedFromParamsJson(title: String, paramsJson: String): QuerySeed? {
    val json = try {
        JSONTokener(paramsJson.trim()).nextValue() as? JSONObject
    } catch (e: JSONException) {
        null
    } ?: return null

    val params = LinkedHashMap<String, Any>()
    for (key in json.keys()) {
        when (val value = json.opt(key)) {
            null, JSONObject.NULL -> Unit
            is JSONArray -> params[key] = (0 until value.length())
                .filter { !value.isNull(it) }
                .map { value.optString(it) }
            else -> params[key] = value.toString()
        }
    }
    if (params.isEmpty()) return null

    val order = (params["order"] as? String)?.trim().orEmpty()
    val navSort = if (order.isEmpty() || order == "date") "newest" else null
    return QuerySeed(title, QueryBase(params), navSort)
}
