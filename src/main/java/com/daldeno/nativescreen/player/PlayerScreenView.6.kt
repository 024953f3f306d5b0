package com.daldeno.nativescreen.player

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.daldeno.AppState
import com.daldeno.SessionStore
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.account.AccountParser
import com.daldeno.nativescreen.account.AccountPlayset
import com.daldeno.nativescreen.account.PlaySetState
import com.daldeno.nativescreen.net.FkApiClient
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONArray
import org.json.JSONObject

class PlayerScreenView @JvmOverloads constructor(
    private val ctx: Context,
    private val mode: String,
    private val type: String,
    private val title: String?
) : FrameLayout(ctx) {

    companion object {
        /**
         * These values only label buckets for responsiveSubtitleSizeSp; the drawn size comes from
         * the scale factors there.
         */
        private const val SUBTITLE_SIZE_SMALL = 30
        private const val SUBTITLE_SIZE_COMPACT = 38
        private const val SUBTITLE_SIZE_DEFAULT = 48
        private const val SUBTITLE_SIZE_LARGE = 58
    }

    private var sources: List<SourceItem> = emptyList()
    private var sourceIndex = 0
    private val player = ExoPlayer.Builder(ctx).build()
    private val playerView = PlayerView(ctx).apply {
        useController = true
        player = this@PlayerScreenView.player
        controllerAutoShow = true
        controllerShowTimeoutMs = 4200
        controllerHideOnTouch = true
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        setShowSubtitleButton(false)
    }
    private val loadingView = ProgressBar(ctx)
    private val preparingOverlay = LinearLayout(ctx)
    private val qualityLabel: TextView? = TextView(ctx)
    private val qualityDubbedBadge = TextView(ctx)
    private val episodesBtn =
        FrameLayout(ctx)
    private val nextEpBtn =
        FrameLayout(ctx)
    private val titleView = TextView(ctx)

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val subtitleTypefaceCache = HashMap<String, Typeface?>()

    private var playPart = -1
    private var playSeason = -1
    private var isSwitchingQuality = false
    private var isEpisodeTransitioning = false
    private var playset = PlaySetState()
    private var playsetLoaded = false
    private var qualityTouched = false
    private var subChoice = SubChoice.OFF
    private var subColor: String? = null
    private var subSize: Float = 16f
    private var subBg: String? = null
    private var subFont: String? = null
    private var lastSavePosSec = -1L
    private var destroyed = false
    private var seriesBounds: SeriesBounds? = null
    private var preferredEpisodeQuality: Int? = null
    private var preferredEpisodeDubbed: Boolean? = null
    private var forceEpisodeStartFromZeroOnce: Boolean = false

    private fun updateTitle() {
        val baseTitle = if (title.isNullOrBlank()) "پخش" else title
        // Season and part are zero-based and shown as 1-based; -1 means not set, and then only the
        // base title is shown.
        titleView.text = if (type == "series" && playSeason >= 0 && playPart >= 0) {
            "$baseTitle • فصل ${(playSeason + 1)} قسمت ${(playPart + 1)}"
        } else {
            baseTitle
        }
    }

    private fun updateQualityButton() {
        val active = sources.getOrNull(sourceIndex)
        // Falls back to the plain label, then to "Q" when no source is active.
        val qLabel = active?.qualityLabel ?: active?.label ?: "Q"
        qualityLabel?.text = qLabel
        qualityDubbedBadge.visibility = if (active?.isDubbed == true) View.VISIBLE else View.GONE
    }

    private fun selectSource(idx: Int) {
        if (idx !in sources.indices) return
        val target = sources[idx]
        // For series the chosen quality and dubbing are kept so the next episode can prefer the
        // same kind of source.
        if (type == "series") {
            preferredEpisodeQuality = target.qualityNum
            preferredEpisodeDubbed = target.isDubbed
        }
        // Position is read before playSource so the new quality resumes at the same point.
        val position = player.currentPosition
        isSwitchingQuality = true
        loadingView.visibility = View.VISIBLE
        preparingOverlay.visibility = View.GONE
        playSource(target, position)
        // Only sources with a numeric quality are saved to the playset and mark the quality as
        // user-chosen.
        target.qualityNum?.let { q ->
            val value = qualityToPlaysetValue(q)
            playset = playset.copy(quality = value)
            qualityTouched = true
            savePlayset("quality", value.toString())
        }
    }
    private fun goNextEpisode() {
        playNextEpisodeIfAvailable(forceStartFromZero = false)
    }

    private fun playNextEpisodeIfAvailable(forceStartFromZero: Boolean): Boolean {
        val bounds = seriesBounds ?: return false
        val nextPos = nextEpisode(bounds, playSeason, playPart) ?: return false
        // This check comes after the bounds checks, so true still means a next episode exists; a
        // call during a transition does not restart loading.
        if (isEpisodeTransitioning) return true
        rememberEpisodeSourcePreference()
        isEpisodeTransitioning = true
        forceEpisodeStartFromZeroOnce = forceStartFromZero
        playSeason = nextPos.first
        playPart = nextPos.second
        // -1 means no position has been saved yet for the newly selected episode.
        lastSavePosSec = -1L
        loadSources()
        return true
    }

    private fun hasNextEpisode(): Boolean {
        val bounds = seriesBounds ?: return false
        return nextEpisode(bounds, playSeason, playPart) != null
    }

    private fun updateEpisodeButtonsVisibility() {
        val episodesAllowed = type == "series" && mode == "online"
        nextEpBtn.visibility = if (episodesAllowed && hasNextEpisode()) View.VISIBLE else View.GONE
        episodesBtn.visibility = if (episodesAllowed) View.VISIBLE else View.GONE
    }

    private fun loadPlayset() {
        val session = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it } ?: return
        if (AppState.apiBase.isNullOrBlank()) return
        submitExecutorTask(allowWhenDestroyed = false, taskName = "loadPlayset") {
        try {
            val response = FkApiClient.signedRequest(
                apiBase = AppState.apiBase!!,
                endpointPath = "/getPlaySet",
                method = "GET",
                headers = mapOf(
                    "x-fk-user-id" to session.userId.toString(),
                    "x-fk-session" to session.sessionToken
                )
            )
            val parsed = AccountParser.parsePlayset(response)
            // Parsing runs on the worker thread, but player and view state are only changed after
            // posting to the main thread.
            mainHandler.post {
                if (parsed != null) {
                    playset = parsed
                    playsetLoaded = true
                    subColor = parsed.colorSubtitle
                    val sizeNorm = AccountPlayset.normalizeSubtitleSize(playset.sizeSubtitle)
                    playset = playset.copy(sizeSubtitle = sizeNorm)
                    // A size that is not a number keeps the current subSize.
                    subSize = playset.sizeSubtitle.toFloatOrNull() ?: subSize
                    subBg = playset.bgSubtitle
                    applySubtitleStyle()
                    updateQualityButton()
                    // Auto-picks a source from the saved quality only while the user has not
                    // chosen one in this session.
                    if (sources.isNotEmpty() && !qualityTouched) {
                        val idx = pickBestSourceIndexByPlayset(sources, playset.quality)
                        if (idx != sourceIndex && idx >= 0) selectSource(idx)
                    }
                }
            }
        } catch (_: Throwable) {
        }
        }
    }

    private fun savePlayset(key: String, value: String) {
        val session = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it } ?: return
        if (AppState.apiBase.isNullOrBlank()) return
        submitExecutorTask(allowWhenDestroyed = false, taskName = "savePlayset") {
        try {
            val body = JSONObject().apply {
                put("key", key)
                put("value", value)
            }.toString()
            FkApiClient.signedRequest(
                apiBase = AppState.apiBase!!,
                endpointPath = "/SavePlaysetByKey",
                method = "POST",
                headers = mapOf(
                    "x-fk-user-id" to session.userId.toString(),
                    "x-fk-session" to session.sessionToken
                ),
                body = body
            )
        } catch (_: Throwable) {
        }
        }
    }

    private fun submitExecutorTask(
        allowWhenDestroyed: Boolean = false,
        taskName: String,
        block: () -> Unit
    ) {
        // Checked here and again inside the task, because the view may be destroyed while the task
        // waits in the queue.
        if (destroyed && !allowWhenDestroyed) return
        try {
            executor.execute {
                if (destroyed && !allowWhenDestroyed) return@execute
                block()
            }
        } catch (_: RejectedExecutionException) {
            Log.w("DaldeNo", "Skipped executor task after shutdown: $taskName")
        }
    }

    private fun applySubtitleSelection() {
        val builder = player.trackSelectionParameters.buildUpon()
        when (subChoice) {
            SubChoice.OFF -> {
                // Off both disables text tracks and clears the preferred language.
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                builder.setPreferredTextLanguage(null)
            }
            SubChoice.FA -> {
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                builder.setPreferredTextLanguage("fa")
            }
            SubChoice.EN -> {
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                builder.setPreferredTextLanguage("en")
            }
        }
        player.trackSelectionParameters = builder.build()
    }

    private fun applySubtitleStyle() {
        val subtitle = playerView.subtitleView ?: return
        val textColor = parseColorSafe(subColor, Color.WHITE)
        val bgColor = parseColorSafe(subBg, Color.TRANSPARENT)
        val requestedTypeface = resolveSubtitleTypeface()
        // Embedded styles and sizes are turned off so the playset colors and size always win over
        // the subtitle file.
        subtitle.setApplyEmbeddedStyles(false)
        subtitle.setApplyEmbeddedFontSizes(false)
        subtitle.setStyle(
            CaptionStyleCompat(
                textColor,
                bgColor,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_NONE,
                Color.TRANSPARENT,
                requestedTypeface
            )
        )
        subtitle.setFixedTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            responsiveSubtitleSizeSp()
        )
        // Only the bottom padding changes; the other sides are kept.
        subtitle.setPadding(
            subtitle.paddingLeft,
            subtitle.paddingTop,
            subtitle.paddingRight,
            dp(10)
        )
    }

    private fun responsiveSubtitleSizeSp(): Float {
        // Height falls back from the player view to this view to the screen, and is floored at 1
        // so the size is never zero. Example: 1080 px at the default bucket (0.038) with density ×
        // fontScale of 2 gives 1080 × 0.038 / 2 ≈ 20.5 sp.
        val height = (playerView.height.takeIf { it > 0 } ?: this.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels)
            .coerceAtLeast(1)
        val scale = when (subtitleSizeBucket()) {
            SUBTITLE_SIZE_SMALL -> 0.024f
            SUBTITLE_SIZE_COMPACT -> 0.031f
            SUBTITLE_SIZE_DEFAULT -> 0.038f
            SUBTITLE_SIZE_LARGE -> 0.045f
            else -> 0.033f
        }
        // SP is scaled again by density and fontScale when drawn, so dividing by them keeps the
        // text a fixed share of the height. The floor of 1 stops low-density screens from
        // enlarging it.
        val density = (resources.displayMetrics.density *
            resources.configuration.fontScale).coerceAtLeast(1f)
        val rawSp = (height * scale) / density
        // Final size always stays between 16 and 52 sp, whatever the height or bucket.
        return rawSp.coerceIn(16f, 52f)
    }

    /**
     * Maps the saved size to one of four buckets: up to 34 is small, up to 43 compact, up to 53
     * default, anything larger is large.
     */
    private fun subtitleSizeBucket(): Int {
        return when {
            subSize <= 34f -> SUBTITLE_SIZE_SMALL
            subSize <= 43f -> SUBTITLE_SIZE_COMPACT
            subSize <= 53f -> SUBTITLE_SIZE_DEFAULT
            else -> SUBTITLE_SIZE_LARGE
        }
    }

    private fun resolveSubtitleTypeface(): Typeface {
        val fontName = subFont?.trim().orEmpty()
        if (fontName.isEmpty()) return NativeFonts.medium(ctx)
        val cached = subtitleTypefaceCache[fontName]
        // A stored null is treated like a miss.
        if (cached != null) return cached
        val loaded = runCatching {
            Typeface.createFromAsset(ctx.assets, fontName)
        }.getOrNull()
        subtitleTypefaceCache[fontName] = loaded
        return loaded ?: NativeFonts.medium(ctx)
    }

    private fun buildSubtitleConfigs(source: SourceItem): List<MediaItem.SubtitleConfiguration> {
        val configs = mutableListOf<MediaItem.SubtitleConfiguration>()
        val fa = source.faSub
        val en = source.enSub
        // Blank subtitle URLs are skipped; Persian is flagged as the default track and English is
        // not.
        if (!fa.isNullOrBlank()) {
            configs.add(
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(fa))
                    .setMimeType(PlayerRecoveryPolicy.subtitleMimeType(fa))
                    .setLanguage("fa")
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build()
            )
        }
        if (!en.isNullOrBlank()) {
            configs.add(
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(en))
                    .setMimeType(PlayerRecoveryPolicy.subtitleMimeType(en))
                    .setLanguage("en")
                    .setSelectionFlags(0)
                    .build()
            )
        }
        return configs
    }

    private fun currentSource(): SourceItem? = sources.getOrNull(sourceIndex)

    /**
     * The top-level currentTime is preferred, then data.currentTime; missing or non-positive
     * values give 0.
     */
    private fun extractTopResume(root: Any): Long {
        val obj = root as? JSONObject ?: return 0L
        val top = obj.optLong("currentTime", 0L)
        if (top > 0L) return top
        val data = obj.optJSONObject("data") ?: return 0L
        return data.optLong("currentTime", 0L).takeIf { it > 0L } ?: 0L
    }

    private fun normalizeMovieSources(raw: Any?, apiBase: String): List<SourceItem> {
        if (raw == null) return emptyList()
        // A missing status counts as true; only an explicit false gives no sources.
        if (raw is JSONObject && !raw.optBoolean("status", true)) return emptyList()

        if (raw is JSONObject) {
            // For each quality the keys "1080", "1080p" and "q1080" are tried in that order; the
            // list runs from highest to lowest quality.
            val map = listOf("1080", "720", "480")
            val fromMap = map.mapNotNull { q ->
                val link = resolveHttpUrl(raw.optString(q, raw.optString("${q}p", raw.optString("q$q", ""))), apiBase)
                    ?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                SourceItem(link = link, label = q, qualityNum = q.toIntOrNull(), isDefault = false)
            }
            // An object with none of these keys ends up with an empty list, since only arrays are
            // read below.
            if (fromMap.isNotEmpty()) return fromMap
        }

        if (raw is JSONArray) {
            return (0 until raw.length()).mapNotNull { i ->
                val obj = raw.optJSONObject(i) ?: return@mapNotNull null
                // The first non-blank of link, url, src and file is used; entries with no
                // resolvable link are skipped.
                val link = resolveHttpUrl(firstNonBlank(obj.optString("link"), obj.optString("url"), obj.optString("src"), obj.optString("file")), apiBase)
                link ?: return@mapNotNull null
                val quality = parseQualityNum(obj.optString("quality"))
                // The label is the parsed quality number, or the raw quality text, or a fixed
                // default text when the key is absent.
                val label = quality?.toString() ?: obj.optString("quality", "کیفیت")
                val isDefault = obj.optBoolean("default", false)
                val isDubbed = isDubbedType(obj.optString("type"))
                val faSub = resolveHttpUrl(obj.optString("faSub"), apiBase).orEmpty()
                // "EnSub" is read before "enSub".
                val enSub = resolveHttpUrl(obj.optString("EnSub", obj.optString("enSub")), apiBase).orEmpty()
                val resume = obj.optLong("currentTime", 0L)
                val colorValue = obj.optString("color").takeIf { it.isNotBlank() }
                val sizeValue = obj.optString("size").takeIf { it.isNotBlank() }
                val bgValue = obj.optString("bg").takeIf { it.isNotBlank() }
                val fontValue = obj.optString("font").takeIf { it.isNotBlank() }
                SourceItem(
                    link = link,
                    label = label,
                    qualityNum = quality,
                    isDefault = isDefault,
                    isDubbed = isDubbed,
                    faSub = faSub,
                    enSub = enSub,
                    resumeSeconds = resume,
                    color = colorValue,
                    size = sizeValue,
                    bg = bgValue,
                    font = fontValue
                )
            }
        }
        return emptyList()
    }

    private enum class SubChoice { OFF, FA, EN }
}
