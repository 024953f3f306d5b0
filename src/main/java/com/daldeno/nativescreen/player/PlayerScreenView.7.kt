package com.daldeno.nativescreen.player

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout
import com.daldeno.nativescreen.account.PlaySetState
import org.json.JSONArray
import org.json.JSONObject

class PlayerScreenView @JvmOverloads constructor(
    context: Context,
    private val type: String = "",
) : FrameLayout(context) {
    private lateinit var playset: PlaySetState
    private var preferredEpisodeQuality: Int? = null
    private var preferredEpisodeDubbed: Boolean? = null

    private fun normalizeEpisodeQualities(list: JSONArray, apiBase: String?): List<SourceItem> {
        val out = mutableListOf<SourceItem>()
        for (i in 0 until list.length()) {
            val q = list.optJSONObject(i) ?: continue
            val link = resolveHttpUrl(q.optString("link"), apiBase) ?: continue
            val qualityNum = parseQualityNum(q.optString("quality"))
            // A non-numeric quality keeps its raw text; the fixed label is used only when the key
            // is absent.
            val qualityLabel = qualityNum?.toString() ?: q.optString("quality", "کیفیت")
            val season =
                if (q.has("saveSeason")) q.optInt("saveSeason", -1)
                else if (q.has("save_season")) q.optInt("save_season", -1)
                else -1
            val part =
                if (q.has("savePart")) q.optInt("savePart", -1)
                else if (q.has("save_part")) q.optInt("save_part", -1)
                else -1
            out.add(
                SourceItem(
                    url = link,
                    qualityLabel = qualityLabel,
                    qualityNum = qualityNum,
                    isDefault = q.optBoolean("default", false),
                    isDubbed = isDubbedType(q.optString("type")),
                    faSub = resolveHttpUrl(q.optString("faSub"), apiBase).orEmpty(),
                    enSub = resolveHttpUrl(q.optString("EnSub", q.optString("enSub")), apiBase).orEmpty(),
                    currentTimeMs = q.optLong("currentTime", 0L),
                    saveSeason = season.takeIf { it >= 0 },
                    savePart = part.takeIf { it >= 0 },
                    colorHex = q.optString("color").takeIf { it.isNotBlank() },
                    sizeLabel = q.optString("size").takeIf { it.isNotBlank() },
                    bgHex = q.optString("bg").takeIf { it.isNotBlank() },
                    fontFamilyLabel = q.optString("font").takeIf { it.isNotBlank() },
                ),
            )
        }
        return out
    }

    private fun pickSeriesEpisode(
        raw: Any?,
        wantedSeason: Int,
        wantedPart: Int,
    ): EpisodePick? {
        val arr = extractArray(raw) ?: return null
        val partKeysBySeason = mutableListOf<List<Int>>()
        var firstSaveSeason: Int? = null
        var firstSavePart: Int? = null
        var firstCurrentTimeMs: Long? = null
        for (si in 0 until arr.length()) {
            val seasonNode = arr.opt(si)
            val seasonObj = seasonNode as? JSONObject
            val seasonArr = seasonNode as? JSONArray
            // A non-container season is recorded as an empty list so that list indices stay equal
            // to season indices.
            if (seasonObj == null && seasonArr == null) {
                partKeysBySeason.add(emptyList())
                continue
            }
            val keys = mutableListOf<Int>()
            if (seasonObj != null) {
                val keysIter = seasonObj.keys()
                while (keysIter.hasNext()) {
                    val k = keysIter.next()
                    k.toIntOrNull()?.let(keys::add)
                }
            } else if (seasonArr != null) {
                for (i in 0 until seasonArr.length()) keys.add(i)
            }
            // JSONObject keys have no numeric order, and nextEpisode and the clamp above depend on
            // ascending part numbers.
            keys.sort()
            partKeysBySeason.add(keys)
            // Each season checks only its first part that yields a qualities array. Only the first
            // object of that array is read, and scanning stops once all three values are found.
            // Only the camelCase keys are read here.
            if (firstSaveSeason == null || firstSavePart == null || firstCurrentTimeMs == null) {
                for (part in keys) {
                    val node = if (seasonObj != null) seasonObj.opt(part.toString()) else seasonArr?.opt(part)
                    val arr = coerceQualitiesArray(node) ?: continue
                    val first = arr.optJSONObject(0) ?: continue
                    if (firstSaveSeason == null && first.has("saveSeason")) firstSaveSeason = first.optInt("saveSeason", -1)
                    if (firstSavePart == null && first.has("savePart")) firstSavePart = first.optInt("savePart", -1)
                    if (firstCurrentTimeMs == null && first.has("currentTime")) firstCurrentTimeMs = first.optLong("currentTime", 0L)
                    break
                }
            }
        }

        val bounds = computeSeriesBounds(arr, partKeysBySeason)

        val lastSeason = bounds.lastSeason
        val lastPart = bounds.lastPart
        // The wanted pair wins only when both values are non-negative, then the saved pair under
        // the same rule, and otherwise the last episode. A half-given pair never mixes with the
        // other source.
        val season =
            when {
                wantedSeason >= 0 && wantedPart >= 0 -> wantedSeason
                firstSaveSeason != null && firstSavePart != null && firstSaveSeason >= 0 && firstSavePart >= 0 -> firstSaveSeason
                else -> lastSeason
            }
        val part =
            when {
                wantedSeason >= 0 && wantedPart >= 0 -> wantedPart
                firstSaveSeason != null && firstSavePart != null && firstSaveSeason >= 0 && firstSavePart >= 0 -> firstSavePart
                else -> lastPart
            }
        // computeSeriesBounds never returns a negative lastSeason, so this range is valid. An
        // empty array gives season 0, which then returns null.
        val s = season.coerceIn(0, lastSeason)
        val seasonNode = arr.opt(s)
        val seasonObj = seasonNode as? JSONObject
        val seasonArr = seasonNode as? JSONArray
        if (seasonObj == null && seasonArr == null) return null
        val availableParts = partKeysBySeason.getOrNull(s).orEmpty()
        if (availableParts.isEmpty()) return null
        // A requested part missing from this season falls to the last part only when it is past
        // the end; otherwise it falls to the first part. With keys [1, 2, 5], part 9 gives 5 but
        // part 3 gives 1.
        val p = if (part in availableParts) part else if (part > availableParts.last()) availableParts.last() else availableParts.first()
        val node = if (seasonObj != null) seasonObj.opt(p.toString()) else seasonArr?.opt(p)
        val qualities = coerceQualitiesArray(node) ?: return null
        var maxTime = 0L
        for (i in 0 until qualities.length()) {
            val q = qualities.optJSONObject(i) ?: continue
            val ct =
                when {
                    q.has("currentTime") -> q.optLong("currentTime", 0L)
                    q.has("current_time") -> q.optLong("current_time", 0L)
                    else -> 0L
                }
            if (ct > maxTime) maxTime = ct
        }
        // بیشترین currentTime کیفیت‌ها یا اولین currentTime ذخیره‌شده، هر کدام بزرگ‌تر بود.
        val bestTime = maxOf(maxTime, firstCurrentTimeMs ?: 0L)

        return EpisodePick(
            season = s,
            part = p,
            qualities = qualities,
            currentTimeMs = bestTime,
            bounds = bounds,
        )
    }

    /**
     * lastSeason is the last season with any parts. When no season has parts, it is the last array
     * index (0 for an empty array) and lastPart is 0.
     */
    private fun computeSeriesBounds(arr: JSONArray, partKeysBySeason: List<List<Int>>): SeriesBounds {
        var lastSeason = -1
        var lastPart = 0
        for (s in partKeysBySeason.indices) {
            val keys = partKeysBySeason[s]
            if (keys.isNotEmpty()) {
                lastSeason = s
                lastPart = keys.last()
            }
        }
        if (lastSeason < 0) {
            lastSeason = (arr.length() - 1).coerceAtLeast(0)
            lastPart = partKeysBySeason.getOrNull(lastSeason)?.lastOrNull() ?: 0
        }
        return SeriesBounds(lastSeason = lastSeason, lastPart = lastPart, partKeysBySeason = partKeysBySeason)
    }

    /**
     * A single quality object is wrapped so callers always get an array.
     */
    private fun coerceQualitiesArray(value: Any?): JSONArray? =
        when (value) {
            is JSONArray -> value
            is JSONObject -> JSONArray().put(value)
            else -> null
        }

    /**
     * A part missing from its season gives index -1 and moves straight to the next season. Only
     * the immediately following season is tried, and an empty one ends the series.
     */
    private fun nextEpisode(bounds: SeriesBounds, season: Int, part: Int): Pair<Int, Int>? {
        if (season < 0 || part < 0) return null
        val keys = bounds.partKeysBySeason.getOrNull(season) ?: return null
        val idx = keys.indexOf(part)
        if (idx >= 0 && idx + 1 < keys.size) {
            return season to keys[idx + 1]
        }
        val nextSeason = season + 1
        if (nextSeason <= bounds.lastSeason) {
            val nextKeys = bounds.partKeysBySeason.getOrNull(nextSeason) ?: return null
            if (nextKeys.isNotEmpty()) return nextSeason to nextKeys.first()
        }
        return null
    }

    private fun extractArray(root: Any?): JSONArray? =
        when (root) {
            is JSONArray -> root
            is JSONObject -> root.optJSONArray("data")
                ?: root.optJSONArray("result")
                ?: root.optJSONArray("playonline")
                ?: numericObjectToArray(root)
            else -> null
        }

    /**
     * Values come out in the object's key iteration order, not numeric order. Non-container values
     * are dropped, so array positions need not match the keys.
     */
    private fun numericObjectToArray(obj: JSONObject): JSONArray? {
        val keys = obj.keys()
        val out = JSONArray()
        var used = false
        while (keys.hasNext()) {
            val k = keys.next()
            if (!k.all { it.isDigit() }) continue
            val v = obj.opt(k)
            if (v is JSONObject || v is JSONArray) {
                out.put(v)
                used = true
            }
        }
        return if (used) out else null
    }

    /**
     * Protocol-relative URLs get https. Root-relative paths keep only the scheme, host and port of
     * apiBase and drop its path. Any other relative form, or a base without a host, gives null.
     * Only spaces are encoded.
     */
    private fun resolveHttpUrl(raw: String?, apiBase: String?): String? {
        val u = raw?.trim().orEmpty()
        if (u.isEmpty()) return null
        return when {
            u.startsWith("//") -> encodeUrlSpaces("https:$u")
            u.startsWith("http://") || u.startsWith("https://") -> encodeUrlSpaces(u)
            u.startsWith("/") ->
                apiBase?.takeIf { it.isNotBlank() }?.let { base ->
                    runCatching {
                        val b = Uri.parse(base)
                        val host = b.host ?: return@runCatching null
                        val origin = "${b.scheme}://$host${if (b.port != -1) ":${b.port}" else ""}"
                        encodeUrlSpaces("$origin$u")
                    }.getOrNull()
                }
            else -> null
        }
    }

    private fun encodeUrlSpaces(u: String): String = u.replace(" ", "%20")

    /**
     * A positive plain number is used as-is, so "360" gives 360. Otherwise a substring match is
     * used, with 1080 checked first, so "1080p" gives 1080 and "0" gives null.
     */
    private fun parseQualityNum(v: String?): Int? {
        v?.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        val s = v?.lowercase().orEmpty()
        return when {
            s.contains("1080") -> 1080
            s.contains("720") -> 720
            s.contains("480") -> 480
            else -> null
        }
    }

    private fun isDubbedType(v: String?): Boolean {
        val t = v?.trim()?.lowercase().orEmpty()
        return t == "dubled" || t == "dubbed" || t == "duble" || t == "dub"
    }

    /**
     * Non-dubbed sources come first, then the highest quality; a null quality sorts as 0, so it
     * comes last.
     */
    private fun sortSourcesForMenu(list: List<SourceItem>): List<SourceItem> =
        list.sortedWith(compareBy<SourceItem>({ it.isDubbed }, { -(it.qualityNum ?: 0) }))

    /**
     * This keeps the playing source's quality and audio so the next episode can match them.
     */
    private fun rememberEpisodeSourcePreference() {
        if (type != "series") return
        val cur = currentSource() ?: return
        preferredEpisodeQuality = cur.qualityNum
        preferredEpisodeDubbed = cur.isDubbed
    }

    /**
     * The order is the exact quality and audio match, then the same audio at the closest quality,
     * then the same quality with any audio, then the playset rule. Without a remembered
     * preference, playset must already be set or this call throws.
     */
    private fun pickBestSourceIndexForEpisodeTransition(list: List<SourceItem>): Int {
        // An empty list still returns 0, which is not a valid index.
        if (list.isEmpty()) return 0
        val wantedQuality = preferredEpisodeQuality
        val wantedDubbed = preferredEpisodeDubbed
        if (wantedQuality != null && wantedDubbed != null) {
            val exactIdx = list.indexOfFirst { it.isDubbed == wantedDubbed && it.qualityNum == wantedQuality }
            if (exactIdx >= 0) return exactIdx

            val sameAudio = list.mapIndexedNotNull { idx, s ->
                if (s.isDubbed == wantedDubbed) idx to s else null
            }
            if (sameAudio.isNotEmpty()) {
                // Closest quality to the wanted one; on a tie the higher quality wins.
                return sameAudio.minWithOrNull(
                    compareBy<Pair<Int, SourceItem>> { (_, src) ->
                        val q = src.qualityNum ?: 0
                        kotlin.math.abs(q - wantedQuality)
                    }.thenBy { (_, src) -> if ((src.qualityNum ?: 0) > wantedQuality) 0 else 1 },
                )?.first ?: sameAudio.first().first
            }

            val anyQualityIdx = list.indexOfFirst { it.qualityNum == wantedQuality }
            if (anyQualityIdx >= 0) return anyQualityIdx

            return pickBestSourceIndexByPlayset(list, qualityToPlaysetValue(wantedQuality))
        }
        return pickBestSourceIndexByPlayset(list, playset.quality)
    }

    /**
     * Non-dubbed sources are searched first. The returned index is into the full list, not the
     * pool.
     */
    private fun pickBestSourceIndexByPlayset(list: List<SourceItem>, q: Int): Int {
        if (list.isEmpty()) return 0
        val preferredDub = list.filter { !it.isDubbed }
        val fallbackDub = list.filter { it.isDubbed }
        val pool = if (preferredDub.isNotEmpty()) preferredDub else if (fallbackDub.isNotEmpty()) fallbackDub else list
        val targetOrder =
            when (q) {
                0 -> listOf(1080, 720, 480)
                1 -> listOf(720, 480, 1080)
                else -> listOf(480, 720, 1080)
            }
        val targetExact = when (q) { 0 -> 1080; 1 -> 720; else -> 480 }
        pool.firstOrNull { it.qualityNum == targetExact }?.let { return list.indexOf(it) }
        for (n in targetOrder) {
            pool.firstOrNull { it.qualityNum == n }?.let { return list.indexOf(it) }
        }
        return list.indexOf(pool.first()).coerceAtLeast(0)
    }

    /**
     * Negative times show as 0:00. For example, 3725000 gives "1:02:05" and 65000 gives "1:05".
     */
    private fun formatTimeMs(ms: Long): String {
        val sec = (ms / 1000L).coerceAtLeast(0L)
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        val mm = m.toString().padStart(2, '0')
        val ss = s.toString().padStart(2, '0')
        return if (h > 0) "$h:$mm:$ss" else "$m:$ss"
    }
}
