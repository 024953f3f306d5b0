package com.daldeno.nativescreen.player

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class PlayerScreenView @JvmOverloads constructor(
    context: Context,
) : FrameLayout(context) {

    /**
     * These lateinit fields must be assigned before they are first read. Reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var qualityLabel: TextView
    private lateinit var panel: Panel
    private var subSize = 0f
    private lateinit var subColor: String
    private lateinit var subBg: String
    private lateinit var subFont: String

    private enum class Panel { QUALITY, SPEED, SETTINGS }

    private enum class SubChoice { OFF, FA, EN }

    /**
     * As a data class, equality also compares root, labelView and badgeView. Two refs with the
     * same panel, value and label still differ if their views differ.
     */
    private data class PanelOptionRef(
        val root: LinearLayout,
        val labelView: TextView,
        val badgeView: TextView,
        val panel: Panel,
        val value: Any,
        val label: String,
    )

    private data class PanelOptionView(
        val root: LinearLayout,
        val label: TextView,
        val badge: TextView,
    )

    private data class SeriesBounds(
        val lastSeason: Int,
        val lastPart: Int,
        val partKeysBySeason: List<List<Int>>,
    )

    /**
     * Only uri is required. resumeAt defaults to 0L when no position is given.
     */
    internal data class SourceItem(
        val uri: String,
        val qualityLabel: String? = null,
        val qualityNum: Int? = null,
        val isDefault: Boolean = false,
        val isDubbed: Boolean = false,
        val faSub: String? = null,
        val enSub: String? = null,
        val resumeAt: Long = 0L,
        // Season and part to resume at.
        val resumeSeason: Int? = null,
        val resumePart: Int? = null,
        // Subtitle style values for this source, kept as raw strings.
        val subColor: String? = null,
        val subSize: String? = null,
        val subBg: String? = null,
        val subFont: String? = null,
        // Display label for the source.
        val label: String? = null,
    )
}
