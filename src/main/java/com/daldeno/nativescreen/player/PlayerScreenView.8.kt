package com.daldeno.nativescreen.player

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.daldeno.nativescreen.AnimatedBrandLoader
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.account.PlaySetState
import org.json.JSONArray

class PlayerScreenView @JvmOverloads constructor(
    context: Context
) : FrameLayout(context) {
    private var sourceIndex = 0
    private val ctx: Context = context
    private val panelOptionRefs = mutableListOf<PanelOptionRef>()
    private var playRate = 1f
    private lateinit var playset: PlaySetState
    private var subChoice = SubChoice.OFF

    /**
     * Blank or null input yields the fallback and "none" yields transparent. Any other unparseable
     * text also ends in the fallback, because every failure of Color.parseColor is caught.
     */
    private fun parseColorSafe(raw: String?, fallback: Int): Int {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return fallback
        if (s.equals("none", ignoreCase = true)) return Color.TRANSPARENT
        // CSS-style rgba(r, g, b, a) with alpha given as 0..1
        if (s.startsWith("rgba")) {
            val nums = s.removePrefix("rgba").removePrefix("(").removeSuffix(")")
                .split(",").map { it.trim() }
            // Without exactly four parts the string falls through to Color.parseColor, which
            // rejects rgba text, so the fallback is returned.
            if (nums.size == 4) {
                val r = nums[0].toFloatOrNull() ?: 0f
                val g = nums[1].toFloatOrNull() ?: 0f
                val b = nums[2].toFloatOrNull() ?: 0f
                val a = nums[3].toFloatOrNull() ?: 0f
                // Alpha is scaled from 0..1 to 0..255 and truncated, so "rgba(0, 0, 0, 0.5)" gives
                // alpha 127. A channel that does not parse becomes 0.
                return Color.argb((a * 255).toInt(), r.toInt(), g.toInt(), b.toInt())
            }
        }
        return try { Color.parseColor(s) } catch (e: Throwable) { fallback }
    }

    private fun panelBg() = GradientDrawable().apply {
        // ARGB literals with alpha of 0x80 or more do not fit in Int and are Long, hence toInt().
        // 0xCC is about 80% opacity.
        setColor(0xCC111111.toInt())
        cornerRadius = dp(12).toFloat()
        setStroke(dp(1), 0x22FFFFFF.toInt())
    }

    /**
     * Dark at the bottom, fading to fully transparent at the top, behind the controls.
     */
    private fun controlsScrimBg() = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(
        0xCC000000.toInt(),
        0x66000000,
        0x00000000
    ))

    private fun makePanelOptionButton(text: String): PanelOptionView {
        val main = TextView(ctx).apply {
            this.text = text
            setTextColor(0xFFDFE7F2.toInt())
            textSize = 14f
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            typeface = NativeFonts.medium(ctx) ?: typeface
        }
        val badge = TextView(ctx).apply {
            text = "دوبله"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(3), dp(8), dp(3))
            background = roundedBg(0xFF1E88E5.toInt(), Color.TRANSPARENT, 0, dpF(12))
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) }
            typeface = NativeFonts.medium(ctx) ?: typeface
            // GONE takes no space, so the label stays centred until the badge is shown.
            visibility = View.GONE
        }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // With RTL the main label sits on the right and the badge to its left.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER
            isFocusable = true
            isFocusableInTouchMode = true
            setPadding(dp(14), dp(8), dp(14), dp(8))
            background = roundedBg(0xFF11161D.toInt(), 0x24FFFFFF, dp(1), dpF(20))
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                marginStart = dp(0)
                marginEnd = dp(10)
            }
            addView(main)
            addView(badge)
        }
        return PanelOptionView(root, main, badge)
    }

    private fun applyPanelOptionStyle(opt: PanelOptionRef, focused: Boolean) {
        val active = isPanelOptionActive(opt)
        val bg = if (focused || active) 0xFF131A22.toInt() else 0xFF0E1319.toInt()
        // The stroke is white when focused and active, accent when only one holds, and faint
        // otherwise.
        val stroke = if (focused && active) Color.WHITE else if (focused || active) 0xFFF5AD11.toInt() else 0x24FFFFFF
        opt.root.background = roundedBg(bg, stroke, dp(1), dpF(18))
        opt.labelView.setTextColor(
            when {
                focused && active -> Color.WHITE
                active || focused -> 0xFFF5AD11.toInt()
                else -> 0xFFDFE7F2.toInt()
            }
        )
    }

    private fun updatePanelOptionsUi() {
        for (opt in panelOptionRefs) {
            if (isPanelOptionActive(opt)) {
                // The check mark is built from the stored label each time, so repeated refreshes
                // never stack marks.
                opt.labelView.text = "${opt.label} ✓"
            } else {
                opt.labelView.text = opt.label
            }
            // Uses the view's current focus so a refresh keeps the focus highlight.
            applyPanelOptionStyle(opt, opt.root.isFocused)
        }
    }

    private fun isPanelOptionActive(opt: PanelOptionRef): Boolean {
        return when (opt.panel) {
            Panel.QUALITY -> (opt.value as? Int) == sourceIndex
            // This is an exact float comparison, so option values must be the same float literals
            // that playRate is set to. A value of another type is never active.
            Panel.SPEED -> (opt.value as? Float) == playRate
            Panel.SETTINGS -> when {
                opt.value == "sub_off" -> subChoice == SubChoice.OFF
                opt.value == "sub_fa" -> subChoice == SubChoice.FA
                opt.value == "sub_en" -> subChoice == SubChoice.EN
                else -> opt.value == playset.sizeSubtitle ||
                    opt.value.toString().equals(playset.colorSubtitle, ignoreCase = true) ||
                    opt.value == playset.bgSubtitle
            }
        }
    }

    private fun roundedBg(fill: Int, stroke: Int, strokeWidthPx: Int, radiusPx: Float): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radiusPx
        setColor(fill)
        setStroke(strokeWidthPx, stroke)
    }

    private fun dpF(v: Int): Float = v * resources.displayMetrics.density

    private fun makeTopButton(text: String): TextView = TextView(ctx).apply {
        this.text = text
        setTextColor(Color.WHITE)
        textSize = 13f
        typeface = NativeFonts.medium(ctx) ?: typeface
        setPadding(dp(12), dp(8), dp(12), dp(8))
        isFocusable = true
        isFocusableInTouchMode = true
        background = controlBg(false, primary = true)
    }

    private fun makeControlButton(
        text: String? = null,
        iconRes: Int? = null,
        primary: Boolean = false,
        textSizeSp: Float = 12f,
        maxLines: Int = 1,
        horizontalPaddingDp: Int = 0
    ): ControlButtonParts {
        val root = FrameLayout(ctx).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            background = controlBg(false, primary = primary)
        }
        // An icon takes precedence: the text, text size, line and padding arguments are then not
        // applied.
        if (iconRes != null) {
            val icon = ImageView(ctx).apply {
                setImageResource(iconRes)
                setColorFilter(Color.WHITE)
                isFocusable = false
                isFocusableInTouchMode = false
            }
            root.addView(icon, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            return ControlButtonParts(root = root, icon = icon)
        }
        val label = TextView(ctx).apply {
            this.text = text.orEmpty()
            setTextColor(Color.WHITE)
            this.textSize = textSizeSp
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            this.maxLines = maxLines
            ellipsize = TextUtils.TruncateAt.END
            isFocusable = false
            isFocusableInTouchMode = false
        }
        if (horizontalPaddingDp > 0) {
            root.setPadding(dp(horizontalPaddingDp), 0, dp(horizontalPaddingDp), 0)
        }
        root.addView(label, FrameLayout.LayoutParams(-1, -1))
        return ControlButtonParts(root = root, label = label)
    }

    private fun makePanelTitle(text: String): TextView = TextView(ctx).apply {
        this.text = text
        setTextColor(Color.WHITE)
        textSize = 14f
        typeface = NativeFonts.bold(ctx) ?: typeface
        setPadding(0, 0, 0, dp(8))
    }

    private fun makePanelSection(text: String): TextView = TextView(ctx).apply {
        this.text = text
        setTextColor(0xB3FFFFFF.toInt())
        textSize = 12f
        typeface = NativeFonts.medium(ctx) ?: typeface
        setPadding(0, dp(10), 0, dp(6))
    }

    private fun controlBg(focused: Boolean, primary: Boolean): GradientDrawable = GradientDrawable().apply {
        setColor(if (focused) 0xFF3A3A3A.toInt() else 0xFF2B2B2B.toInt())
        cornerRadius = dp(12).toFloat()
        setStroke(dp(1), if (focused) 0xFFF5AD11.toInt() else 0xFFBFBFBF.toInt())
    }

    private fun applyFocusStyle(v: View, hasFocus: Boolean, top: Boolean) {
        v.background = controlBg(hasFocus, top)
    }

    private fun createLoaderView(): View = ImageView(ctx).apply {
        isFocusable = false
        isFocusableInTouchMode = false
        scaleType = ImageView.ScaleType.FIT_CENTER
        AnimatedBrandLoader.setAnimatedLoader(this)
    }

    /**
     * Truncates toward zero: 3dp at density 1.5 gives 4px. dpF keeps the fraction.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    /**
     * Returns an empty string when every value is null or blank.
     */
    private fun firstNonBlank(vararg values: String?): String = values.firstOrNull { !it.isNullOrBlank() }.orEmpty()

    private data class EpisodePick(
        val season: Int,
        val part: Int,
        val qualities: JSONArray,
        val resumeAt: Long,
        val bounds: SeriesBounds
    )

    private enum class Panel { QUALITY, SPEED, SETTINGS }
    private enum class SubChoice { OFF, FA, EN }
    private data class ControlButtonParts(
        val root: FrameLayout,
        val icon: ImageView? = null,
        val label: TextView? = null
    )

    /**
     * Also matches KEYCODE_MUTE, the microphone mute key, along with the speaker keys.
     */
    private fun isVolumeKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||
            keyCode == KeyEvent.KEYCODE_MUTE
    }

    /**
     * Input is trimmed and lowercased first, so " VIP " is true and "No" is false. Any other
     * non-empty string counts as true, and an empty one as false.
     */
    private fun coerceHasSub(v: String): Boolean {
        val s = v.trim().lowercase()
        return when (s) {
            "1" -> true
            "0" -> false
            "vip", "active", "on", "yes", "true" -> true
            "off", "no", "none", "false" -> false
            else -> s.isNotEmpty() && s != "0"
        }
    }

    /**
     * Upper bounds are inclusive: 480 maps to 2, 720 to 1 and 1080 to 0. Zero or negative values
     * map to 2.
     */
    private fun qualityToPlaysetValue(qNum: Int): Int = when {
        qNum <= 500 -> 2
        qNum <= 800 -> 1
        else -> 0
    }
}
