package com.daldeno.nativescreen.account

import org.json.JSONObject
import kotlin.math.abs

/**
 * The account's playback settings. [quality] is 0 for 1080p, 1 for 720p and 2 for 480p; the
 * subtitle values are option values of [AccountPlayset.SUB_SIZES], [AccountPlayset.SUB_COLORS] and
 * [AccountPlayset.SUB_BACKGROUNDS]. The no-argument form is the default playset.
 */
data class PlaySetState(
    val quality: Int = 0,
    val sizeSubtitle: String = "38",
    val colorSubtitle: String = "#FFFFFF",
    val bgSubtitle: String = "rgba(0, 0, 0, 0.5)",
)

/**
 * Option lists and normalization shared by the account screen and the player. Each option pairs
 * a Persian label with the value stored on the server (keys "quality", "size_subtitle",
 * "color_subtitle", "bg_subtitle").
 */
object AccountPlayset {

    data class Option<T>(val label: String, val value: T)

    val PLAY_QUALITIES: List<Option<Int>> = listOf(
        Option("1080p", 0),
        Option("720p", 1),
        Option("480p", 2),
    )

    /** Sizes are numbers as text; the player maps them to its small/compact/default/large sizes. */
    val SUB_SIZES: List<Option<String>> = listOf(
        Option("کوچک", "30"),
        Option("متوسط", "38"),
        Option("بزرگ", "48"),
        Option("خیلی بزرگ", "58"),
    )

    val SUB_COLORS: List<Option<String>> = listOf(
        Option("سفید", "#FFFFFF"),
        Option("زرد", "#FFEB3B"),
        Option("سبز", "#4CD964"),
        Option("آبی", "#4FC3F7"),
    )

    val SUB_BACKGROUNDS: List<Option<String>> = listOf(
        Option("بدون زمینه", "none"),
        Option("نیمه شفاف", "rgba(0, 0, 0, 0.5)"),
        Option("مشکی", "#000000"),
    )

    val default = PlaySetState()

    private val number = Regex("\\d+(\\.\\d+)?")

    /**
     * Builds a playset from the server's object; null gives [default]. Missing or blank values take
     * the default. A quality of 0 to 2 is kept, and a resolution maps as the player does: up to 500
     * is 2, up to 800 is 1, above is 0. The size goes through [normalizeSubtitleSize]. A color or
     * background equal to an option but for case and spaces becomes that option's value, e.g.
     * "rgba(0,0,0,0.5)" gives "rgba(0, 0, 0, 0.5)"; any other value is kept as sent.
     */
    fun normalizePlayset(json: JSONObject?): PlaySetState {
        if (json == null) return default
        return PlaySetState(
            quality = normalizeQuality(json.text("quality")),
            sizeSubtitle = normalizeSubtitleSize(json.text("size_subtitle")),
            colorSubtitle = matchOption(json.text("color_subtitle"), SUB_COLORS) ?: default.colorSubtitle,
            bgSubtitle = matchOption(json.text("bg_subtitle"), SUB_BACKGROUNDS) ?: default.bgSubtitle,
        )
    }

    /**
     * Always a value of [SUB_SIZES]: the first number in the text (so "38", "38.0" and "38px" all
     * work) snapped to the nearest option, or the default size when there is none.
     * Example: "45" gives "48".
     */
    fun normalizeSubtitleSize(value: String?): String {
        val size = value?.let { number.find(it)?.value?.toFloatOrNull() } ?: return default.sizeSubtitle
        return SUB_SIZES.minByOrNull { abs(it.value.toFloat() - size) }?.value ?: default.sizeSubtitle
    }

    private fun normalizeQuality(value: String?): Int {
        val q = value?.let { number.find(it)?.value?.toFloatOrNull() }?.toInt() ?: return default.quality
        return when {
            q <= 2 -> q
            q <= 500 -> 2
            q <= 800 -> 1
            else -> 0
        }
    }

    private fun matchOption(value: String?, options: List<Option<String>>): String? {
        val key = value?.filterNot { it.isWhitespace() } ?: return null
        return options.firstOrNull { it.value.filterNot { c -> c.isWhitespace() }.equals(key, ignoreCase = true) }?.value ?: value
    }

    private fun JSONObject.text(key: String): String? {
        val value = opt(key)
        if (value == null || value == JSONObject.NULL) return null
        return value.toString().trim().ifEmpty { null }
    }
}
