package com.daldeno.nativescreen.net

import com.norsatix.tv.BackendBridge
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException

/**
 * The screens' API client. Every call goes through BackendBridge.request, which maps the app's
 * routes to the backend; the session travels in the "x-fk-session" header. BackendBridge returns a
 * WordPress error body ({code, message, data:{status}}) instead of throwing, so such a body is
 * turned into [ApiException] here. Blocking: call off the main thread.
 */
object FkApiClient {

    /** An error answer of the backend; [code] is its HTTP status (401 and 403 mean a lost session). */
    class ApiException(val code: Int, message: String?) : IOException(message)

    @Suppress("UNUSED_PARAMETER") // BackendBridge sends every call to its own configured base.
    fun signedRequest(
        apiBase: String,
        endpointPath: String,
        method: String,
        query: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
    ): String {
        val response = BackendBridge.request("", endpointPath, method, query, headers, body.orEmpty(), false)
        val json = runCatching { JSONTokener(response).nextValue() as? JSONObject }.getOrNull()
        val status = json?.optJSONObject("data")?.optInt("status", 0) ?: 0
        if (status >= 400 && json?.has("code") == true) throw ApiException(status, json.optString("message"))
        return response
    }

    fun signedGet(apiBase: String, path: String, query: Map<String, String>): String =
        signedRequest(apiBase, path, "GET", query)
}
