package com.daldeno.nativescreen.querygrid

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

/**
 * The query grid's poster cards over [items] (home_card_item): poster, title and the
 * rating/year line. [onClick] and [onFocus] get the item and its position.
 */
internal class QueryGridAdapter(
    private val items: List<QueryItem>,
    private val imageLoader: ImageLoader,
    private val posterW: Int,
    private val posterH: Int,
    private val onClick: (QueryItem, Int) -> Unit,
    private val onFocus: (QueryItem, Int) -> Unit,
) : RecyclerView.Adapter<QueryGridAdapter.VH>() {

    private val animatedIds = HashSet<Long>()

    init {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].id

    /** A new list plays the cards' entrance again. */
    fun clearEntranceAnimationState() = animatedIds.clear()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.home_card_item, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
        NativeScreenMotion.animateItemEntranceIfNeeded(holder.itemView, animatedIds, items[position].id, position % 6, 18)
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val cardOuter: View = view.findViewById(R.id.card_outer)
        private val cardBorder: View = view.findViewById(R.id.card_border)
        private val image: ImageView = view.findViewById(R.id.card_image)
        private val title: TextView = view.findViewById(R.id.card_title)
        private val meta: TextView = view.findViewById(R.id.card_meta_left)

        init {
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.findViewById<View>(R.id.card_clip).clipToOutline = true
            for (id in intArrayOf(R.id.card_outer, R.id.card_clip, R.id.card_frame)) {
                view.findViewById<View>(id).layoutParams.apply { width = posterW; height = posterH }
            }
            // Only the poster, title and rating/year line are used here.
            for (id in intArrayOf(R.id.badge_stack, R.id.badge_rating, R.id.card_more, R.id.card_meta_right)) {
                view.findViewById<View>(id).visibility = View.GONE
            }
            title.typeface = NativeFonts.demiBold(view.context) ?: title.typeface
            meta.typeface = NativeFonts.regular(view.context) ?: meta.typeface
            view.setOnClickListener {
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) onClick(items[pos], pos)
            }
            view.setOnFocusChangeListener { _, hasFocus ->
                cardOuter.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f).setDuration(140).start()
                cardBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                title.setTextColor(if (hasFocus) 0xFFFFC247.toInt() else 0xFFFFFFFF.toInt())
                val pos = bindingAdapterPosition
                if (hasFocus && pos != RecyclerView.NO_POSITION) onFocus(items[pos], pos)
            }
        }

        fun bind(item: QueryItem) {
            title.text = LatinMetadata.text(item.title)
            meta.text = item.subtitle?.let { LatinMetadata.text(it) } ?: ""
            meta.visibility = if (item.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
            if (item.poster.isNullOrBlank()) {
                image.setImageDrawable(null)
            } else {
                imageLoader.enqueue(
                    ImageRequest.Builder(image.context).data(item.poster).target(image)
                        .crossfade(false).allowHardware(false).size(posterW, posterH).build()
                )
            }
        }
    }
}
