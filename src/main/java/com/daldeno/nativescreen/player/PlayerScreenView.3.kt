package com.daldeno.nativescreen.player

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar

/**
 * Also receives key events itself through the listener set in bindEvents, so media keys and Back
 * are routed here even when no child handles them.
 */
@UnstableApi
@SuppressLint("SetTextI18n")
class PlayerScreenView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val mainHandler    = Handler(Looper.getMainLooper())
    private val postId: Long
    private var sources: List<SourceItem>
    private val title: String?
    private val onClose: (() -> Unit)?
    private val onOpenEpisodes: ((Long, String, String, Int, Int) -> Unit)?
    private val subscriberStatus: String
    private var playSeason = 0
    private var playPart   = 0

    private lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    private lateinit var preparingOverlay: LinearLayout
    private lateinit var loadingView: ProgressBar
    private lateinit var errorOverlay: LinearLayout
    private lateinit var surfaceCatcher: TextView
    private lateinit var hud: FrameLayout
    private lateinit var backBtn: TextView

    // ── Cinema control bar ───────────────────────────────────────────────────
    private lateinit var timeBar: DefaultTimeBar
    private lateinit var rewBtn: FrameLayout
    private lateinit var playBtn: FrameLayout
    private lateinit var ffBtn: FrameLayout
    private lateinit var nextEpBtn: FrameLayout
    private lateinit var speedBtn: FrameLayout
    private lateinit var qualityBtn: FrameLayout
    private lateinit var settingsBtn: FrameLayout
    private lateinit var episodesBtn: FrameLayout
    private lateinit var fullscreenBtn: FrameLayout

    // ── Popup panels ─────────────────────────────────────────────────────────
    private lateinit var panelWrap: FrameLayout
    private lateinit var qualityPanel: LinearLayout
    private lateinit var speedPanel: LinearLayout
    private lateinit var settingsPanel: LinearLayout

    /**
     * The open panel, or null for none. While one is open, auto-hide stays off, the HUD cannot
     * take focus, and Back only closes the panel.
     */
    private enum class Panel { QUALITY, SPEED, SETTINGS }
    private var panel: Panel? = null
    private var lastPanelAnchor: View? = null
    /**
     * Whether playback was running before the first panel of a sequence opened, so closing
     * restores it.
     */
    private var panelWasPlaying = false

    // ── Visibility & autohide ─────────────────────────────────────────────────
    private var controlsVisible        = false
    private var controlsSuppressed     = false
    private var initialLoad            = false
    private var hideRunnable: Runnable? = null
    /** آخرین تعامل واقعی کاربر. */
    private var lastInteractionAt = 0L
    /**
     * Counts automatic retries since the last STATE_READY. At most 4 are scheduled per run of
     * failures.
     */
    private var playbackRetryCount = 0
    private var playbackRetryRunnable: Runnable? = null
    /** سک‌بار تنها وقتی روشن است که کاربر صریحاً با کنترلرها کار می‌کند. */
    private var isScrubbing = false
    /** آخرین ارتفاع PlayerView؛ با تغییر آن سبک زیرنویس دوباره اعمال می‌شود. */
    private var lastSubtitleViewHeight = 0
    /** وضعیت پخش قبل از لمس سک‌بار. */
    private var scrubWasPlaying = false
    private var displayTimeMs = 0L
    private var lastSeekRequestMs = 0L
    /** زمان آخرین درخواست seek (elapsedRealtime). */
    private var lastSeekAtElapsedMs = 0L

    private var isPrepared     = false
    private var destroyed      = false
    private var settingsInitialFocusPending = false
    private var settingsPendingFocusValue: Any? = null

    // ── Event binding ─────────────────────────────────────────────────────────
    private fun bindEvents() {
        // Restyles subtitles only when the height is real (> 0) and has changed, so ordinary
        // relayouts at the same size are skipped.
        playerView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val h = playerView.height
            if (h > 0 && h != lastSubtitleViewHeight) {
                lastSubtitleViewHeight = h
                applySubtitleStyle()
            }
        }

        surfaceCatcher.setOnClickListener { showControls(true) }
        errorOverlay.setOnClickListener {
            retryPlayback(manual = true)
        }
        errorOverlay.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    retryPlayback(manual = true)
                    true
                }
                else -> false
            }
        }

        surfaceCatcher.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Back به Activity پاس داده می‌شود.
            if (keyCode == KeyEvent.KEYCODE_BACK) return@setOnKeyListener false
            // دکمه‌های صدا نباید HUD را بیدار کنند.
            if (isVolumeKey(keyCode)) return@setOnKeyListener false
            showControls(true)
            true
        }

        // Key routing depends on state. With a panel open, only Back is consumed (it closes the
        // panel). With controls hidden, any key except Back wakes them. With controls shown, Back
        // and the play keys are handled here.
        setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when {
                panel != null -> when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> { closePanel(); true }
                    else -> false
                }
                !controlsVisible -> when {
                    // Back به Activity پاس داده می‌شود.
                    keyCode == KeyEvent.KEYCODE_BACK -> false
                    else -> { showControls(true); true }
                }
                else -> when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> handleBackPressed()
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        noteInteraction(); togglePlayPause(); scheduleHide(); true
                    }
                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                        noteInteraction(); player.playWhenReady = true; scheduleHide(); true
                    }
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        noteInteraction(); player.playWhenReady = false; scheduleHide(); true
                    }
                    else -> false
                }
            }
        }

        backBtn.setOnClickListener {
            maybeSavePlayData(force = true)
            onClose?.invoke()
        }
        backBtn.setOnFocusChangeListener { v, has ->
            applyFocusStyle(v, has, top = true)
            if (has) noteInteraction()
            scheduleHide()
        }

        rewBtn.setOnClickListener { seekBy(-10_000L) }
        playBtn.setOnClickListener { togglePlayPause() }
        ffBtn.setOnClickListener { seekBy(10_000L) }
        nextEpBtn.setOnClickListener { goNextEpisode() }

        speedBtn.setOnClickListener {
            lastPanelAnchor = speedBtn
            openPanel(Panel.SPEED)
        }
        qualityBtn.setOnClickListener {
            lastPanelAnchor = qualityBtn
            openPanel(Panel.QUALITY)
        }
        settingsBtn.setOnClickListener {
            lastPanelAnchor = settingsBtn
            openPanel(Panel.SETTINGS)
        }

        // Saves progress and pauses before the episode list opens. The list is opened 250 ms later
        // and skipped if the view was destroyed in between; a null title is passed as "".
        episodesBtn.setOnClickListener {
            cancelHide()
            maybeSavePlayData(force = true)
            // قبل از باز کردن فهرست قسمت‌ها، پخش را متوقف کن.
            if (player.isPlaying) {
                player.playWhenReady = false
                player.pause()
                updatePlayState()
            }
            val t = title ?: ""
            mainHandler.postDelayed({
                if (!destroyed) onOpenEpisodes?.invoke(postId, t, subscriberStatus, playSeason, playPart)
            }, 250L)
        }
        fullscreenBtn.setOnClickListener { toggleFullscreen() }

        for (btn in listOf(rewBtn, playBtn, ffBtn, nextEpBtn,
                            speedBtn, qualityBtn, settingsBtn, episodesBtn, fullscreenBtn)) {
            btn.setOnFocusChangeListener { v, has ->
                applyFocusStyle(v, has, top = false)
                if (has) noteInteraction()
                scheduleHide()
            }
        }

        // ── TimeBar scrub listener ────────────────────────────────────────────
        timeBar.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                // Remembers playWhenReady from before the scrub so onScrubStop can restore it. The
                // position shown while dragging comes from displayTimeMs, not from the player.
                scrubWasPlaying = player.playWhenReady
                player.pause()
                isScrubbing    = true
                noteInteraction()
                displayTimeMs  = position
                updatePlayState()
                updateTimeUi()
            }
            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                noteInteraction()
                displayTimeMs = position
                updateTimeUi()
            }
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                isScrubbing = false
                noteInteraction()
                if (!canceled) {
                    val target = position.coerceAtLeast(0L)
                    lastSeekRequestMs = target
                    lastSeekAtElapsedMs = SystemClock.elapsedRealtime()
                    player.seekTo(target)
                }
                // Restores the earlier play state even when the scrub was canceled. In that case
                // there is no seek and only the pause is undone.
                player.playWhenReady = scrubWasPlaying
                updatePlayState()
                updateTimeUi()
                scheduleHide()
            }
        })
        // ── TimeBar D-pad: UP → backBtn, DOWN → play button ──────────────────
        timeBar.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Returns false when backBtn is detached, hidden or not focusable, so the
                    // default focus search handles UP instead.
                    if (backBtn.parent != null && backBtn.visibility == View.VISIBLE && backBtn.isFocusable) {
                        backBtn.requestFocus()
                        true
                    } else {
                        false
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    playBtn.requestFocus()
                    true
                }
                else -> false
            }
        }
        // ضخیم/نازک کردن سک‌بار بر پایه‌ی وضعیت فوکوس با تغییر layoutParams
        timeBar.setOnFocusChangeListener { _, hasFocus ->
            val lp = timeBar.layoutParams
            // Thickens the bar from 5 dp to 9 dp while focused, and keeps the HUD from auto-hiding
            // during that time.
            lp.height = dp(if (hasFocus) 9 else 5)
            timeBar.layoutParams = lp
            timeBar.requestLayout()
            if (hasFocus) cancelHide() else scheduleHide()
        }

        // ── Player listener ───────────────────────────────────────────────────
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> {
                        // During first preparation the full loading overlay is used. Later
                        // buffering shows only the small spinner.
                        if (!isPrepared && initialLoad) showInitialLoading()
                        else {
                            preparingOverlay.visibility = View.GONE
                            loadingView.visibility = View.VISIBLE
                        }
                    }
                    Player.STATE_READY -> {
                        // A successful READY resets the retry budget, so a later failure gets 4
                        // fresh automatic attempts.
                        playbackRetryCount = 0
                        cancelPlaybackRetry()
                        if (!isPrepared) {
                            isPrepared = true
                            if (initialLoad) {
                                initialLoad = false
                                hideInitialLoading()
                            } else {
                                preparingOverlay.visibility = View.GONE
                            }
                        }
                        loadingView.visibility = View.GONE
                    }
                    Player.STATE_ENDED -> {
                        loadingView.visibility = View.GONE
                        preparingOverlay.visibility = View.GONE
                        maybeSavePlayData(force = true)
                        // Progress is saved first. Controls are shown only when no next episode
                        // was started.
                        if (!playNextEpisodeIfAvailable(forceStartFromZero = true)) {
                            showControls(true)
                            updatePlayState()
                        }
                    }
                    else -> Unit
                }
                updateTimeUi()
            }
            override fun onIsPlayingChanged(playing: Boolean) {
                updatePlayState()
            }
            override fun onPlayerError(error: PlaybackException) {
                val recoverable = PlayerRecoveryPolicy.isRetryablePlaybackError(error.errorCode)
                val msg = if (recoverable) {
                    "ارتباط پخش قطع شد؛ برای تلاش مجدد دکمه تأیید را بزنید"
                } else {
                    "خطا در پخش"
                }
                showError(msg, allowRetry = recoverable)
                // Non-recoverable errors get no automatic retry. Recoverable ones are retried up
                // to 4 times, with attempt numbers 1 to 4 passed to retryDelayMs.
                if (recoverable && playbackRetryCount < 4) {
                    playbackRetryCount++
                    val attempt = playbackRetryCount
                    val retry = Runnable {
                        playbackRetryRunnable = null
                        // Retries only if the player is still IDLE when the delay ends. A manual
                        // retry or a recovery in the meantime makes this a no-op.
                        if (!destroyed && player.playbackState == Player.STATE_IDLE) {
                            retryPlayback(manual = false)
                        }
                    }
                    mainHandler.postDelayed(retry, PlayerRecoveryPolicy.retryDelayMs(attempt))
                    playbackRetryRunnable = retry
                }
            }
        })
    }

    // ── Key dispatch ──────────────────────────────────────────────────────────
    // Media keys are intercepted in the FrameLayout so they work regardless of
    // which child has focus.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Volume keys are never consumed here, so the system still adjusts the volume.
        if (isVolumeKey(event.keyCode)) return super.dispatchKeyEvent(event)
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { seekBy(10_000L); return true }
            KeyEvent.KEYCODE_MEDIA_REWIND       -> { seekBy(-10_000L); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE   -> {
                noteInteraction(); togglePlayPause(); scheduleHide(); return true
            }
            KeyEvent.KEYCODE_HEADSETHOOK        -> {
                noteInteraction(); togglePlayPause(); scheduleHide(); return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY         -> {
                noteInteraction(); player.playWhenReady = true;  scheduleHide(); return true
            }
            // STOP is treated as a pause and the player is not stopped, so the position is kept.
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_MEDIA_PAUSE        -> {
                noteInteraction(); player.playWhenReady = false; player.pause(); updatePlayState(); scheduleHide(); return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // ── Visibility ────────────────────────────────────────────────────────────
    private fun showControls(focusOnPlay: Boolean) {
        noteInteraction()
        controlsVisible = true
        updateControlsVisibility(focusOnPlay)
        scheduleHide()
    }

    private fun hideControls() {
        // The HUD stays up while a panel is open, because the panel's host is only visible with
        // the controls.
        if (panel != null) return
        controlsVisible = false
        updateControlsVisibility(false)
    }

    private fun updateControlsVisibility(focusOnPlay: Boolean) {
        // The initial-loading state overrides controlsVisible: every control surface stays hidden
        // until hideInitialLoading clears it.
        if (controlsSuppressed) {
            hud.visibility            = View.GONE
            panelWrap.visibility      = View.GONE
            surfaceCatcher.visibility = View.GONE
            return
        }
        hud.visibility = if (controlsVisible) View.VISIBLE else View.GONE
        if (controlsVisible) {
            surfaceCatcher.visibility = View.GONE
            if (focusOnPlay) {
                requestFocusSafely(playBtn)
            }
        } else {
            panelWrap.visibility      = View.GONE
            surfaceCatcher.visibility = View.VISIBLE
            // While the HUD is hidden, surfaceCatcher holds focus so the next key or tap brings
            // the controls back.
            requestFocusSafely(surfaceCatcher)
        }
        updatePanelVisibility()
    }

    private fun scheduleHide() {
        // Any pending hide is cancelled first, so at most one hide runnable is ever queued.
        hideRunnable?.let { mainHandler.removeCallbacks(it) }
        if (controlsSuppressed || panel != null || isScrubbing) return
        hideRunnable = Runnable {
            if (!controlsSuppressed && panel == null && !isScrubbing) {
                val elapsed = SystemClock.elapsedRealtime() - lastInteractionAt
                // Hides only after 1200 ms with no interaction. For example, if the last
                // interaction was 500 ms before the 3.5 s timer fires, the timer is re-armed for
                // another 3.5 s instead of hiding.
                if (elapsed < 1200L) { scheduleHide(); return@Runnable } // user was active recently — wait more
                hideControls()
            } else {
                // The blocking state may have ended without a scheduleHide call, so the timer
                // keeps re-arming until hiding is allowed again.
                scheduleHide()
            }
        }
        mainHandler.postDelayed(hideRunnable!!, 3_500L)
    }

    private fun noteInteraction() {
        lastInteractionAt = SystemClock.elapsedRealtime()
    }

    /** Shows an in-player loading overlay and hides the controls. */
    private fun showInitialLoading() {
        // Cancels auto-hide and moves focus onto the overlay, so keys do not reach the hidden HUD
        // while loading.
        hideRunnable?.let { mainHandler.removeCallbacks(it) }
        controlsSuppressed = true
        preparingOverlay.visibility = View.VISIBLE
        loadingView.visibility      = View.GONE
        hud.visibility              = View.GONE
        panelWrap.visibility        = View.GONE
        surfaceCatcher.visibility   = View.GONE
        preparingOverlay.bringToFront()
        preparingOverlay.requestFocus()
    }

    private fun hideInitialLoading() {
        controlsSuppressed = false
        preparingOverlay.visibility = View.GONE
        controlsVisible = true
        updateControlsVisibility(true)
        scheduleHide()
    }

    // ── Panels ────────────────────────────────────────────────────────────────
    private fun openPanel(p: Panel) {
        // The quality panel is never opened with no sources. Reopening the panel that is already
        // open is ignored.
        if (p == Panel.QUALITY && sources.isEmpty()) return
        if (panel == p) return
        // Recorded only when no panel was open; switching panels would otherwise record the paused
        // state caused by the first panel.
        if (panel == null) panelWasPlaying = player.isPlaying
        panel = p
        if (p == Panel.SETTINGS) {
            settingsInitialFocusPending = true
            settingsPendingFocusValue = null
        }
        if (player.isPlaying) player.playWhenReady = false
        updatePanelVisibility()
        // پنل تا تعیین موقعیتش در positionPanel پنهان (INVISIBLE) می‌ماند.
        val panelView = when (p) {
            Panel.QUALITY  -> qualityPanel
            Panel.SPEED    -> speedPanel
            Panel.SETTINGS -> settingsPanel
        }
        // Stays INVISIBLE until positionPanel has placed it, which avoids a frame at the old
        // position.
        panelView.visibility = View.INVISIBLE
        cancelHide()
        when (p) {
            Panel.QUALITY  -> updateQualityPanel()
            Panel.SPEED    -> updateSpeedPanel()
            Panel.SETTINGS -> updateSettingsPanel()
        }
        // تا پنل باز است، فوکوس داخل پنل نگه داشته می‌شود.
        setPanelFocusLock(true)
        positionPanel(p)
    }

    private fun closePanel() {
        panel = null
        updatePanelVisibility()
        // بازگرداندن فوکوس به دکمه‌ای که پنل را باز کرده
        lastPanelAnchor?.let { requestFocusSafely(it) }
        setPanelFocusLock(false)
        if (panelWasPlaying) player.playWhenReady = true
        scheduleHide()
    }

    private fun updatePanelVisibility() {
        panelWrap.visibility     = if (controlsVisible && panel != null) View.VISIBLE else View.GONE
        qualityPanel.visibility  = if (panel == Panel.QUALITY)  View.VISIBLE else View.GONE
        speedPanel.visibility    = if (panel == Panel.SPEED)    View.VISIBLE else View.GONE
        settingsPanel.visibility = if (panel == Panel.SETTINGS) View.VISIBLE else View.GONE
    }

    private fun setPanelFocusLock(locked: Boolean) {
        if (locked) {
            // Blocks D-pad focus from leaving the panel into the HUD or the surface catcher.
            hud.descendantFocusability = FOCUS_BLOCK_DESCENDANTS
            surfaceCatcher.isFocusable = false
            surfaceCatcher.isFocusableInTouchMode = false
        } else {
            hud.descendantFocusability = FOCUS_AFTER_DESCENDANTS
            surfaceCatcher.isFocusable = true
            surfaceCatcher.isFocusableInTouchMode = true
        }
    }

    private fun positionPanel(p: Panel) {
        val anchor = lastPanelAnchor ?: when (p) {
            Panel.QUALITY  -> qualityBtn
            Panel.SPEED    -> speedBtn
            Panel.SETTINGS -> settingsBtn
        }
        lastPanelAnchor = anchor

        val child = when (p) {
            Panel.QUALITY  -> qualityPanel
            Panel.SPEED    -> speedPanel
            Panel.SETTINGS -> settingsPanel
        }
        // Deferred until panelWrap has been laid out, so its width, height and screen position are
        // valid.
        panelWrap.post {
            // اگر پنل هنوز اندازه‌گیری نشده، یک بار در ابعاد panelWrap اندازه‌گیری شود.
            if (child.measuredWidth == 0 || child.measuredHeight == 0) {
                child.measure(
                    MeasureSpec.makeMeasureSpec(panelWrap.width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(panelWrap.height, MeasureSpec.AT_MOST)
                )
            }

            val anchorLoc = IntArray(2)
            val wrapLoc = IntArray(2)
            anchor.getLocationOnScreen(anchorLoc)
            panelWrap.getLocationOnScreen(wrapLoc)
            val panelWidth = child.measuredWidth
            val panelHeight = child.measuredHeight
            val anchorCenterX = anchorLoc[0] - wrapLoc[0] + anchor.width / 2
            // The panel is centred on the anchor and clamped inside panelWrap. For example, an
            // anchor centre of 100 px and a panel width of 300 px give -50, which is clamped to 0.
            val left = (anchorCenterX - panelWidth / 2)
                .coerceIn(0, (panelWrap.width - panelWidth).coerceAtLeast(0))
            // Placed 10 dp above the anchor. If that would put it less than 8 dp from the top, it
            // is pinned at 8 dp.
            val topAbove = anchorLoc[1] - wrapLoc[1] - panelHeight - dp(10)
            val top = if (topAbove < dp(8)) dp(8) else topAbove

            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity    = Gravity.TOP or Gravity.LEFT
                leftMargin = left
                topMargin  = top
            }
            child.layoutParams = params
            child.requestLayout()
            child.visibility = View.VISIBLE
        }
    }
}
