/*
 * Shows a vertical list of titled rows, each row holding its own horizontal list of wide cards.
 * submitList stores the rows with one motion spec per row, and onBindViewHolder passes the row,
 * its index and its spec to a RowVH. Each RowVH forwards its items to a TaxItemAdapter. The card
 * size, the shared view pool and two shared id sets are handed to every RowVH. Focus requests come
 * in through focusItem, which asks the row's holder to focus one of its cards.
 */
package com.daldeno.nativescreen.taxtv

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daldeno.R
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeScreenMotion
import com.daldeno.nativescreen.home.HomeDimens

internal class TaxSectionAdapter(
    private val ctx: Context,
    private val rowPool: RecyclerView.RecycledViewPool,
    private val onItemClick: (String, TaxTvItem, Int, Int) -> Unit,
    private val onMoveRow: (Int, Int) -> Boolean,
) : RecyclerView.Adapter<TaxSectionAdapter.RowVH>() {

    /**
     * rows and rowMotionSpecs are filled together in submitList, so index N of each describes the
     * same row.
     */
    private val rows = ArrayList<TaxSectionRow>()
    private val rowMotionSpecs = ArrayList<TaxSectionMotionSpec>()
    /**
     * The same two sets go to every RowVH and its item adapter, and submitList empties them, so
     * anything recorded in them lasts only for one list of rows.
     */
    private val animatedRowIds = HashSet<Long>()
    private val animatedItemIds = HashSet<Long>()
    private val dims = HomeDimens.from(ctx)
    private val rowEdgePad = dp(ctx, 12)
    /**
     * Computed once from the screen dimensions, so every row and card built by this adapter shares
     * one width and height.
     */
    private val cardSize: Pair<Int, Int> = calcWideCardSize(dims, rowEdgePad)

    /**
     * Replaces the whole list and calls notifyDataSetChanged with no diffing, so every visible row
     * is rebound.
     */
    fun submitList(newRows: List<TaxSectionRow>) {
        animatedRowIds.clear()
        animatedItemIds.clear()
        rows.clear()
        rows.addAll(newRows)
        rowMotionSpecs.clear()
        rowMotionSpecs.addAll(buildMotionSpecs(newRows))
        notifyDataSetChanged()
    }

    /**
     * Returns false when the row has no attached holder (not laid out yet or scrolled away), which
     * lets the caller scroll the row into view and try again.
     */
    fun focusItem(host: RecyclerView, rowIndex: Int, itemIndex: Int): Boolean {
        val holder = host.findViewHolderForAdapterPosition(rowIndex) as? RowVH ?: return false
        return holder.focusItemAt(itemIndex)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.home_section_row, parent, false)
        return RowVH(
            view = view,
            rowPool = rowPool,
            dims = dims,
            cardW = cardSize.first,
            cardH = cardSize.second,
            onItemClick = onItemClick,
            onMoveRow = onMoveRow,
            rowEdgePad = rowEdgePad,
            animatedRowIds = animatedRowIds,
            animatedItemIds = animatedItemIds
        )
    }

    /**
     * If no spec exists for this position, the fallback TaxSectionMotionSpec(0L, 220L) is used
     * instead of failing.
     */
    override fun onBindViewHolder(holder: RowVH, position: Int) {
        holder.bind(
            section = rows[position],
            rowIndex = position,
            motionSpec = rowMotionSpecs.getOrNull(position) ?: TaxSectionMotionSpec(0L, 220L)
        )
    }

    override fun getItemCount(): Int = rows.size

    // Each row's items start a little later than the previous row's.
    private fun buildMotionSpecs(rows: List<TaxSectionRow>): List<TaxSectionMotionSpec> {
        if (rows.isEmpty()) return emptyList()
        var index = 0
        return rows.map {
            // The second value grows by 220 ms per row: row 0 gets 374, row 1 gets 594, row 2 gets
            // 814.
            TaxSectionMotionSpec(
                0L,
                374L + index * 220L
            ).also {
                index += 1
            }
        }
    }

    class RowVH(
        view: View,
        rowPool: RecyclerView.RecycledViewPool,
        dims: HomeDimens,
        private val cardW: Int,
        private val cardH: Int,
        private val onItemClick: (String, TaxTvItem, Int, Int) -> Unit,
        private val onMoveRow: (Int, Int) -> Boolean,
        rowEdgePad: Int,
        private val animatedRowIds: MutableSet<Long>,
        animatedItemIds: MutableSet<Long>,
    ) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.section_title)
        private val rowList: RecyclerView = view.findViewById(R.id.section_list)
        /**
         * Each row holder owns its own item adapter, but its inner list draws cards from the pool
         * shared across all rows.
         */
        private val itemAdapter = TaxItemAdapter(onItemClick, onMoveRow, animatedItemIds)

        init {
            // The title is laid out right-to-left, so START gravity puts its text on the right
            // edge.
            title.layoutDirection = View.LAYOUT_DIRECTION_RTL
            title.gravity = Gravity.START
            title.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
            title.typeface = NativeFonts.bold(view.context) ?: title.typeface

            rowList.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
            rowList.adapter = itemAdapter
            rowList.setRecycledViewPool(rowPool)
            rowList.setHasFixedSize(false)
            // With no item animator, rebinding a row does not play RecyclerView's default change
            // animations.
            rowList.itemAnimator = null
            // Clipping is off for both the children and the padding, so cards may draw into the
            // edge padding and beyond the list bounds.
            rowList.setClipChildren(false)
            rowList.setClipToPadding(false)
            rowList.layoutDirection = View.LAYOUT_DIRECTION_RTL
            rowList.setPadding(rowEdgePad, 0, rowEdgePad, 0)
            rowList.addItemDecoration(RowSpaceDecoration(dims.itemGap))
        }

        fun bind(section: TaxSectionRow, rowIndex: Int, motionSpec: TaxSectionMotionSpec) {
            title.text = section.title
            // The title's id comes from hashing the row's key and title together, so two rows that
            // differ only in title still get different ids.
            NativeScreenMotion.animateCategorySectionTitleIfNeeded(
                title = title,
                animatedIds = animatedRowIds,
                stableId = makeSectionRowKey(section).hashCode(),
                startOffsetPx = 0,
                startDelayMs = motionSpec.titleStartDelayMs,
                durationMs = 320L
            )
            itemAdapter.submit(section.key, section.items, rowIndex, cardW, cardH, motionSpec.itemStartDelayMs)
        }

        /**
         * Clamps the index to the row's items: with 5 items, a request for 9 focuses item 4, and a
         * negative request focuses item 0.
         */
        fun focusItemAt(itemIndex: Int): Boolean {
            val size = itemAdapter.itemCount
            if (size <= 0) return false
            val target = itemIndex.coerceIn(0, size - 1)
            val direct = rowList.findViewHolderForAdapterPosition(target)?.itemView
            if (direct != null && direct.requestFocus()) return true
            // Not laid out yet: scroll there and focus once the row has updated.
            rowList.scrollToPosition(target)
            rowList.post {
                rowList.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus()
            }
            // Returns true as soon as the scroll and deferred focus are queued, whether or not the
            // later requestFocus succeeds.
            return true
        }
    }
}
