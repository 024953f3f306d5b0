package com.daldeno.nativescreen.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.ImageRequest
import com.daldeno.R
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeScreenMotion

/**
 * Cards of the watch-history grid, from R.layout.history_card_item. Reads the screen's own items
 * list directly, so the screen notifies every change; stable ids come from HistoryItem.id. The
 * position handed to onClick and onFocus is the card's adapter position.
 */
class HistoryAdapter(
    private val items: List<HistoryItem>,
    private val imageLoader: ImageLoader,
    private val onClick: (HistoryItem, Int) -> Unit,
    private val onFocus: (HistoryItem, Int) -> Unit,
) : RecyclerView.Adapter<HistoryAdapter.VH>() {

    /** Ids that have had their entrance motion; cleared when the list is loaded anew. */
    private val animatedIds = HashSet<Long>()

    private var itemWidthPx: Int = 320
    private var itemHeightPx: Int = 180
    var posterWidthPx: Int = 320
        private set
    var posterHeightPx: Int = 180
        private set

    init {
        setHasStableIds(true)
    }

    /** The cell, and the still inside it. */
    fun setItemSize(itemW: Int, itemH: Int, posterW: Int, posterH: Int) {
        itemWidthPx = itemW
        itemHeightPx = itemH
        posterWidthPx = posterW
        posterHeightPx = posterH
    }

    fun clearEntranceAnimationState() {
        animatedIds.clear()
    }

    override fun getItemId(position: Int): Long = items[position].id

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.history_card_item, parent, false)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.layoutParams = RecyclerView.LayoutParams(itemWidthPx, itemHeightPx)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.bind(item)
        NativeScreenMotion.animateItemEntranceIfNeeded(
            holder.itemView,
            animatedIds,
            item.id,
            position,
            staggerMs = 20L,
            durationMs = 270L,
        )
    }

    inner class VH(root: View) : RecyclerView.ViewHolder(root) {
        private val card = root.findViewById<View>(R.id.card_clip)
        private val image = root.findViewById<ImageView>(R.id.card_image)
        private val overlay = root.findViewById<View>(R.id.card_overlay)
        private val play = root.findViewById<View>(R.id.card_play)
        private val title = root.findViewById<TextView>(R.id.card_title)
        private val progressFill = root.findViewById<View>(R.id.progress_fill)
        private val border = root.findViewById<View>(R.id.card_border)
        private var item: HistoryItem? = null

        init {
            root.layoutDirection = View.LAYOUT_DIRECTION_RTL
            // The still is clipped to the card's rounded corners.
            card.clipToOutline = true
            title.typeface = NativeFonts.medium(root.context) ?: title.typeface
            title.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            // Focus grows the card a little and shows the border, the dimming and the play mark.
            // The card and its border scale, not the root, which the entrance motion animates.
            root.setOnFocusChangeListener { _, hasFocus ->
                val scale = if (hasFocus) 1.05f else 1f
                for (v in arrayOf(card, border)) {
                    v.scaleX = scale
                    v.scaleY = scale
                }
                val shown = if (hasFocus) View.VISIBLE else View.GONE
                border.visibility = shown
                overlay.visibility = shown
                play.visibility = shown
                val it = item ?: return@setOnFocusChangeListener
                if (hasFocus && bindingAdapterPosition != RecyclerView.NO_POSITION) onFocus(it, bindingAdapterPosition)
            }
            root.setOnClickListener {
                val it = item ?: return@setOnClickListener
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) onClick(it, bindingAdapterPosition)
            }
        }

        fun bind(it: HistoryItem) {
            item = it
            // Sizes are applied on every bind, so a recycled card never keeps stale ones.
            val lp = itemView.layoutParams as RecyclerView.LayoutParams
            lp.width = itemWidthPx
            lp.height = itemHeightPx
            itemView.layoutParams = lp

            // A series shows first where the user left it, e.g. "فصل 1 قسمت 2 - House by the Sea",
            // so a long title is what gets cut.
            title.text = if (it.season > 0 || it.part > 0) {
                "فصل ${it.season} قسمت ${it.part} - ${it.title}"
            } else {
                it.title
            }

            val fillLp = progressFill.layoutParams
            fillLp.width = posterWidthPx * it.progress / 100
            progressFill.layoutParams = fillLp

            val url = it.thumb
            if (!url.isNullOrBlank()) {
                imageLoader.enqueue(
                    ImageRequest.Builder(image.context)
                        .data(url)
                        .target(image)
                        .size(posterWidthPx, posterHeightPx)
                        .allowHardware(false)
                        .crossfade(false)
                        .build()
                )
            } else {
                image.setImageDrawable(null)
            }
        }
    }
}
