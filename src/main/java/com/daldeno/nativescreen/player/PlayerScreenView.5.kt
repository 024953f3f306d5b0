package com.daldeno.nativescreen.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.daldeno.AppState
import com.daldeno.R
import com.daldeno.SessionStore
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.account.AccountPlayset
import com.daldeno.nativescreen.account.PlaySetState
import com.daldeno.nativescreen.net.FkApiClient
import org.json.JSONObject

/*
 * This file shows one part of the PlayerScreenView class: starting playback of a
 * chosen source, loading online sources and the play links for a post or series
 * episode, the playback and save timers, and the time display. The members below
 * are declared in other parts of the class and are used by this part:
 *
 *   private fun scheduleHide()
 *   private fun noteInteraction()
 *   private fun showInitialLoading()
 *   private fun updateTitle()
 *   private fun updateQualityButton()
 *   private fun updateEpisodeButtonsVisibility()
 *   private fun submitExecutorTask(allowWhenDestroyed: Boolean, taskName: String, block: () -> Unit)
 *   private fun applySubtitleSelection()
 *   private fun applySubtitleStyle()
 *   private fun buildSubtitleConfigs(source: SourceItem): List<MediaItem.SubtitleConfiguration>
 *   private fun extractTopResume(root: Any?): Long
 *   private fun normalizeMovieSources(raw: Any?, apiBase: String): List<SourceItem>
 *   private fun normalizeEpisodeQualities(list: JSONArray, apiBase: String): List<SourceItem>
 *   private fun pickSeriesEpisode(raw: Any?, wantedSeason: Int, wantedPart: Int): EpisodePick?
 *   private fun parseQualityNum(v: String?): Int?
 *   private fun sortSourcesForMenu(list: List<SourceItem>): List<SourceItem>
 *   private fun pickBestSourceIndexForEpisodeTransition(list: List<SourceItem>): Int
 *   private fun pickBestSourceIndexByPlayset(list: List<SourceItem>, q: Int): Int
 *   private fun formatTimeMs(ms: Long): String
 *   private fun coerceHasSub(v: String): Boolean
 *   private class EpisodePick
 *   private class SeriesBounds
 *   class SourceItem
 */
class PlayerScreenView : FrameLayout {
  private val ctx: Context

  private val mode: String?
  private val postId: Long
  private val type: String?
  private val season: Int
  private val part: Int
  private val subscriberStatus: String?

  private val playerView: PlayerView
  private val playIcon: ImageView?
  private val fullscreenIcon: ImageView?
  private val timeBar: DefaultTimeBar
  private val timeSeenView: TextView
  private val timeTotalView: TextView
  private val preparingOverlay: LinearLayout
  private val errorOverlay: LinearLayout
  private val errorText: TextView

  private val loadingView: ProgressBar

  private val mainHandler = Handler(Looper.getMainLooper())
  private var destroyed = false
  private var initialLoad = true
  private var isScrubbing = false
  private var displayTimeMs = 0L
  private var timeTicker: Runnable? = null
  private var saveTicker: Runnable? = null

  private var lastSavePosSec: Long = -1L
  private var lastSaveAtMs: Long = 0L

  // When set, the next episode load ignores any resume position; cleared after that load.
  private var forceEpisodeStartFromZeroOnce: Boolean = false

  // Target of the last manual seek; for a short while it is preferred over the player
  // position when saving progress.
  private var lastSeekRequestMs: Long = -1L
  private var lastSeekAtElapsedMs: Long = 0L

  private var seriesBounds: SeriesBounds? = null

  private var sources: List<SourceItem> = emptyList()
  private var sourceIndex: Int = 0

  // Season and episode currently playing
  private var playSeason: Int = 0
  private var playPart: Int = 0

  // Set while an episode transition is in progress
  private var isEpisodeTransitioning: Boolean = false

  // Set while a quality switch is in progress
  private var isSwitchingQuality: Boolean = false

  // Automatic playback retry state. A manual retry resets it.
  private var playbackRetryCount: Int = 0
  private var playbackRetryRunnable: java.lang.Runnable? = null

  // Playback settings from the account playset
  private var playset: PlaySetState = AccountPlayset.default
  private var playsetLoaded: Boolean = false

  // Selected subtitle track
  private enum class SubChoice { OFF, FA, EN }
  private var subChoice: SubChoice = SubChoice.OFF

  // User explicitly changed subtitle: don't override on source switch.
  private var subTouched: Boolean = false

  // Subtitle style
  private var subSize: Float = AccountPlayset.defaults.subtitleSize.toFloat()
  private var subColor: String? = null
  private var subBg: String? = null
  private var subFont: String? = null
  private var isFullscreen: Boolean = false

  private var playRate: Float = 1.0f


  private val player: ExoPlayer

  /**
   * All UI work here goes through mainHandler, so this can run off the main thread.
   */
  private fun loadOnline() {
    val pid = postId
    val t = type
    if (pid <= 0L || t.isNullOrBlank()) {
      mainHandler.post { showError("اطلاعات ناقص") }
      return
    }

    // The stored session is loaded only when AppState has none, and the result is cached there.
    val s = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it }
    if (s == null) {
      mainHandler.post { showError("لاگین نیستی") }
      return
    }

    if (s.userId <= 0L) {
      mainHandler.post { showError("لاگین نیستی") }
      return
    }

    // subscriber required
    val status = subscriberStatus
    // A null status skips the subscription check.
    if (status != null && !coerceHasSub(status)) {
      mainHandler.post { showError("اشتراک نداری") }
      return
    }

    val base = AppState.apiBase
    if (base.isNullOrBlank()) {
      mainHandler.post { showError("آدرس سرور یافت نشد") }
      return
    }

    try {
      val headers = buildMap {
        // The user and session headers are sent together, and only when a token exists.
        if (s.sessionToken.isNotBlank()) {
          put("x-fk-user-id", s.userId.toString())
          put("x-fk-session", s.sessionToken)
        }
      }

      val reqBody = JSONObject()
        .put("userID", s.userId)
        .put("postID", postId)
        .put("type", type)

      // Selected season and episode
      reqBody.put("season", playSeason)
      reqBody.put("episode", playPart)

      val bodyText = reqBody.toString()

      val raw = FkApiClient.signedRequest(
        base, "/PlayLinks", "POST", headers = headers, body = bodyText
      )

      val json = try {
        org.json.JSONTokener(raw).nextValue()
      } catch (_: Throwable) {
        null
      }

      val topResume = extractTopResume(json)

      // The payload may be wrapped in "data" or "result". If neither is present, the object itself
      // is used.
      var root = json
      if (root is JSONObject) {
        root = root.opt("data") ?: root.opt("result") ?: root
      }

      if (root is JSONObject) {
        // A missing "status" counts as success. Only an explicit false stops here.
        val ok = root.optBoolean("status", true)
        if (!ok) {
          val msg = root.optString("message").ifBlank { "لینک پخش پیدا نشد" }
          mainHandler.post { showError(msg) }
          return
        }
      }

      if (type == "post") {
        sources = normalizeMovieSources(root, base)
        sources = sortSourcesForMenu(sources)
        sourceIndex = pickBestSourceIndexByPlayset(sources, playset.quality)
        val picked = sources.getOrNull(sourceIndex)
        if (picked == null) {
          mainHandler.post { showError("لینک پخش پیدا نشد") }
          return
        }
        // Resume values are in seconds. A positive top-level resume overrides the source's own
        // value.
        val startAtSec = if (topResume > 0) topResume else picked.resumeAt
        mainHandler.post { playSource(picked, startAtSec * 1000L) }
      } else {
        val picked = pickSeriesEpisode(root, playSeason, playPart)
        if (picked == null) {
          mainHandler.post { showError("قسمت یافت نشد") }
          return
        }
        // The picked episode can differ from the requested one, so the playing season and part
        // follow it.
        playSeason = picked.season
        playPart = picked.part
        seriesBounds = picked.bounds

        sources = normalizeEpisodeQualities(picked.qualities, base)
        sources = sortSourcesForMenu(sources)
        sourceIndex = pickBestSourceIndexForEpisodeTransition(sources)
        val src = sources.getOrNull(sourceIndex)
        if (src == null) {
          mainHandler.post { showError("لینک پخش پیدا نشد") }
          return
        }
        // A stored resume point is used only when it has no episode or belongs to this episode.
        val resumeMatches = src.resumeSeason == null || src.resumePart == null ||
          (src.resumeSeason == playSeason && src.resumePart == playPart)
        // Precedence is source resume, then top-level resume, then episode resume. A resume stored
        // for another episode gives 0.
        val _normalResume = if (!resumeMatches) {
          0L
        } else if (src.resumeAt > 0L) {
          src.resumeAt
        } else if (topResume > 0L) {
          topResume
        } else if (picked.resumeAt > 0L) {
          picked.resumeAt
        } else 0L
        // Start from zero once when requested
        val _resumeForThisLoad = if (forceEpisodeStartFromZeroOnce) {
          0L
        } else {
          _normalResume
        }

        // This is reached only after a source was found. The error returns above leave the flag
        // set for the next load.
        forceEpisodeStartFromZeroOnce = false

        mainHandler.post { playSource(src, _resumeForThisLoad * 1000L) }
      }
    } catch (_: Throwable) {
      mainHandler.post { showError("لینک پخش پیدا نشد") }
    }
  }

  private fun playSource(source: SourceItem, startMs: Long, autoPlay: Boolean = true) {
    if (destroyed) return
    isEpisodeTransitioning = false
    isSwitchingQuality = false
    // A new source starts with a fresh retry budget, and any pending automatic retry is dropped.
    playbackRetryCount = 0
    cancelPlaybackRetry()
    errorOverlay.visibility = View.GONE
    if (initialLoad) {
      showInitialLoading()
    } else {
      preparingOverlay.visibility = View.GONE
      loadingView.visibility = View.VISIBLE
    }

    // A source not in the list gives -1, which becomes index 0.
    sourceIndex = sources.indexOf(source).coerceAtLeast(0)

    // A fresh prepare discards any pending seek target.
    lastSeekRequestMs = -1L
    lastSeekAtElapsedMs = 0L
    updateQualityButton()
    updateTitle()
    updateEpisodeButtonsVisibility()

    val subs = buildSubtitleConfigs(source)

    val mediaItem = MediaItem.Builder()
      .setUri(Uri.parse(source.uri))
      .setSubtitleConfigurations(subs)
      .build()

    player.setMediaItem(mediaItem)
    player.prepare()

    // The seek goes after prepare, so it applies to the new item.
    if (startMs > 0) player.seekTo(startMs)

    player.playWhenReady = autoPlay

    // Subtitle look comes from the source only when no playset was loaded.
    player.playbackParameters = androidx.media3.common.PlaybackParameters(playRate)
    if (!playsetLoaded) {
      source.subColor?.let { subColor = it }
      source.subSize?.let { subSize = AccountPlayset.normalizeSubtitleSize(it).toFloat() }
      source.subBg?.let { subBg = it }
      // Unlike the other fields, the font is replaced even when the source has none.
      subFont = source.subFont
    }
    // Default to the Persian subtitle when the source has one, unless the user already picked one.
    if (!subTouched) {
      subChoice = if (!source.faSub.isNullOrBlank()) SubChoice.FA else SubChoice.OFF
    }
    applySubtitleStyle()
    applySubtitleSelection()

    startTicker()

    startSaveTicker()
  }

  private fun updatePlayState() {
    val icon = if (player.isPlaying) R.drawable.ic_player_pause else R.drawable.ic_player_play
    playIcon?.setImageResource(icon)
  }

  private fun updateTimeUi() {
    // While dragging, don't overwrite position with delayed player clock, otherwise seek-preview jitters.
    val current = if (isScrubbing) displayTimeMs else player.currentPosition
    // An unknown duration is negative and shows as 0.
    val duration = player.duration.coerceAtLeast(0)
    val buffered = player.bufferedPosition.coerceAtLeast(0)

    timeBar.setDuration(duration.toLong())
    if (!isScrubbing) {
      timeBar.setPosition(current.toLong())
    }
    timeBar.setBufferedPosition(buffered.toLong())

    timeSeenView.text = formatTimeMs(current)
    timeTotalView.text = formatTimeMs(duration)
  }

  private fun togglePlayPause() {
    // This checks isPlaying, not playWhenReady. While buffering with playWhenReady already true, a
    // press leaves it true.
    if (player.isPlaying) player.playWhenReady = false else player.playWhenReady = true
    updatePlayState()
  }

  private fun toggleFullscreen() {
    isFullscreen = !isFullscreen
    // ZOOM fills the view and may crop, while FIT letterboxes.
    playerView.resizeMode = if (isFullscreen) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
    fullscreenIcon?.setImageResource(if (isFullscreen) R.drawable.ic_player_minimize else R.drawable.ic_player_fullscreen)
    noteInteraction()
    scheduleHide()
  }

  private fun seekBy(deltaMs: Long) {
    val duration = player.duration
    // With an unknown duration, only the lower bound 0 is enforced.
    val next = if (duration > 0) {
      (player.currentPosition + deltaMs).coerceIn(0, duration)
    } else {
      (player.currentPosition + deltaMs).coerceAtLeast(0)
    }
    // Store the requested target so the online save ticker does not write the old position.
    lastSeekRequestMs = next.coerceAtLeast(0L)
    lastSeekAtElapsedMs = android.os.SystemClock.elapsedRealtime()
    player.seekTo(next)
  }

  private fun showError(msg: String, allowRetry: Boolean = false) {
    isEpisodeTransitioning = false
    errorText.text = UserVisibleError.sanitize(msg, "خطا در پخش")
    errorOverlay.visibility = View.VISIBLE
    // Only retryable errors take focus, so the retry action can be reached.
    errorOverlay.isFocusable = allowRetry
    errorOverlay.isFocusableInTouchMode = allowRetry
    // Focus is requested in a post so it runs after the overlay becomes visible.
    if (allowRetry) errorOverlay.post { errorOverlay.requestFocus() }
    preparingOverlay.visibility = View.GONE
    loadingView.visibility = View.GONE
  }

  private fun retryPlayback(manual: Boolean) {
    // Without a current item there is nothing to re-prepare.
    if (destroyed || player.currentMediaItem == null) return
    if (manual) {
      playbackRetryCount = 0
      cancelPlaybackRetry()
    }
    // The position is read before prepare so playback resumes where it failed.
    val keepMs = player.currentPosition.coerceAtLeast(0L)
    errorOverlay.visibility = View.GONE
    preparingOverlay.visibility = View.GONE
    loadingView.visibility = View.VISIBLE
    player.prepare()
    if (keepMs > 0L) player.seekTo(keepMs)
    player.playWhenReady = true
  }

  private fun cancelPlaybackRetry() {
    playbackRetryRunnable?.let(mainHandler::removeCallbacks)
    playbackRetryRunnable = null
  }

  private fun startSaveTicker() {
    // Progress is saved only in online mode.
    if (mode != "online") return

    // Any earlier chain is removed first so two save tickers never run at once.
    saveTicker?.let { mainHandler.removeCallbacks(it) }
    // A missing setting means 600 s, and the value is clamped to 60..3600 s. Each run adds 0–15 s
    // of random delay, so a 600 s interval fires 600–615 s apart.
    val intervalSec = (AppState.saveIntervalSec ?: 600).coerceIn(60, 3600)
    val interval = intervalSec * 1000L

    saveTicker = object : Runnable {
      override fun run() {
        if (destroyed) return
        maybeSavePlayData(false)
        // The ticker reposts itself on every run. Once destroyed it returns without reposting, so
        // the chain ends.
        mainHandler.postDelayed(this, interval + kotlin.random.Random.nextLong(0, 15_000))
      }
    }

    // The first save waits a full interval, so a freshly started source is never saved right away.
    mainHandler.postDelayed(saveTicker!!, interval + kotlin.random.Random.nextLong(0, 15_000))
  }

  private fun stopSaveTicker() {
    saveTicker?.let { mainHandler.removeCallbacks(it) }
    saveTicker = null
  }

  private fun maybeSavePlayData(force: Boolean) {
    if (mode != "online") return
    val apiBase = AppState.apiBase ?: return
    val s = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it } ?: return
    if (s.userId <= 0L || s.sessionToken.isBlank()) return

    val durMs = player.duration
    // An unknown duration is negative in Media3, so nothing is saved until the length is known.
    if (durMs <= 0L) return

    // During the 7 s after a manual seek, this saves the larger of the player position and the
    // seek target, because the player can still report the pre-seek position. Seeking to 120000
    // while the player still reports 95000 saves 120 s.
    val posMs = run {
      val now = android.os.SystemClock.elapsedRealtime()
      val req = lastSeekRequestMs
      val recentSeek = req >= 0L && (now - lastSeekAtElapsedMs) <= 7_000L
      if (recentSeek) player.currentPosition.coerceAtLeast(req) else player.currentPosition
    }.coerceAtLeast(0L)

    val posSec = (posMs / 1000L).coerceAtLeast(0L)
    // The duration is floored at 1 s, so a clip shorter than a second still sends a positive
    // duration.
    val durSec = (durMs / 1000L).coerceAtLeast(1L)

    if (!force) {
      // A non-forced save never writes position 0.
      if (posSec <= 0L) return
      val last = lastSavePosSec
      // A save that is not forced needs at least 30 s of progress since the last save. With last =
      // 100, a position of 125 is skipped and 130 is saved. Moving backwards gives a negative gap,
      // so it is skipped too.
      if (last >= 0L && (posSec - last) < 30L) return
    }

    lastSavePosSec = posSec
    lastSaveAtMs = android.os.SystemClock.elapsedRealtime()
    // Quality is taken from qualityNum, then parsed from the label, then falls back to 0.
    val curQ: Int = sources.getOrNull(sourceIndex)?.qualityNum ?: parseQualityNum(sources.getOrNull(sourceIndex)?.qualityLabel).let { it ?: 0 }
    // Movies always send season and part as 0.
    val sSeason: Int = if (type == "series") playSeason else 0
    val sEpisode: Int = if (type == "series") playPart else 0


    // Every value is captured above on this thread, so the task never reads the player or mutable
    // fields. It may run after destroy so a final forced save still reaches the server.
    submitExecutorTask(allowWhenDestroyed = true, taskName = "savePlayData") {
      try {
        val headers = buildMap {
          put("x-fk-user-id", s.userId.toString())
          put("x-fk-session", s.sessionToken)
        }

        val bodyJson = JSONObject()
          .put("userID", s.userId)
          .put("postID", postId)
          .put("current_time", posSec)
          .put("duration", durSec)
          .put("season", sSeason)
          .put("part", sEpisode)
          .put("quality", curQ)

        val bodyText = bodyJson.toString()

        FkApiClient.signedRequest(apiBase, "/SavePlayData", "POST", headers = headers, body = bodyText)
      } catch (_: Throwable) {
        // silent fail
      }
    }
  }

  private fun startTicker() {
    // Any earlier chain is removed first so two time tickers never run at once.
    timeTicker?.let { mainHandler.removeCallbacks(it) }
    timeTicker = object : Runnable {
      override fun run() {
        if (destroyed) return
        updateTimeUi()
        // The time display refreshes every 500 ms.
        mainHandler.postDelayed(this, 500)
      }
    }
    // The first update runs immediately rather than after a delay.
    mainHandler.post(timeTicker!!)
  }

}
