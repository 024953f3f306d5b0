package com.daldeno

import android.content.Context
import com.daldeno.nativescreen.net.FkApiClient
import org.json.JSONObject

/**
 * Asks the backend for the latest TV build. Versions are compared as one number,
 * major * 10000 + minor * 100 + patch (minor and patch below 100), the scheme the version code
 * follows: 21004 is 2.10.4. MainActivity decides from [UpdateInfo] whether to offer or force it.
 */
object AppUpdateChecker {

    /**
     * The backend's answer. [versionNumber] and [minSupported] are comparable numbers (0 when the
     * server gave none); [hasUpdate] is the server's own verdict, null when it leaves the decision
     * to the app.
     */
    data class UpdateInfo(
        val hasUpdate: Boolean?,
        val apkUrl: String,
        val minSupported: Int,
        val versionNumber: Int,
        val force: Boolean,
        val sha256: String?,
        val versionLabel: String?,
        val changelog: String?,
    )

    /**
     * Blocking, and it throws on network or server errors: call it off the main thread. Null when
     * the answer carries no update data.
     */
    fun fetchUpdateInfo(ctx: Context, apiBase: String, versionName: String, versionNumber: Int): UpdateInfo? {
        val query = mapOf(
            "package" to ctx.packageName,
            "version_name" to versionName,
            "version_code" to versionNumber.toString(),
        )
        val root = JSONObject(FkApiClient.signedGet(apiBase, "/appUpdate", query))
        if (!root.optBoolean("success", true)) return null
        val data = root.optJSONObject("data") ?: return null
        val label = data.optString("version").trim().takeIf { it.isNotEmpty() }
        return UpdateInfo(
            hasUpdate = if (data.has("has_update")) data.optBoolean("has_update") else null,
            apkUrl = data.optString("apk_url").trim(),
            minSupported = comparableVersionOf(data.optString("min_supported")),
            versionNumber = label?.let { comparableVersionOf(it) } ?: 0,
            force = data.optBoolean("force", false),
            sha256 = data.optString("sha256").trim().takeIf { it.isNotEmpty() },
            versionLabel = label,
            changelog = data.optString("changelog").trim().takeIf { it.isNotEmpty() },
        )
    }

    /**
     * "2.10.4" gives 21004, "v1.2" 10200 and "1.2.3-beta" 10203. Zero means unknown: a blank name,
     * no leading number, or a minor or patch part above 99 that the scheme can't hold.
     */
    fun comparableVersionOf(versionName: String): Int {
        val match = Regex("^[vV]?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?").find(versionName.trim()) ?: return 0
        val (major, minor, patch) = match.destructured.toList().map { it.ifEmpty { "0" }.toIntOrNull() ?: return 0 }
        if (minor > 99 || patch > 99 || major > Int.MAX_VALUE / 10_000 - 1) return 0
        return major * 10_000 + minor * 100 + patch
    }

    /** 21004 gives "2.10.4"; zero or less (unknown) gives null. */
    fun formatComparableVersion(version: Int): String? {
        if (version <= 0) return null
        return "${version / 10_000}.${version / 100 % 100}.${version % 100}"
    }
}
