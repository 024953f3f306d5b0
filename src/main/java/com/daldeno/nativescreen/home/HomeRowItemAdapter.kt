/*
 * Turns a list of home items into focusable, fixed-size cards in a horizontal row, with key
 * handling for TV remotes and an optional trailing "see all" card. Callers pass items through
 * submitItems, which wraps each as a RowItem, adds the extra card when allowed and hands the list
 * to ListAdapter's diffing. onBindViewHolder forwards the adapter's current flags and callbacks to
 * VH.bind, which resets recycled visuals, sizes the card for slider, wide or poster mode and fills
 * it in. D-pad up and down go to the row's callbacks, while left and right move focus between
 * siblings inside the RecyclerView.
 */
package com.daldeno.nativescreen.home

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.daldeno.R
import com.daldeno.nativescreen.CompatTypefaceSpan
import com.daldeno.nativescreen.LatinMetadata
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeScreenMotion
import com.google.android.material.card.MaterialCardView

/**
 * isWide, isSeriesContext and onOpenQuery are var because updateConfig can change them after
 * construction; every other setting is fixed for the adapter's lifetime.
 */
class HomeRowItemAdapter(
    private val dims: HomeDimens,
    private val isSlider: Boolean,
    private var isWide: Boolean,
    private var isSeriesContext: Boolean = false,
    private val onItemFocused: ((HomeItem) -> Unit)?,
    private val onItemClicked: (HomeItem) -> Unit,
    private var onOpenQuery: ((String, String) -> Unit)?,
    private val onRequestUp: (() -> Unit)?,
    private val onRequestDown: (() -> Unit)?
) : ListAdapter<RowItem, HomeRowItemAdapter.VH>(RowDiff()) {

    /**
     * Ids handed to the entrance-animation helper with each non-slider bind; submitItems empties
     * it, so each new list starts from an empty set.
     */
    private val animatedIds = HashSet<Long>()

    init {
        // Stable ids come from RowItem.id, which RowDiff also uses to decide that two entries are
        // the same item.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long = getItem(position).id

    /**
     * Both view types inflate the same layout, so the type only keeps "see all" holders and
     * ordinary holders in separate recycling pools.
     */
    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is RowItem.More) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.home_card_item, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        holder.bind(
            item = item,
            dims = dims,
            isSlider = isSlider,
            isWide = isWide,
            isSeriesContext = isSeriesContext,
            onItemFocused = onItemFocused,
            onItemClicked = onItemClicked,
            onOpenQuery = onOpenQuery,
            onRequestUp = onRequestUp,
            onRequestDown = onRequestDown
        )
        // Slider rows reset the view through the motion helper instead of running the entrance
        // animation, which receives this id, its position and the value 10.
        if (isSlider) {
            NativeScreenMotion.resetView(holder.itemView)
        } else {
            NativeScreenMotion.animateItemEntranceIfNeeded(
                holder.itemView,
                animatedIds,
                item.id,
                position,
                10
            )
        }
    }

    /**
     * Wraps each HomeItem and appends a More entry only for non-slider rows that have non-null
     * params and a non-blank title; for example, 5 items with params "x" and title "T" give 6
     * entries, while the same call on a slider row gives 5.
     */
    fun submitItems(items: List<HomeItem>, params: String? = null, title: String? = null) {
        // Capacity leaves room for the optional trailing More entry.
        val out = ArrayList<RowItem>(items.size + 1)
        for (it in items) out.add(RowItem.Item(it))
        if (!isSlider && params != null && !title.isNullOrBlank()) {
            out.add(RowItem.More(title, params))
        }
        animatedIds.clear()
        submitList(out)
    }

    /**
     * Rebinds every visible row only when isWide or isSeriesContext actually changes; a call that
     * only swaps onOpenQuery stores it without notifying.
     */
    fun updateConfig(isWide: Boolean, isSeriesContext: Boolean, onOpenQuery: ((String, String) -> Unit)?) {
        val changed = this.isWide != isWide || this.isSeriesContext != isSeriesContext
        this.isWide = isWide
        this.isSeriesContext = isSeriesContext
        this.onOpenQuery = onOpenQuery
        // For example, switching isWide from false to true with 8 items calls
        // notifyItemRangeChanged(0, 8), so every card is rebound and resized.
        if (changed && itemCount > 0) notifyItemRangeChanged(0, itemCount)
    }

    private class RowDiff : DiffUtil.ItemCallback<RowItem>() {
        override fun areItemsTheSame(oldItem: RowItem, newItem: RowItem): Boolean = oldItem.id == newItem.id
        /**
         * Content equality relies on RowItem's equals, so an entry whose data compares equal is
         * not rebound after a resubmit.
         */
        override fun areContentsTheSame(oldItem: RowItem, newItem: RowItem): Boolean = oldItem == newItem
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val cardOuter: View = view.findViewById(R.id.card_outer)
        private val cardBorder: View = view.findViewById(R.id.card_border)
        private val cardClip: MaterialCardView = view.findViewById(R.id.card_clip)
        private val frame: View = view.findViewById(R.id.card_frame)
        private val image: ImageView = view.findViewById(R.id.card_image)
        private val title: TextView = view.findViewById(R.id.card_title)
        private val metaRow: LinearLayout = view.findViewById(R.id.card_meta_row)
        private val metaLeft: TextView = view.findViewById(R.id.card_meta_left)
        private val metaRight: TextView = view.findViewById(R.id.card_meta_right)
        private val moreOverlay: TextView = view.findViewById(R.id.card_more)

        private val badgeStack: View = view.findViewById(R.id.badge_stack)
        private val badgeEpisode: TextView = view.findViewById(R.id.badge_episode)
        private val badgeSeason: TextView = view.findViewById(R.id.badge_season)
        private val badgeRating: TextView = view.findViewById(R.id.badge_rating)
        private val cardBottomGrad: View = view.findViewById(R.id.card_bottom_grad)

        init {
            cardClip.clipToOutline = true
        }

        /**
         * Focuses the card at targetPos if its holder is already laid out; otherwise scrolls there
         * and, on later frames, checks again, calling itself with attempt + 1 while attempt is
         * below 6, so at most seven posted checks run before it quietly gives up.
         */
        private fun focusRowSibling(
            parent: RecyclerView,
            targetPos: Int,
            attempt: Int = 0
        ) {
            if (targetPos == RecyclerView.NO_POSITION) return
            val adapter = parent.adapter ?: return
            // Positions outside the current item range are ignored, which covers an adapter that
            // shrank before a posted retry ran.
            if (targetPos !in 0 until adapter.itemCount) return

            val target = parent.findViewHolderForAdapterPosition(targetPos)?.itemView
            if (target != null) {
                target.requestFocus()
                return
            }

            // Scrolling first lets the RecyclerView create the off-screen holder, and the post
            // waits for that layout pass before looking it up again.
            parent.scrollToPosition(targetPos)
            parent.post {
                val delayed = parent.findViewHolderForAdapterPosition(targetPos)?.itemView
                when {
                    delayed != null -> delayed.requestFocus()
                    attempt < 6 -> focusRowSibling(parent, targetPos, attempt + 1)
                }
            }
        }

        /**
         * Turns a left or right key into a step of -1 or +1 and flips it in RTL layouts; for
         * example, at position 3 DPAD_RIGHT targets 4 in LTR but 2 in RTL.
         */
        private fun handleHorizontalEdge(parent: RecyclerView, keyCode: Int): Boolean {
            val pos = bindingAdapterPosition
            val adapter = parent.adapter ?: return false
            if (pos == RecyclerView.NO_POSITION || adapter.itemCount <= 0) return false
            val rtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val dir = when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> if (rtl) 1 else -1
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (rtl) -1 else 1
                else -> return false
            }
            // At either end of the row the target falls outside the range, so nothing is focused,
            // yet the method still returns true and consumes the key, which keeps focus from
            // leaving the row sideways.
            val target = pos + dir
            if (target in 0 until adapter.itemCount) {
                focusRowSibling(parent, target)
            }
            return true
        }

        // Shows the rating as "<rate>/10" with a smaller, dimmer "/10" suffix
        private fun setRatingText(rate: String?) {
            if (!rate.isNullOrBlank()) {
                val text = "$rate/10"
                val spannable = SpannableString(text)
                // The spans start at the first slash in the text; for rate "7.8", text is
                // "7.8/10", slash is 3 and the spans cover "/10".
                val slash = text.indexOf('/')
                if (slash >= 0) {
                    spannable.setSpan(RelativeSizeSpan(0.65f), slash, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val regular = NativeFonts.latinRegular(itemView.context) ?: Typeface.DEFAULT
                    spannable.setSpan(CompatTypefaceSpan(regular), slash, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(ForegroundColorSpan(0xB3FFFFFF.toInt()), slash, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // Falls back to the badge's current typeface when the bold Latin font is
                // unavailable.
                badgeRating.typeface = NativeFonts.latinBold(itemView.context) ?: badgeRating.typeface
                badgeRating.text = spannable
                badgeRating.visibility = View.VISIBLE
            } else {
                badgeRating.visibility = View.GONE
            }
        }

        fun bind(
            item: RowItem,
            dims: HomeDimens,
            isSlider: Boolean,
            isWide: Boolean,
            isSeriesContext: Boolean,
            onItemFocused: ((HomeItem) -> Unit)?,
            onItemClicked: (HomeItem) -> Unit,
            onOpenQuery: ((String, String) -> Unit)?,
            onRequestUp: (() -> Unit)?,
            onRequestDown: (() -> Unit)?
        ) {
            // Listeners are set again on every bind because a recycled holder may have been bound
            // to a different item or row mode.
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
            cardBorder.visibility = View.GONE
            // Only ACTION_DOWN is handled. Up and down are always consumed, even when their
            // callback is null, and left and right are handled only when the card sits directly
            // inside a RecyclerView.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val parent = itemView.parent as? RecyclerView
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        onRequestUp?.invoke()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        onRequestDown?.invoke()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT ->
                        parent != null && handleHorizontalEdge(parent, keyCode)
                    else -> false
                }
            }

            // Reset visuals (recycler reuse)
            cardOuter.scaleX = 1f
            // Undoes a focus scale left over from this holder's previous use.
            cardOuter.scaleY = 1f
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
            title.typeface = NativeFonts.demiBold(itemView.context) ?: title.typeface
            // Badges and the gradient start hidden, and only the branches below turn them back on,
            // so a recycled card never keeps badges from another item.
            badgeStack.visibility = View.GONE
            badgeRating.visibility = View.GONE
            cardBottomGrad.visibility = View.GONE

            // Apply sizes
            val d = itemView.resources.displayMetrics.density
            // Slider mode overrides wide mode, and poster sizes apply when neither flag is set.
            val cardW = when {
                isSlider -> dims.sliderW
                isWide -> dims.wideW
                else -> dims.posterW
            }
            val cardH = when {
                isSlider -> dims.sliderH
                isWide -> dims.wideH
                else -> dims.posterH
            }

            // Each layoutParams object is changed in place and then assigned back, because the
            // assignment is what requests a new layout.
            cardClip.layoutParams.apply {
                width = cardW
                height = cardH
            }.also { cardClip.layoutParams = it }
            cardOuter.layoutParams.apply {
                width = cardW
                height = cardH
            }.also { cardOuter.layoutParams = it }
            frame.layoutParams.apply {
                width = cardW
                height = cardH
            }.also { frame.layoutParams = it }
            image.layoutParams.apply {
                width = cardW
                height = cardH
            }.also { image.layoutParams = it }
            title.layoutParams.apply {
                width = cardW
            }.also { title.layoutParams = it }
            metaRow.layoutParams.apply {
                width = cardW
            }.also { metaRow.layoutParams = it }

            when (item) {
                is RowItem.More -> {
                    moreOverlay.visibility = View.VISIBLE
                    // INVISIBLE keeps the image's space, so the "see all" card keeps the same size
                    // as its neighbours.
                    image.visibility = View.INVISIBLE
                    title.visibility = View.GONE
                    metaRow.visibility = View.GONE
                    moreOverlay.text = "مشاهده همه"
                    cardClip.setCardBackgroundColor(0xFF0F1014.toInt())
                    cardBottomGrad.visibility = View.GONE
                    itemView.setOnClickListener {
                        // The title and params passed are the ones captured at this bind.
                        if (onOpenQuery != null) onOpenQuery.invoke(item.title, item.params)
                    }
                    itemView.setOnFocusChangeListener { _, hasFocus ->
                        val s = if (hasFocus) 1.075f else 1f
                        val ty = if (hasFocus) -12f * itemView.resources.displayMetrics.density else 0f
                        cardOuter.animate().scaleX(s).scaleY(s).translationY(ty).setDuration(170).start()
                        cardOuter.elevation = if (hasFocus) 18f * itemView.resources.displayMetrics.density else 0f
                        title.setTextColor(if (hasFocus) 0xFFFFC247.toInt() else 0xFFFFFFFF.toInt())
                        cardBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                    }
                }
                is RowItem.Item -> {
                    moreOverlay.visibility = View.GONE
                    image.visibility = View.VISIBLE
                    cardClip.setCardBackgroundColor(0x00000000)

                    val data = item.data
                    // Slider cards take the first non-null of thumbnail, wallpaper and bg, while
                    // other rows let pickImg choose according to isWide.
                    val imgUrl = if (isSlider) (data.thumbnail ?: data.wallpaper ?: data.bg) else data.pickImg(isWide)
                    if (!imgUrl.isNullOrBlank()) {
                        val loader = Coil.imageLoader(image.context)
                        val req = ImageRequest.Builder(image.context)
                            .data(imgUrl)
                            .target(image)
                            .apply {
                                // Loading is decoded at the card's pixel size, with no crossfade
                                // and without hardware bitmaps.
                                crossfade(false)
                                allowHardware(false)
                                size(cardW, cardH)
                            }
                            .build()
                        loader.enqueue(req)
                    } else {
                        // This cancels a request still loading for this holder's previous binding
                        // and clears the image left over from it.
                        image.dispose()
                        image.setImageDrawable(null)
                    }

                    // Texts
                    val name = data.title ?: data.faName ?: ""
                    val rate = data.imdbRate
                    val release = data.release

                    // Title policy:
                    // - Movies get the release year appended to the title
                    // - Series keep the plain title (episode info shown separately)
                    val ct = (data.contentType ?: "").lowercase()
                    val titleText = when {
                        // A row in series context, a content type containing "series" or "serial"
                        // (case-insensitive), or a non-blank season or part keeps the bare name;
                        // for example, content type "Series" with release "2020" gives just the
                        // name.
                        isSeriesContext || ct.contains("series") || ct.contains("serial") || !data.season.isNullOrBlank() || !data.part.isNullOrBlank() -> name
                        // A movie with no season or part and release "2020" is shown as the name
                        // followed by a space and "2020".
                        !release.isNullOrBlank() -> name + " " + release
                        else -> name
                    }

                    val epTag = run {
                        val s = data.season?.let { "S$it" }
                        val e = data.part?.let { "E$it" }
                        listOfNotNull(s, e).joinToString(" ")
                    }

                    if (isSlider) {
                        title.visibility = View.VISIBLE
                        title.text = LatinMetadata.text(titleText)
                        metaRow.visibility = View.GONE
                        setRatingText(data.imdbRate?.trim())
                        cardBottomGrad.visibility = View.VISIBLE
                    } else if (isWide) {
                        // Wide rows: season/episode badges.
                        title.visibility = View.VISIBLE
                        title.text = LatinMetadata.text(titleText)
                        metaRow.visibility = View.GONE
                        // These labels are built only from non-null values, and each badge is
                        // shown only when its label is not blank.
                        val epLabel = data.part?.let { "قسمت $it" }
                        val seasonLabel = data.season?.let { "فصل $it" }

                        if (!epLabel.isNullOrBlank()) {
                            badgeEpisode.text = epLabel
                            badgeEpisode.visibility = View.VISIBLE
                        } else {
                            badgeEpisode.visibility = View.GONE
                        }
                        if (!seasonLabel.isNullOrBlank()) {
                            badgeSeason.text = seasonLabel
                            badgeSeason.visibility = View.VISIBLE
                        } else {
                            badgeSeason.visibility = View.GONE
                        }
                        // The stack is shown when at least one of its badges is visible.
                        badgeStack.visibility =
                            if (badgeEpisode.visibility == View.VISIBLE || badgeSeason.visibility == View.VISIBLE) View.VISIBLE else View.GONE
                        setRatingText(data.imdbRate?.trim())
                        cardBottomGrad.visibility = View.VISIBLE
                    } else {
                        // Poster rows
                        title.visibility = View.VISIBLE
                        title.text = LatinMetadata.text(titleText)
                        metaRow.visibility = View.GONE

                        // Overlay rating
                        setRatingText(data.imdbRate?.trim())
                        cardBottomGrad.visibility = View.VISIBLE
                    }

                    itemView.setOnClickListener {
                        // Clicks pass the HomeItem captured at this bind.
                        onItemClicked(data)
                    }
                    itemView.setOnFocusChangeListener { _, hasFocus ->
                        val s = if (hasFocus) 1.06f else 1f
                        cardOuter.animate().scaleX(s).scaleY(s).setDuration(140).start()
                        // TV focus border overlay
                        cardBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                        // The focus callback runs only when focus is gained, not when it is lost.
                        if (hasFocus && onItemFocused != null) onItemFocused.invoke(data)
                    }
                }
            }
        }
    }
}
