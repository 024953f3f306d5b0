package com.daldeno.nativescreen.player

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.daldeno.nativescreen.NativeFonts

class PlayerScreenView(context: Context) : FrameLayout(context) {
    private val ctx = context

    private lateinit var playerView: PlayerView
    private lateinit var surfaceCatcher: TextView
    private lateinit var hud: FrameLayout
    private lateinit var panelWrap: FrameLayout
    private lateinit var topBar: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var progressRow: LinearLayout
    private lateinit var timeSeenView: TextView
    private lateinit var timeTotalView: TextView
    private lateinit var timeBar: DefaultTimeBar
    private lateinit var controlRow: LinearLayout
    private var controlBtnSize: Int = 0
    private lateinit var rewBtn: FrameLayout
    private lateinit var playBtn: FrameLayout
    private lateinit var ffBtn: FrameLayout
    private lateinit var nextEpBtn: FrameLayout
    private lateinit var speedBtn: FrameLayout
    private lateinit var qualityBtn: FrameLayout
    private lateinit var qualityDubbedBadge: TextView
    private lateinit var settingsBtn: FrameLayout
    private lateinit var episodesBtn: FrameLayout
    private lateinit var fullscreenBtn: FrameLayout
    private lateinit var preparingOverlay: LinearLayout
    private lateinit var errorOverlay: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var preparingText: TextView
    private lateinit var preparingLogo: View
    private lateinit var loadingView: ProgressBar
    private lateinit var qualityPanel: LinearLayout
    private lateinit var speedPanel: LinearLayout
    private lateinit var settingsPanel: LinearLayout

    private fun buildUi() {
        // Children are drawn in the order they are added, so the player stays at the bottom and
        // later overlays cover it: hud, then panels, preparing overlay, error overlay, and the
        // spinner on top.
        addView(playerView)
        surfaceCatcher.visibility = GONE
        addView(surfaceCatcher, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        hud.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        hud.setPadding(0, 0, 0, 0)

        topBar.orientation = LinearLayout.HORIZONTAL
        topBar.gravity = Gravity.CENTER_VERTICAL
        // With weight 1 the title fills the row, and view-start alignment puts its text at the
        // right edge in RTL.
        topBar.layoutDirection = View.LAYOUT_DIRECTION_RTL
        topBar.setPadding(dp(18), dp(14), dp(18), 0)
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 16f
        // Falls back to the view's current typeface when the font helper returns null.
        titleView.typeface = NativeFonts.medium(ctx) ?: titleView.typeface
        titleView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        titleView.maxLines = 1
        titleView.ellipsize = TextUtils.TruncateAt.END
        topBar.addView(titleView, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        progressRow.orientation = LinearLayout.HORIZONTAL
        progressRow.gravity = Gravity.CENTER_VERTICAL
        // In RTL the first child sits at the right, so total time ends up on the right and seen
        // time on the left.
        progressRow.layoutDirection = View.LAYOUT_DIRECTION_RTL

        // 0xCC alpha is 204/255, about 80% opaque white.
        timeSeenView.setTextColor(0xCCFFFFFF.toInt())
        timeSeenView.textSize = 12f
        timeSeenView.typeface = NativeFonts.regular(ctx) ?: timeSeenView.typeface
        timeSeenView.gravity = Gravity.CENTER
        timeSeenView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        timeTotalView.setTextColor(0xCCFFFFFF.toInt())
        timeTotalView.textSize = 12f
        timeTotalView.typeface = NativeFonts.regular(ctx) ?: timeTotalView.typeface
        timeTotalView.gravity = Gravity.CENTER
        timeTotalView.textAlignment = View.TEXT_ALIGNMENT_CENTER

        // Seek step of 15s for key presses on the time bar.
        val tbHeight = dp(6)
        timeBar.layoutParams = LinearLayout.LayoutParams(0, tbHeight, 1f)
        timeBar.setPlayedColor(0xFFF5AD11.toInt())
        timeBar.setBufferedColor(0x66FFFFFF)
        timeBar.setUnplayedColor(0x33FFFFFF)
        timeBar.setKeyTimeIncrement(15_000L)
        timeBar.isFocusable = true
        timeBar.isFocusableInTouchMode = true

        // total time, then time bar, then seen time
        val timeBoxW = dp(72)
        progressRow.addView(timeTotalView, LinearLayout.LayoutParams(timeBoxW, LayoutParams.WRAP_CONTENT))
        progressRow.addView(timeBar, LinearLayout.LayoutParams(0, tbHeight, 1f).apply {
            marginStart = dp(10); marginEnd = dp(10)
        })
        progressRow.addView(timeSeenView, LinearLayout.LayoutParams(timeBoxW, LayoutParams.WRAP_CONTENT))

        controlRow.orientation = LinearLayout.HORIZONTAL
        controlRow.gravity = Gravity.CENTER_VERTICAL
        // Unlike the surrounding RTL rows, the buttons are laid out left to right in the order
        // they are added below.
        controlRow.layoutDirection = View.LAYOUT_DIRECTION_LTR
        // Episode buttons start hidden.
        nextEpBtn.visibility = GONE
        episodesBtn.visibility = GONE
        // Side and play widths are both controlBtnSize, so every fixed button is a square of that
        // size.
        val sideW = controlBtnSize
        val playW = controlBtnSize
        val gap = dp(8)
        controlRow.addView(rewBtn, LinearLayout.LayoutParams(sideW, controlBtnSize))
        controlRow.addView(playBtn, LinearLayout.LayoutParams(playW, controlBtnSize).apply { marginStart = gap })
        controlRow.addView(ffBtn, LinearLayout.LayoutParams(sideW, controlBtnSize).apply { marginStart = gap })
        // Wraps its content so a label can widen it; the minimumWidth set below keeps it from
        // being narrower than the square buttons.
        controlRow.addView(nextEpBtn, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, controlBtnSize).apply { marginStart = gap })
        controlRow.addView(speedBtn, LinearLayout.LayoutParams(sideW, controlBtnSize).apply { marginStart = gap })
        controlRow.addView(qualityBtn, LinearLayout.LayoutParams(sideW, controlBtnSize).apply { marginStart = gap })
        controlRow.addView(settingsBtn, LinearLayout.LayoutParams(sideW, controlBtnSize).apply { marginStart = gap })
        controlRow.addView(episodesBtn, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, controlBtnSize).apply { marginStart = gap })
        controlRow.addView(fullscreenBtn, LinearLayout.LayoutParams(sideW, controlBtnSize).apply { marginStart = gap })
        nextEpBtn.minimumWidth = controlBtnSize
        episodesBtn.minimumWidth = controlBtnSize
        // Dubbed badge at the quality button's top end corner
        qualityBtn.addView(qualityDubbedBadge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = dp(2)
            marginEnd = dp(2)
        })

        val bottomBar = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(18), 0, dp(18), dp(14))
            background = controlsScrimBg()
        }
        bottomBar.addView(progressRow)
        bottomBar.addView(controlRow, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
            // Uses absolute LEFT rather than START, so the control row stays at the left edge
            // inside the RTL bottom bar.
            gravity = Gravity.LEFT
        })

        hud.addView(topBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.TOP })
        hud.addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.BOTTOM })
        addView(hud)

        panelWrap.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        panelWrap.visibility = GONE
        // The wrapper itself never takes focus; focus can still reach the panels inside it.
        panelWrap.isFocusable = false
        panelWrap.isFocusableInTouchMode = false
        // The wrapper is LTR while each panel inside is RTL, so panel contents still run right to
        // left.
        panelWrap.layoutDirection = View.LAYOUT_DIRECTION_LTR

        qualityPanel.orientation = LinearLayout.HORIZONTAL
        qualityPanel.layoutDirection = View.LAYOUT_DIRECTION_RTL
        qualityPanel.background = panelBg()
        qualityPanel.setPadding(dp(12), dp(12), dp(12), dp(12))
        speedPanel.orientation = LinearLayout.HORIZONTAL
        speedPanel.layoutDirection = View.LAYOUT_DIRECTION_RTL
        speedPanel.background = panelBg()
        speedPanel.setPadding(dp(12), dp(12), dp(12), dp(12))
        settingsPanel.orientation = LinearLayout.VERTICAL
        settingsPanel.layoutDirection = View.LAYOUT_DIRECTION_RTL
        settingsPanel.background = panelBg()
        settingsPanel.setPadding(dp(12), dp(12), dp(12), dp(12))
        // With no gravity set, all three panels share the same corner of the wrapper and overlap.
        panelWrap.addView(qualityPanel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        panelWrap.addView(speedPanel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        panelWrap.addView(settingsPanel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        addView(panelWrap)

        preparingOverlay.orientation = LinearLayout.VERTICAL
        preparingOverlay.gravity = Gravity.CENTER
        // 0xA0 alpha is 160/255, about 63% black, so the video stays faintly visible behind the
        // caption.
        preparingOverlay.setBackgroundColor(0xA0000000.toInt())
        preparingOverlay.visibility = GONE
        // Logo above the loading caption.
        preparingOverlay.addView(preparingLogo, LinearLayout.LayoutParams(dp(200), dp(52)))
        preparingText.text = "در حال بارگذاری ..."
        preparingText.setTextColor(0xFFBFC7D5.toInt())
        preparingText.textSize = 14f
        preparingText.typeface = NativeFonts.medium(ctx) ?: preparingText.typeface
        preparingText.gravity = Gravity.CENTER
        preparingText.textAlignment = View.TEXT_ALIGNMENT_CENTER
        preparingText.setPadding(0, dp(10), 0, 0)
        preparingOverlay.addView(preparingText)
        addView(preparingOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Focusable error overlay drawn over the player.
        errorOverlay.orientation = LinearLayout.VERTICAL
        errorOverlay.gravity = Gravity.CENTER
        // 0xB0 alpha is 176/255, about 69% black, a little darker than the preparing overlay.
        errorOverlay.setBackgroundColor(0xB0000000.toInt())
        errorOverlay.visibility = GONE
        errorText.setTextColor(Color.WHITE)
        errorText.textSize = 16f
        errorText.typeface = NativeFonts.medium(ctx) ?: errorText.typeface
        errorText.gravity = Gravity.CENTER
        errorText.textAlignment = View.TEXT_ALIGNMENT_CENTER
        errorOverlay.addView(errorText)
        // Focusable so the overlay can take D-pad focus while it is shown.
        errorOverlay.isFocusable = true
        errorOverlay.isFocusableInTouchMode = true
        errorOverlay.contentDescription = "خطای پخش، برای تلاش مجدد دکمه تأیید را بزنید"
        addView(errorOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        loadingView.visibility = GONE
        // Added last, so the 28dp spinner is drawn above both the preparing and error overlays.
        addView(loadingView, LayoutParams(dp(28), dp(28)).apply { gravity = Gravity.CENTER })

        // Runs only after every view has been added, so the starting visibility applies to the
        // finished tree.
        updatePanelVisibility()
        updateControlsVisibility(focusPlay = true)
    }

}
