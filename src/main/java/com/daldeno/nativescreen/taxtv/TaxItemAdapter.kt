/*
 * Binds one horizontal row of category cards and drives D-pad navigation inside the row. submit
 * replaces the whole list along with row-wide values: section key, row index, card size and
 * animation delay. Every bind then applies those values to a card. Each holder sizes the card
 * views, loads artwork and sends up and down keys to onMoveRow. Left and right move focus within
 * the row, and the card layout is forced to RTL. When the target card is not attached yet, the
 * holder scrolls to it and focuses it when it attaches, or when a 220 ms timeout fires, whichever
 * comes first.
 */
package com.daldeno.nativescreen.taxtv

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.norsatix.tv.CollectionArtwork
import com.daldeno.MainActivity
import com.daldeno.R
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeImageLoader
import com.daldeno.nativescreen.NativeScreenMotion
import com.google.android.material.card.MaterialCardView

/**
 * onItemClick receives the section key, the item, the row index and the item's position. onMoveRow
 * receives the row index and a direction of -1 for up or +1 for down.
 */
internal class TaxItemAdapter(
    private val onItemClick: (String, TaxTvItem, Int, Int) -> Unit,
    private val onMoveRow: (Int, Int) -> Boolean,
    private val animatedItemIds: MutableSet<Long>,
) : RecyclerView.Adapter<TaxItemAdapter.ItemVH>() {

    private val items = ArrayList<TaxTvItem>()
    /**
     * sectionKey, rowIndex and the three fields below are set only by submit and apply to every
     * card in the row.
     */
    private var sectionKey: String = ""
    private var rowIndex: Int = -1
    private var cardW: Int = 0
    private var cardH: Int = 0
    private var itemStartDelayMs: Long = 0L

    init {
        // Stable ids mean getItemId must return the same value for the same item across submits.
        setHasStableIds(true)
    }

    fun submit(
        sectionKey: String,
        items: List<TaxTvItem>,
        rowIndex: Int,
        cardW: Int,
        cardH: Int,
        itemStartDelayMs: Long,
    ) {
        this.sectionKey = sectionKey
        this.rowIndex = rowIndex
        this.cardW = cardW
        this.cardH = cardH
        this.itemStartDelayMs = itemStartDelayMs
        this.items.clear()
        this.items.addAll(items)
        // Everything is rebound, because the items and the card size can change in the same call.
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        val item = items.getOrNull(position)
        // getOrNull means a position outside the list passes null to makeItemKey instead of
        // throwing.
        return makeItemKey(item).hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.home_card_item, parent, false)
        return ItemVH(v)
    }

    override fun onBindViewHolder(holder: ItemVH, position: Int) {
        holder.bind(sectionKey, rowIndex, items[position], position, cardW, cardH, onItemClick, onMoveRow)
        // The animation is keyed by the hash of the section-and-item key and tracked in the shared
        // animatedItemIds set.
        NativeScreenMotion.animateCategoryCardIfNeeded(
            holder.itemView,
            animatedItemIds,
            makeSectionItemKey(sectionKey, items[position]).hashCode(),
            position,
            itemStartDelayMs,
            10,
            52L,
            290L,
            0,
        )
    }

    override fun getItemCount(): Int = items.size

    class ItemVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val frame: View = itemView.findViewById(R.id.card_frame)
        private val cardOuter: View = itemView.findViewById(R.id.card_outer)
        private val cardBorder: View = itemView.findViewById(R.id.card_border)
        private val cardClip: MaterialCardView = itemView.findViewById(R.id.card_clip)
        private val image: ImageView = itemView.findViewById(R.id.card_image)
        private val title: TextView = itemView.findViewById(R.id.card_title)
        private val overlayTitle: TextView = itemView.findViewById(R.id.card_more)
        private val metaRow: LinearLayout = itemView.findViewById(R.id.card_meta_row)
        private val badgeStack: View = itemView.findViewById(R.id.badge_stack)
        private val badgeRating: TextView = itemView.findViewById(R.id.badge_rating)
        private val cardBottomGrad: View = itemView.findViewById(R.id.card_bottom_grad)
        /**
         * rowIndex, itemIndex and onMoveRow are refreshed on every bind because holders are
         * recycled across rows and positions.
         */
        private var rowIndex = -1
        private var itemIndex = -1
        /**
         * pendingTarget, pendingAttachListener and pendingTimeout describe one scroll-then-focus
         * in progress, and clearPendingScroll resets all three together.
         */
        private var pendingTarget = -1
        private var pendingAttachListener: RecyclerView.OnChildAttachStateChangeListener? = null
        private var pendingTimeout: Runnable? = null
        private var onMoveRow: ((Int, Int) -> Boolean)? = null

        init {
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
            // The forced RTL direction makes isRtl true in the key handler, so LEFT moves to the
            // next item.
            itemView.layoutDirection = View.LAYOUT_DIRECTION_RTL

            cardBorder.visibility = View.GONE
            badgeStack.visibility = View.GONE
            badgeRating.visibility = View.GONE
            metaRow.visibility = View.GONE
            cardBottomGrad.visibility = View.VISIBLE
            title.visibility = View.GONE
            overlayTitle.visibility = View.VISIBLE
            overlayTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            overlayTitle.typeface = NativeFonts.demiBold(itemView.context) ?: overlayTitle.typeface
            overlayTitle.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            overlayTitle.gravity = Gravity.START or Gravity.BOTTOM
            overlayTitle.setPaddingRelative(itemView.context.dp(12), 0, 0, itemView.context.dp(10))
            frame.setBackgroundColor(Color.parseColor("#131616"))
            image.setBackgroundColor(Color.parseColor("#131616"))

            // The border shows only while this card has focus.
            itemView.setOnFocusChangeListener { _, hasFocus ->
                cardBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
            }

            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val rv = itemView.parent as? RecyclerView ?: return@setOnKeyListener false
                val ad = rv.adapter ?: return@setOnKeyListener false
                val count = ad.itemCount
                if (count <= 0) return@setOnKeyListener false

                // During a rebind bindingAdapterPosition can be NO_POSITION, so the index saved by
                // bind is used instead.
                val pos = if (bindingAdapterPosition != RecyclerView.NO_POSITION) bindingAdapterPosition else itemIndex
                if (pos < 0) return@setOnKeyListener false

                when (keyCode) {
                    // Up and down are always consumed, even when onMoveRow is unset or returns
                    // false, so focus never leaves the row on its own.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        onMoveRow?.invoke(rowIndex, -1)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        onMoveRow?.invoke(rowIndex, 1)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    -> {
                        // In RTL, LEFT moves to the next item.
                        val isRtl = itemView.layoutDirection == View.LAYOUT_DIRECTION_RTL
                        val wantNext = if (isRtl) {
                            keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        } else {
                            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        }
                        // For example, in RTL at pos 3, LEFT gives target 4 and RIGHT gives target
                        // 2.
                        val target = if (wantNext) pos + 1 else pos - 1
                        if (target in 0 until count) {
                            if (!requestVisibleFocus(rv, target)) {
                                focusAfterScroll(rv, target)
                            }
                            true
                        } else {
                            // Pressing toward the start from the first card opens the menu. At the
                            // last card the key is still consumed, so focus stays in the row.
                            if ((isRtl && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && pos == 0) ||
                                (!isRtl && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pos == 0)
                            ) {
                                (itemView.context as? MainActivity)?.openMenuFromContent()
                            }
                            // A blocked move also cancels any scroll-then-focus still waiting from
                            // earlier presses.
                            clearPendingScroll(rv)
                            true
                        }
                    }
                    else -> false
                }
            }
        }

        fun bind(
            sectionKey: String,
            rowIndex: Int,
            item: TaxTvItem,
            itemIndex: Int,
            cardW: Int,
            cardH: Int,
            onItemClick: (String, TaxTvItem, Int, Int) -> Unit,
            onMoveRow: (Int, Int) -> Boolean,
        ) {
            this.rowIndex = rowIndex
            this.itemIndex = itemIndex
            this.onMoveRow = onMoveRow
            val density = itemView.resources.displayMetrics.density

            // The clip, outer, frame and image views all get the same cardW by cardH size, so the
            // card renders at the row's chosen dimensions.
            val lpClip = cardClip.layoutParams
            lpClip.width = cardW
            lpClip.height = cardH
            cardClip.layoutParams = lpClip

            val lpOuter = cardOuter.layoutParams
            lpOuter.width = cardW
            lpOuter.height = cardH
            cardOuter.layoutParams = lpOuter

            val lpFrame = frame.layoutParams
            lpFrame.width = cardW
            lpFrame.height = cardH
            frame.layoutParams = lpFrame

            val lpImage = image.layoutParams
            lpImage.width = cardW
            lpImage.height = cardH
            image.layoutParams = lpImage

            val t = item.name?.trim().orEmpty()
            // A missing or blank name shows "-" so the overlay is never empty.
            overlayTitle.text = if (t.isBlank()) "-" else t

            val imgUrl = item.image?.trim().orEmpty()
            if (imgUrl.isNotBlank()) {
                NativeImageLoader.get(itemView.context).enqueue(
                    ImageRequest.Builder(image.context)
                        .data(imgUrl)
                        .target(image)
                        .crossfade(true)
                        .allowHardware(false)
                        .build(),
                )
            } else {
                // A request with null data is sent to the same target so it replaces any earlier
                // request for this recycled image view. Clearing the drawable then removes the
                // previous card's artwork.
                NativeImageLoader.get(itemView.context).enqueue(ImageRequest.Builder(image.context).data(null).target(image).build())
                image.setImageDrawable(null)
            }

            // The listener is replaced on each bind so a click reports the item and indices
            // currently bound.
            itemView.setOnClickListener {
                onItemClick(sectionKey, item, rowIndex, itemIndex)
            }
            CollectionArtwork.bind(this, sectionKey, item)
        }

        /**
         * Returns false when the target has no laid-out holder, which tells the caller to scroll
         * first.
         */
        private fun requestVisibleFocus(rv: RecyclerView, targetPos: Int): Boolean {
            val holder = rv.findViewHolderForAdapterPosition(targetPos) ?: return false
            clearPendingScroll(rv)
            holder.itemView.requestFocus()
            return true
        }

        /**
         * Cancels the attach listener and the timeout and restores normal focusability. With
         * nothing pending, it only resets focusability.
         */
        private fun clearPendingScroll(rv: RecyclerView?) {
            pendingTarget = -1
            pendingAttachListener?.let { listener ->
                rv?.removeOnChildAttachStateChangeListener(listener)
            }
            pendingAttachListener = null
            pendingTimeout?.let { itemView.removeCallbacks(it) }
            pendingTimeout = null
            rv?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }

        // Focuses the target once it is attached after scrolling, or when the timeout fires.
        private fun focusAfterScroll(rv: RecyclerView, targetPos: Int) {
            // Repeated presses toward the same target while waiting are ignored; a different
            // target restarts the wait.
            if (pendingTarget == targetPos && pendingAttachListener != null) return
            clearPendingScroll(rv)
            pendingTarget = targetPos
            // Blocking descendants and focusing the RecyclerView itself keeps cards that attach
            // mid-scroll from taking focus before the target does.
            rv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            rv.stopScroll()
            rv.requestFocus()
            val listener = object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    // A card is matched by its adapter position, so only the target card ends the
                    // wait.
                    if (rv.getChildViewHolder(view).bindingAdapterPosition == targetPos) {
                        rv.removeOnChildAttachStateChangeListener(this)
                        pendingAttachListener = null
                        rv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                        view.requestFocus()
                        // Also removes the still-posted timeout so it does not fire after focus
                        // has landed.
                        clearPendingScroll(rv)
                    }
                }

                override fun onChildViewDetachedFromWindow(view: View) = Unit
            }
            pendingAttachListener = listener
            rv.addOnChildAttachStateChangeListener(listener)
            rv.scrollToPosition(targetPos)
            // If the target never reported attaching, the timeout tries to focus it anyway. If it
            // is still absent, focus stays on the RecyclerView with normal focusability restored.
            val timeout = Runnable {
                rv.removeOnChildAttachStateChangeListener(listener)
                pendingAttachListener = null
                rv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                rv.findViewHolderForAdapterPosition(targetPos)?.itemView?.requestFocus()
                clearPendingScroll(rv)
            }
            pendingTimeout = timeout
            // The timeout is posted on this holder's view, which is also where clearPendingScroll
            // removes it.
            itemView.postDelayed(timeout, 220)
        }
    }
}
