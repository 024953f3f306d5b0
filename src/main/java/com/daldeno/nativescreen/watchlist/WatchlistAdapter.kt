package com.daldeno.nativescreen.watchlist

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.ImageRequest
import com.daldeno.R
import com.daldeno.nativescreen.LatinMetadata
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeScreenMotion
import com.daldeno.nativescreen.querygrid.QueryItem
import com.google.android.material.card.MaterialCardView

/**
 * Poster cards of the watchlist grid, from the shared R.layout.home_card_item, drawn as the search
 * grid draws its results: the title with the year under the poster and the rating as a badge.
 * Reads the screen's own items list directly, so the screen notifies every change; stable ids come
 * from QueryItem.id. The position handed to onClick and onFocus is the card's adapter position.
 */
class WatchlistAdapter(
    private val items: List<QueryItem>,
    private val imageLoader: ImageLoader,
    private val onClick: (QueryItem, Int) -> Unit,
    private val onFocus: (QueryItem, Int) -> Unit,
) : RecyclerView.Adapter<WatchlistAdapter.VH>() {

    /** Ids that have had their entrance motion; cleared when the list is loaded anew. */
    private val animatedIds = HashSet<Long>()

    private var cellWidthPx: Int = 240
    private var cellHeightPx: Int = 396
    var posterWidthPx: Int = 240
        private set
    var posterHeightPx: Int = 360
        private set
    private var metaHeightPx: Int = 36

    init {
        setHasStableIds(true)
    }

    /** The cell, the 2:3 poster inside it and the title area under the poster. */
    fun setItemSize(cellW: Int, cellH: Int, posterW: Int, posterH: Int, metaH: Int) {
        cellWidthPx = cellW
        cellHeightPx = cellH
        posterWidthPx = posterW
        posterHeightPx = posterH
        metaHeightPx = metaH
    }

    fun clearEntranceAnimationState() {
        animatedIds.clear()
    }

    override fun getItemId(position: Int): Long = items[position].id

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.home_card_item, parent, false)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        (view as ViewGroup).clipChildren = false
        view.clipToPadding = false
        view.layoutParams = RecyclerView.LayoutParams(cellWidthPx, cellHeightPx)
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
        private val cardOuter = root.findViewById<View>(R.id.card_outer)
        private val cardBorder = root.findViewById<View>(R.id.card_border)
        private val cardClip = root.findViewById<MaterialCardView>(R.id.card_clip)
        private val frame = root.findViewById<View>(R.id.card_frame)
        private val poster = root.findViewById<ImageView>(R.id.card_image)
        private val badgeStack = root.findViewById<View>(R.id.badge_stack)
        private val badgeRating = root.findViewById<TextView>(R.id.badge_rating)
        private val title = root.findViewById<TextView>(R.id.card_title)
        private val metaRow = root.findViewById<View>(R.id.card_meta_row)
        private var item: QueryItem? = null

        init {
            cardBorder.visibility = View.GONE
            // Season and episode badges belong to the home rows; the meta row stays unused.
            badgeStack.visibility = View.GONE
            metaRow.visibility = View.GONE
            cardClip.radius = root.resources.displayMetrics.density * 12f
            cardClip.setCardBackgroundColor(Color.TRANSPARENT)
            cardClip.clipToOutline = true

            root.layoutDirection = View.LAYOUT_DIRECTION_RTL
            title.typeface = NativeFonts.medium(root.context) ?: title.typeface
            title.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            title.textAlignment = View.TEXT_ALIGNMENT_VIEW_END

            // Focus grows the poster and shows the border ring; the grid does not clip its
            // children, so the grown card has room.
            root.setOnFocusChangeListener { _, hasFocus ->
                val scale = if (hasFocus) 1.06f else 1f
                cardOuter.scaleX = scale
                cardOuter.scaleY = scale
                cardBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                val it = item ?: return@setOnFocusChangeListener
                if (hasFocus && bindingAdapterPosition != RecyclerView.NO_POSITION) onFocus(it, bindingAdapterPosition)
            }
            root.setOnClickListener {
                val it = item ?: return@setOnClickListener
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) onClick(it, bindingAdapterPosition)
            }
        }

        fun bind(it: QueryItem) {
            item = it
            // Sizes are applied on every bind, so a recycled card never keeps stale ones.
            val lp = itemView.layoutParams as RecyclerView.LayoutParams
            lp.width = cellWidthPx
            lp.height = cellHeightPx
            itemView.layoutParams = lp
            for (v in arrayOf(cardOuter, cardClip, frame, poster)) {
                val plp = v.layoutParams
                plp.width = posterWidthPx
                plp.height = posterHeightPx
                v.layoutParams = plp
            }
            val tlp = title.layoutParams
            tlp.width = posterWidthPx
            tlp.height = metaHeightPx
            title.layoutParams = tlp

            // subtitle example: "IMDB: 9.6 - سال: 2024" gives the title "<title> 2024" and the
            // badge "9.6/10".
            val subtitle = it.subtitle.orEmpty()
            val year = Regex("""سال\s*:\s*([0-9]{4})""").find(subtitle)?.groupValues?.get(1)
            val rate = Regex("""IMDB\s*:\s*([0-9.]+)""").find(subtitle)?.groupValues?.get(1)
            title.text = LatinMetadata.text(if (year != null) "${it.title} $year" else it.title)
            setRating(rate)

            val url = it.poster
            if (!url.isNullOrBlank()) {
                imageLoader.enqueue(
                    ImageRequest.Builder(poster.context)
                        .data(url)
                        .target(poster)
                        .size(posterWidthPx, posterHeightPx)
                        .allowHardware(false)
                        .crossfade(false)
                        .build()
                )
            } else {
                poster.setImageDrawable(null)
            }
        }

        /** "9.6" shows as "9.6/10" with a smaller "/10"; no rate hides the badge. */
        private fun setRating(rate: String?) {
            if (rate.isNullOrBlank()) {
                badgeRating.visibility = View.GONE
                return
            }
            val full = "$rate/10"
            val spannable = SpannableString(full)
            spannable.setSpan(RelativeSizeSpan(0.65f), rate.length, full.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            badgeRating.typeface = NativeFonts.latinBold(itemView.context) ?: badgeRating.typeface
            badgeRating.text = LatinMetadata.text(spannable)
            badgeRating.visibility = View.VISIBLE
        }
    }
}
