package com.daldeno.nativescreen.player

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import com.daldeno.AppState
import com.daldeno.SessionStore
import com.daldeno.nativescreen.account.AccountPlayset
import com.daldeno.nativescreen.account.PlaySetState
import com.daldeno.nativescreen.net.FkApiClient
import org.json.JSONObject
import org.json.JSONTokener

class PlayerScreenView : FrameLayout {
    private val ctx: Context
    private val mode: String
    private val postId: Long
    private val trailerUrl: String
    private val mainHandler: Handler
    private val player: ExoPlayer
    private val speedLabel: TextView?
    private val qualityLabel: TextView?
    private val preparingOverlay: LinearLayout
    private val errorOverlay: LinearLayout
    private val loadingView: ProgressBar
    private val qualityPanel: LinearLayout
    private val speedPanel: LinearLayout
    private val settingsPanel: LinearLayout

    private val panelOptionRefs = mutableListOf<PanelOptionRef>()
    private var hideRunnable: Runnable? = null

    private var isPrepared = false

    private var playset: PlaySetState
    private var playRate: Float
    private var subChoice: SubChoice
    private var subColor: String
    private var subSize: Float
    private var subBg: String

    private var sources: List<SourceItem> = emptyList()
    private var sourceIndex = 0
    private var initialLoad = false

    private var panel: Panel? = null
    private var subTouched = false
    private var settingsPendingFocusValue: Any? = null
    private var settingsInitialFocusPending = false

    private enum class Panel { QUALITY, SPEED, SETTINGS }

    private enum class SubChoice { OFF, FA, EN }

    /**
     * Only the last runnable stored in hideRunnable is removed; it is not cleared, so calling this
     * again is harmless.
     */
    private fun cancelHide() {
        hideRunnable?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * The attachment check runs twice because the posted block executes later, after the view may
     * have been detached or hidden.
     */
    private fun requestFocusSafely(target: View) {
        if (!isAttachedToWindow || !isShown) return
        target.post {
            if (!isAttachedToWindow || !isShown) return@post
            // Focus is requested only on a visible, focusable, enabled target; disabled subtitle
            // buttons are never chosen this way.
            if (
                target.isShown &&
                target.isFocusable &&
                target.isEnabled
            ) {
                target.requestFocus()
            }
        }
    }

    // ── پنل کیفیت ──
    private fun updateQualityPanel() {
        qualityPanel.removeAllViews()
        // panelOptionRefs is shared by all panels, so it holds only the refs of the panel built
        // last.
        panelOptionRefs.clear()
        sources.forEachIndexed { i, item ->
            val lbl = item.qualityLabel ?: item.label ?: "Q"
            val option = makePanelOptionButton(lbl)
            val optionRef = PanelOptionRef(
                option.root,
                option.label,
                option.badge,
                Panel.QUALITY,
                i,
                lbl,
            )
            optionRef.badgeView.visibility = if (item.isDubbed) VISIBLE else GONE
            optionRef.root.setOnClickListener {
                selectSource(i)
                closePanel()
            }
            optionRef.root.setOnFocusChangeListener { _, focused -> applyPanelOptionStyle(optionRef, focused) }
            panelOptionRefs.add(optionRef)
            qualityPanel.addView(optionRef.root)
        }
        updatePanelOptionsUi()
        // The view has exactly one child per source, so child index equals source index; focus is
        // posted so it runs after the new children are laid out.
        if (sources.isNotEmpty()) {
            qualityPanel.post {
                qualityPanel.getChildAt(sourceIndex)?.requestFocus()
            }
        }
    }

    // ── پنل سرعت ──
    private fun updateSpeedPanel() {
        speedPanel.removeAllViews()
        panelOptionRefs.clear()
        val rates = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
        for (r in rates) {
            // Whole rates drop the decimal: 1.0 gives "1x" and 2.0 gives "2x", while 0.75 stays
            // "0.75x".
            val label = if (r == r.toInt().toFloat()) "${r.toInt()}x" else "${r}x"
            val option = makePanelOptionButton(label)
            val optionRef = PanelOptionRef(
                option.root,
                option.label,
                option.badge,
                Panel.SPEED,
                r,
                label,
            )
            optionRef.root.setOnClickListener {
                playRate = r
                player.setPlaybackParameters(PlaybackParameters(r))
                speedLabel?.text = label
                closePanel()
            }
            optionRef.root.setOnFocusChangeListener { _, focused -> applyPanelOptionStyle(optionRef, focused) }
            panelOptionRefs.add(optionRef)
            speedPanel.addView(optionRef.root)
        }
        updatePanelOptionsUi()
        speedPanel.post {
            // If playRate is not one of the listed rates, indexOf returns -1 and focus falls back
            // to the first option (0.5x).
            speedPanel.getChildAt(rates.indexOf(playRate).coerceAtLeast(0))?.requestFocus()
        }
    }

    // ── پنل تنظیمات زیرنویس ──
    private fun updateSettingsPanel() {
        // The focused value is read before removeAllViews, because the rebuild destroys the
        // focused view and would otherwise lose D-pad position.
        val focusedRefBeforeRebuild = panelOptionRefs.firstOrNull { it.panel == Panel.SETTINGS && it.root.isFocused }
        val focusedValueBeforeRebuild = focusedRefBeforeRebuild?.value
        settingsPanel.removeAllViews()
        panelOptionRefs.clear()
        // An explicit pending value from a click or the initial-focus request takes priority over
        // the value captured from the old focus.
        if (settingsPendingFocusValue == null && !settingsInitialFocusPending && focusedValueBeforeRebuild != null) {
            settingsPendingFocusValue = focusedValueBeforeRebuild
        }

        settingsPanel.addView(makePanelTitle("تنظیمات زیرنویس"))

        settingsPanel.addView(makePanelSection("زیرنویس"))
        val subRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = LAYOUT_DIRECTION_RTL
        }
        val offBtn = makePanelOptionButton("خاموش")
        val faBtn = makePanelOptionButton("فارسی")
        val enBtn = makePanelOptionButton("انگلیسی")

        // زبان‌هایی که زیرنویس معتبر دارند
        val srcNow = currentSource()
        val hasFaSub = srcNow?.faSub?.isNotBlank() == true
        val hasEnSub = srcNow?.enSub?.isNotBlank() == true
        faBtn.root.isEnabled = hasFaSub
        // Unavailable languages are also made unfocusable, so D-pad navigation skips them; the
        // click guards below cover any remaining click path.
        faBtn.root.isFocusable = hasFaSub
        faBtn.root.isFocusableInTouchMode = hasFaSub
        faBtn.root.alpha = if (hasFaSub) 1f else 0.4f
        enBtn.root.isEnabled = hasEnSub
        enBtn.root.isFocusable = hasEnSub
        enBtn.root.isFocusableInTouchMode = hasEnSub
        enBtn.root.alpha = if (hasEnSub) 1f else 0.4f

        val offRef = PanelOptionRef(offBtn.root, offBtn.label, offBtn.badge, Panel.SETTINGS, "sub_off", "خاموش")
        val faRef = PanelOptionRef(faBtn.root, faBtn.label, faBtn.badge, Panel.SETTINGS, "sub_fa", "فارسی")
        val enRef = PanelOptionRef(enBtn.root, enBtn.label, enBtn.badge, Panel.SETTINGS, "sub_en", "انگلیسی")

        // Every selection rebuilds the whole panel so enabled states and highlights reflect the
        // new choice; the pending value restores focus onto the clicked option.
        offBtn.root.setOnClickListener { settingsPendingFocusValue = "sub_off"; subChoice = SubChoice.OFF; subTouched = true; applySubtitleSelection(); updateSettingsPanel() }
        faBtn.root.setOnClickListener {
            if (!hasFaSub) return@setOnClickListener
            settingsPendingFocusValue = "sub_fa"
            subChoice = SubChoice.FA
            subTouched = true
            applySubtitleSelection()
            updateSettingsPanel()
        }
        enBtn.root.setOnClickListener {
            if (!hasEnSub) return@setOnClickListener
            settingsPendingFocusValue = "sub_en"
            subChoice = SubChoice.EN
            subTouched = true
            applySubtitleSelection()
            updateSettingsPanel()
        }
        offBtn.root.setOnFocusChangeListener { _, focused -> applyPanelOptionStyle(offRef, focused) }
        faBtn.root.setOnFocusChangeListener { _, focused -> applyPanelOptionStyle(faRef, focused) }
        enBtn.root.setOnFocusChangeListener { _, focused -> applyPanelOptionStyle(enRef, focused) }

        panelOptionRefs.add(offRef)
        panelOptionRefs.add(faRef)
        panelOptionRefs.add(enRef)
        subRow.addView(offBtn.root)
        subRow.addView(faBtn.root)
        subRow.addView(enBtn.root)
        settingsPanel.addView(subRow)

        // سایز زیرنویس
        settingsPanel.addView(makePanelSection("اندازه زیرنویس"))
        val sizeOpts = AccountPlayset.SUB_SIZES.map { it.label to it.value }
        settingsPanel.addView(buildOptionRow(sizeOpts, { v ->
            val normalized = AccountPlayset.normalizeSubtitleSize(v)
            val parsed = normalized.toFloatOrNull()
            // If the normalized size does not parse as a number, subSize keeps its old value, but
            // the normalized string is still saved to playset.
            subSize = parsed ?: subSize
            playset = playset.copy(sizeSubtitle = normalized)
            applySubtitleStyle()
            savePlayset("size_subtitle", normalized)
            updateSettingsPanel()
        }, playset.sizeSubtitle))

        // رنگ زیرنویس
        settingsPanel.addView(makePanelSection("رنگ زیرنویس"))
        val colorOpts = AccountPlayset.SUB_COLORS.map { it.label to it.value }
        settingsPanel.addView(buildOptionRow(colorOpts, { v ->
            subColor = v
            playset = playset.copy(colorSubtitle = v)
            applySubtitleStyle()
            savePlayset("color_subtitle", v)
            updateSettingsPanel()
        }, playset.colorSubtitle))

        // پس‌زمینه
        settingsPanel.addView(makePanelSection("پس زمینه"))
        val bgOpts = AccountPlayset.SUB_BACKGROUNDS.map { it.label to it.value }
        settingsPanel.addView(buildOptionRow(bgOpts, { v ->
            subBg = v
            playset = playset.copy(bgSubtitle = v)
            applySubtitleStyle()
            savePlayset("bg_subtitle", v)
            updateSettingsPanel()
        }, playset.bgSubtitle))

        updatePanelOptionsUi()
        // The panel is positioned again because the rebuild can change its size.
        if (panel == Panel.SETTINGS) positionPanel(Panel.SETTINGS)
        val pendingValue = settingsPendingFocusValue
        if (pendingValue != null) {
            // The first ref with a matching value wins, so a value shared by two rows focuses the
            // earlier row; a disabled match falls back to the "off" button.
            val resolvedRef = panelOptionRefs.firstOrNull { ref ->
                ref.panel == Panel.SETTINGS &&
                    ref.value == pendingValue &&
                    ref.root.isFocusable &&
                    ref.root.isEnabled
            }
            (resolvedRef?.root ?: offRef.root).post { (resolvedRef?.root ?: offRef.root).requestFocus() }
            settingsPendingFocusValue = null
            settingsInitialFocusPending = false
        } else if (settingsInitialFocusPending) {
            offRef.root.post { offRef.root.requestFocus() }
            settingsInitialFocusPending = false
        }
    }

    /** یک ردیف گزینه‌های قابل‌کلیک */
    private fun buildOptionRow(
        opts: List<Pair<String, String>>,
        onSelect: (String) -> Unit,
        initial: String,
    ): LinearLayout {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = LAYOUT_DIRECTION_RTL
        }
        for ((lbl, v) in opts) {
            val option = makePanelOptionButton(lbl)
            val optionRef = PanelOptionRef(option.root, option.label, option.badge, Panel.SETTINGS, v, lbl)
            option.root.setOnClickListener {
                // The pending value is set before onSelect, because onSelect rebuilds the panel
                // and reads it during that rebuild.
                settingsPendingFocusValue = v
                onSelect(v)
            }
            option.root.setOnFocusChangeListener { _, focused -> applyPanelOptionStyle(optionRef, focused) }
            panelOptionRefs.add(optionRef)
            row.addView(option.root)
        }
        return row
    }

    // ── API ──

    private fun loadSources() {
        if (initialLoad) {
            showInitialLoading()
        } else {
            preparingOverlay.visibility = GONE
            loadingView.visibility = VISIBLE
        }
        errorOverlay.visibility = GONE
        // The flag is reset before the background load starts, so code that checks it never sees
        // the previous source as ready.
        isPrepared = false
        // The network call runs off the main thread; results go back to the UI through
        // mainHandler.
        submitExecutorTask(tag = "loadSources") {
            if (mode == "trailer") loadTrailer() else loadOnline()
        }
    }

    private fun loadTrailer() {
        var url = ""
        val base = AppState.apiBase
        if (postId > 0 && !base.isNullOrBlank()) {
            // Any network or parse failure is caught here and leaves url empty, so the trailerUrl
            // fallback below is used.
            runCatching {
                // A missing in-memory session is loaded from SessionStore and cached in AppState
                // for later calls.
                val sess = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it }
                val headers = linkedMapOf<String, String>()
                val token = sess?.sessionToken
                // session headers are sent only when a session token exists
                if (sess != null && !token.isNullOrBlank()) {
                    headers["x-fk-user-id"] = sess.userId.toString()
                    headers["x-fk-session"] = token
                }
                val body = JSONObject()
                    .put("userID", sess?.userId ?: 0L)
                    .put("postID", postId)
                    .put("type", "trailer").toString()
                val raw = FkApiClient.signedRequest(base, "/PlayLinks", "POST", headers = headers, body = body)
                val root = runCatching { JSONTokener(raw).nextValue() }.getOrNull()
                // Accepted response shapes are a bare string, {"data": "..."}, {"data": {"url" |
                // "link"}} and a top-level "url" or "link"; "url" is preferred over "link".
                url = when (root) {
                    is String -> root
                    is JSONObject -> {
                        val data = root.opt("data")
                        when (data) {
                            is String -> data
                            is JSONObject -> data.optString("url", data.optString("link", ""))
                            else -> root.optString("url", root.optString("link", ""))
                        }
                    }
                    else -> ""
                }
            }
        }
        val resolved = resolveHttpUrl(url.ifBlank { trailerUrl }, base)
        if (!resolved.isNullOrBlank()) {
            // A trailer always becomes a single source with a fixed "720" label, so the quality
            // panel offers one option.
            val src = SourceItem(resolved, "720", 720, true)
            sources = listOf(src); sourceIndex = 0
            mainHandler.post { playSource(src, 0L) }
        } else mainHandler.post { showError("تریلر ندارد") }
    }

}
