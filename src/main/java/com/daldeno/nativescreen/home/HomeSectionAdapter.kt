/*
 * Shows a list of home sections (hero, row, text heading, spacer) in a vertical RecyclerView and
 * moves key focus between them. Hero and row holders receive callbacks that call back into
 * focusFirstRowFromHero, focusPrevRow and focusNextRow. These pick the nearest hero or row and
 * hand off to focusRowItem. focusRowItem scrolls hostList, then over later posted frames waits for
 * the row holder and its inner list, focuses an item and reports focus to hostList, retrying up to
 * six times. Focus snapshots record and restore that position. Several paths expect hostList's
 * layout manager to be a LinearLayoutManager or HomeCenteringLayoutManager.
 */
package com.daldeno.nativescreen.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.R

/**
 * hostList must be the list this adapter is attached to, because every focus helper queries and
 * scrolls it directly. dims, sharedPool and the open callbacks are passed on unchanged to the hero
 * and row holders.
 */
class HomeSectionAdapter(
    private val hostList: RecyclerView,
    private val dims: HomeDimens,
    private val sharedPool: RecyclerView.RecycledViewPool,
    private val onOpenSingle: (itemId: Long) -> Unit,
    private val onOpenQuery: (title: String, params: String) -> Unit
) : ListAdapter<HomeSection, RecyclerView.ViewHolder>(Diff()) {

    /**
     * Stable ids come from HomeSection.stableId, which Diff also uses as identity, so two sections
     * in one list must never share an id.
     */
    init { setHasStableIds(true) }

    override fun getItemId(position: Int): Long = getItem(position).stableId

    /**
     * The when has no else branch, so the compiler requires these four cases to cover every
     * HomeSection.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is HomeSection.Hero -> TYPE_HERO
        is HomeSection.Row -> TYPE_ROW
        is HomeSection.Text -> TYPE_TEXT
        is HomeSection.Spacer -> TYPE_SPACER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type that is not hero, text or spacer becomes a row holder, so TYPE_ROW takes
        // the else branch. The row lambdas receive the row's adapter position and move focus up or
        // down from it.
        return when (viewType) {
            TYPE_HERO -> HeroVH(
                inflater.inflate(R.layout.home_section_hero, parent, false),
                dims, sharedPool, onOpenSingle
            ) { focusFirstRowFromHero() }
            TYPE_TEXT -> TextVH(inflater.inflate(R.layout.home_section_text, parent, false))
            TYPE_SPACER -> SpacerVH(View(parent.context))
            else -> RowVH(
                inflater.inflate(R.layout.home_section_row, parent, false),
                dims, sharedPool, onOpenSingle, onOpenQuery,
                { pos -> focusPrevRow(pos) },
                { pos -> focusNextRow(pos) }
            )
        }
    }

    /**
     * The casts rely on getItemViewType choosing the matching holder; a mismatch would throw
     * ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val section = getItem(position)) {
            is HomeSection.Hero -> (holder as HeroVH).bind(section)
            is HomeSection.Text -> (holder as TextVH).bind(section)
            is HomeSection.Row -> (holder as RowVH).bind(section)
            is HomeSection.Spacer -> (holder as SpacerVH).bind(dims)
        }
    }

    /**
     * Reports the currently focused view to hostList again, so its layout manager can reposition
     * the section that holds it. It does nothing when no descendant has focus or the focus is
     * outside any item.
     */
    fun recenterOnFocused() {
        val focused = hostList.findFocus() ?: return
        val holder = hostList.findContainingViewHolder(focused) ?: return
        requestHostChildFocusSafely(holder.itemView, focused)
    }

    /**
     * A hero always records section 0 together with its own focused index. A row records its
     * adapter position and the adapter position of the focused inner item, or 0 when nothing
     * inside it has focus. Text, spacer and unbound rows give null. On restore, focusRowItem
     * clamps any out-of-range itemPos into the row.
     */
    fun captureFocusSnapshot(): HomeFragment.FocusSnapshot? {
        val focused = hostList.findFocus() ?: return null
        val holder = hostList.findContainingViewHolder(focused) ?: return null
        return when (holder) {
            is HeroVH -> HomeFragment.FocusSnapshot(
                sectionPos = 0,
                itemPos = holder.getFocusedIndex(),
                isHero = true
            )
            is RowVH -> {
                val sectionPos = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?: return null
                val rv = holder.itemView.findViewById<RecyclerView>(R.id.section_list)
                val itemPos = rv?.findFocus()?.let { rv.findContainingViewHolder(it)?.bindingAdapterPosition } ?: 0
                HomeFragment.FocusSnapshot(sectionPos = sectionPos, itemPos = itemPos, isHero = false)
            }
            else -> null
        }
    }

    /**
     * A hero snapshot scrolls to 0 and asks the hero on the next frame. If it is not attached yet,
     * onDone runs at once. A row snapshot goes through focusRowItem, which ends in exactly one
     * onDone call, whether it succeeds or gives up.
     */
    fun restoreFocusSnapshot(snapshot: HomeFragment.FocusSnapshot, onDone: (() -> Unit)? = null) {
        if (snapshot.isHero) {
            hostList.scrollToPosition(0)
            hostList.post {
                (hostList.findViewHolderForAdapterPosition(0) as? HeroVH)
                    ?.focusItemAt(snapshot.itemPos, onDone)
                    ?: onDone?.invoke()
            }
            return
        }
        focusRowItem(snapshot.sectionPos, snapshot.itemPos, attempt = 0, forceRowPos = false, forceTopOffset = false, suppressCenter = false, alignTitleTop = false, onDone = onDone)
    }

    /**
     * The hero is only looked for at position 0.
     */
    fun hasHero(): Boolean = itemCount > 0 && getItem(0) is HomeSection.Hero

    /**
     * Counts the Row sections in 0..pos inclusive, minus one, giving a zero-based index among
     * rows. For [Hero, Text, Row, Row], pos 3 gives 1 and pos 1 gives -1. pos must be below
     * itemCount, because getItem is called for every index up to it.
     */
    fun rowIndexForPosition(pos: Int): Int {
        if (pos < 0) return -1
        var rowIndex = -1
        for (i in 0..pos) {
            if (getItem(i) is HomeSection.Row) rowIndex++
        }
        return rowIndex
    }

    /**
     * True from the first Row up to just before the second Row, and only when a hero exists.
     * Callers pass row positions, so in practice this means the first row.
     */
    private fun isFirstRowAfterHero(pos: Int): Boolean {
        return hasHero() && rowIndexForPosition(pos) == 0
    }

    fun isRowPosition(pos: Int): Boolean = pos in 0 until itemCount && getItem(pos) is HomeSection.Row
    fun isTextPosition(pos: Int): Boolean = pos in 0 until itemCount && getItem(pos) is HomeSection.Text

    /**
     * Walks back over the Text sections directly above pos and returns the topmost one. For [Hero,
     * Text, Text, Row], pos 3 gives 1. With no heading above, pos itself is returned.
     */
    private fun leadingTextAnchorForRow(pos: Int): Int {
        var anchor = pos
        while (anchor > 0 && isTextPosition(anchor - 1)) anchor--
        return anchor
    }

    /**
     * Skips headings and spacers and stops at the first later position that is either a RowVH or
     * not attached. An unattached position that turns out not to be a row ends in focusRowItem
     * giving up after its retries.
     */
    private fun focusNextRow(fromPos: Int) {
        for (i in fromPos + 1 until itemCount) {
            when (getItem(i)) {
                is HomeSection.Text, is HomeSection.Spacer -> continue
                else -> Unit
            }
            val holder = hostList.findViewHolderForAdapterPosition(i)
            // A row that is not attached (holder == null) still goes to focusRowItem.
            if (holder is RowVH || holder == null) {
                // Sets CENTER alignment for position i before focusRowItem scrolls, so the next
                // move uses that mode.
                val manager = hostList.layoutManager as? HomeCenteringLayoutManager
                manager?.setNextAlignMode(HomeCenteringLayoutManager.AlignMode.CENTER, i)
                focusRowItem(i, 0, attempt = 0, forceRowPos = false, forceTopOffset = false, suppressCenter = false, alignTitleTop = false)
                return
            }
        }
    }

    /**
     * Posted so that it runs after the current key event. The search starts at 1 because the hero
     * sits at 0. forceRowPos pins the first row, or its heading, to the top and then scrolls the
     * hero out above the padding.
     */
    fun focusFirstRowFromHero() {
        if (!hasHero()) return
        hostList.post {
            for (i in 1 until itemCount) {
                if (getItem(i) is HomeSection.Row) {
                    focusRowItem(i, 0, attempt = 0, forceRowPos = true, forceTopOffset = false, suppressCenter = false, alignTitleTop = false)
                    return@post
                }
            }
        }
    }

    fun focusHeroFirstItem() {
        if (!hasHero()) return
        hostList.post {
            // Stops scrolling, then settles position 0 aligned to the top.
            hostList.stopScroll()
            (hostList.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
            // A hero that is not attached is retried with scrollToPosition and looked up again on the
            // next frame and after 80 ms.
            val holder = hostList.findViewHolderForAdapterPosition(0) as? HeroVH
            // Even an attached hero is focused one frame later, so that the offset scroll above
            // has been laid out first.
            if (holder != null) {
                hostList.post { holder.focusFirstItem() }
            } else {
                hostList.scrollToPosition(0)
                hostList.post {
                    val hero = hostList.findViewHolderForAdapterPosition(0) as? HeroVH
                    if (hero != null) {
                        hero.focusFirstItem()
                    } else {
                        hostList.postDelayed({
                            val lateHero = hostList.findViewHolderForAdapterPosition(0) as? HeroVH
                            lateHero?.focusFirstItem()
                        }, 80L)
                    }
                }
            }
        }
    }

    private fun focusPrevRow(fromPos: Int) {
        // UP key: the target row is placed with TITLE_TOP.
        for (i in fromPos - 1 downTo 0) {
            // A fromPos past the end, for example after the list shrank while the callback was
            // pending, ends the search instead of skipping ahead.
            if (i >= itemCount) return
            when (getItem(i)) {
                is HomeSection.Text, is HomeSection.Spacer -> continue
                else -> Unit
            }
            val holder = hostList.findViewHolderForAdapterPosition(i)
            // A hero scrolled off and detached has no holder; focusHeroFirstItem brings it back.
            if (holder == null && getItem(i) is HomeSection.Hero) {
                focusHeroFirstItem()
                return
            }
            // An attached hero is scrolled to 0 at once. On the next frame it is pinned with
            // offset 0 once layout has run, and it is focused on the frame after that.
            if (holder is HeroVH) {
                hostList.stopScroll()
                hostList.scrollToPosition(0)
                hostList.post {
                    (hostList.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
                    hostList.post { holder.focusFirstItem() }
                }
                return
            }
            // A row that is not attached (holder == null) still goes to focusRowItem.
            if (holder is RowVH || holder == null) {
                val manager = hostList.layoutManager as? HomeCenteringLayoutManager
                manager?.setNextAlignMode(HomeCenteringLayoutManager.AlignMode.TITLE_TOP, i)
                if (isFirstRowAfterHero(i)) {
                    if (isTextPosition(i - 1)) {
                        // A heading right before it: the row goes to the top with its heading.
                        focusRowItem(i, 0, attempt = 0, forceRowPos = true, forceTopOffset = false, suppressCenter = true, alignTitleTop = false)
                    } else {
                        // No heading: the row itself goes to the top.
                        focusRowItem(i, 0, attempt = 0, forceRowPos = true, forceTopOffset = true, suppressCenter = true, alignTitleTop = false)
                    }
                } else {
                    // Rows further down keep normal centering and get their title aligned to the
                    // top once focus has landed.
                    focusRowItem(i, 0, attempt = 0, forceRowPos = false, forceTopOffset = false, suppressCenter = false, alignTitleTop = true)
                }
                return
            }
        }
    }

    /**
     * pos is the section position and itemPos the item inside its row. attempt counts retries:
     * scrolling happens only on attempt 0, and each retry is posted again until attempt reaches 6.
     * Every path ends either in a retry or in exactly one onDone call.
     */
    private fun focusRowItem(
        pos: Int,
        itemPos: Int,
        attempt: Int,
        forceRowPos: Boolean,
        forceTopOffset: Boolean,
        suppressCenter: Boolean,
        alignTitleTop: Boolean,
        onDone: (() -> Unit)? = null
    ) {
        // A position outside the list finishes at once without scrolling.
        if (pos !in 0 until itemCount) { onDone?.invoke(); return }
        // The heading anchor is recomputed on every attempt but is only used for scrolling on
        // attempt 0.
        val leadingTextAnchor = leadingTextAnchorForRow(pos)
        if (attempt == 0) {
            // Stops any scroll in progress before scrolling again.
            hostList.stopScroll()
            if (forceRowPos) {
                // Forces the row (or its heading) to the top.
                val lm = hostList.layoutManager as? LinearLayoutManager
                if (lm != null) {
                    // The row itself with forceTopOffset, otherwise the row with its heading.
                    lm.scrollToPositionWithOffset(
                        if (forceTopOffset) pos else leadingTextAnchor,
                        0
                    )
                } else {
                    hostList.scrollToPosition(if (forceTopOffset) pos else leadingTextAnchor)
                }
            } else {
                val lm = hostList.layoutManager as? LinearLayoutManager
                val first = lm?.findFirstVisibleItemPosition() ?: -1
                val last = lm?.findLastVisibleItemPosition() ?: -1
                // Visibility is judged by the heading anchor, so a row whose heading is off-screen
                // gets scrolled even when the row itself shows. For example, with first 4, last 7
                // and anchor 3, it scrolls.
                val visible = first != -1 && last != -1 && leadingTextAnchor >= first && leadingTextAnchor <= last
                if (!visible) {
                    // Scrolls at once when it is not visible.
                    hostList.scrollToPosition(leadingTextAnchor)
                }
            }
        }
        hostList.post {
            // Null while the row is not attached yet, or when pos is not a row; both cases retry
            // until attempt 6.
            val vh = hostList.findViewHolderForAdapterPosition(pos) as? RowVH
            if (vh == null) {
                if (attempt < 6) {
                    focusRowItem(pos, itemPos, attempt + 1, forceRowPos, forceTopOffset, suppressCenter, alignTitleTop, onDone)
                } else {
                    onDone?.invoke()
                }
                return@post
            }
            val inner = vh.itemView.findViewById<RecyclerView>(R.id.section_list) ?: run {
                onDone?.invoke()
                return@post
            }
            val rowItemCount = inner.adapter?.itemCount ?: 0
            if (rowItemCount == 0) { onDone?.invoke(); return@post }
            // Clamps the requested item into the row. With 5 items, itemPos 9 becomes 4 and
            // itemPos -1 becomes 0.
            val target = itemPos.coerceIn(0, rowItemCount - 1)
            inner.scrollToPosition(target)
            inner.post {
                val rowView = vh.itemView
                val holder = inner.findViewHolderForAdapterPosition(target)
                // If the target holder is not laid out yet, the inner list's first attached child
                // is used instead, which may not be the target.
                val itemView = holder?.itemView ?: inner.getChildAt(0)
                if (itemView != null && itemView.isFocusable) {
                    var focused = false
                    if (suppressCenter) {
                        val lm = hostList.layoutManager as? HomeCenteringLayoutManager
                        lm?.suppressNextRequestFor(pos)
                    }
                    // Requests focus only when itemView is a descendant of rowView.
                    if (isDescendant(rowView, itemView)) {
                        focused = itemView.requestFocus()
                    }
                    // Focus is reported to hostList even when requestFocus returned false, so its
                    // layout manager still learns which row is current.
                    val reported = requestHostChildFocusSafely(rowView, itemView)
                    if (!reported) {
                        // rowView is not under the host yet, so focus cannot be reported: retry.
                        if (attempt < 6) {
                            focusRowItem(pos, itemPos, attempt + 1, forceRowPos, forceTopOffset, suppressCenter, alignTitleTop, onDone)
                        } else {
                            onDone?.invoke()
                        }
                        return@post
                    }
                    // On the next frame, aligns the row title to the top.
                    if (alignTitleTop) {
                        hostList.post {
                            // Does nothing once it has left the host.
                            if (isDescendant(hostList, rowView)) {
                                val lm = hostList.layoutManager as? HomeCenteringLayoutManager
                                lm?.alignRowTitleTop(rowView)
                            }
                        }
                    }
                    // Focus is reported to the host, so onDone runs even if requestFocus failed.
                    onDone?.invoke()
                    // Scrolls so that the bottom of position 0 comes above paddingTop.
                    if (forceRowPos) {
                        hostList.post {
                            val heroView = (hostList.findViewHolderForAdapterPosition(0))?.itemView
                            // When position 0 is not attached, nothing is scrolled.
                            val heroBottom = heroView?.bottom ?: return@post
                            val listTop = hostList.paddingTop
                            // Scrolls so that the hero's bottom ends one pixel above paddingTop.
                            // For example, a bottom of 120 with a padding of 40 gives a delta of
                            // 81. A hero already at or above that line gives a delta of zero or
                            // less, and nothing scrolls.
                            val delta = heroBottom - listTop + 1
                            if (delta > 0) {
                                hostList.scrollBy(0, delta)
                            }
                        }
                    }
                } else if (!requestHostChildFocusSafely(rowView, null) && attempt < 6) {
                    focusRowItem(pos, itemPos, attempt + 1, forceRowPos, forceTopOffset, suppressCenter, alignTitleTop, onDone)
                } else {
                    onDone?.invoke()
                }
            }
        }
    }

    // Calls requestChildFocus only when rowView is a descendant of hostList, and returns false on
    // IllegalArgumentException so that the caller retries.
    private fun requestHostChildFocusSafely(rowView: View, preferredChild: View?): Boolean {
        if (!isDescendant(hostList, rowView)) return false
        // The preferred child is used only if it sits inside rowView; otherwise rowView itself is
        // reported.
        val child = preferredChild?.takeIf { isDescendant(rowView, it) } ?: rowView
        return try {
            hostList.requestChildFocus(rowView, child)
            true
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    /**
     * Climbs the parent chain, comparing by identity, until it reaches parent or runs out of View
     * parents. A view counts as its own descendant, and a null child gives false.
     */
    private fun isDescendant(parent: View, child: View?): Boolean {
        var current: View? = child
        while (current != null && current !== parent) {
            current = (current.parent as? View)
        }
        return current === parent
    }

    private companion object {
        /**
         * The four values must stay distinct. TYPE_ROW is also what onCreateViewHolder produces
         * for any unlisted type.
         */
        const val TYPE_HERO = 0
        const val TYPE_TEXT = 1
        const val TYPE_ROW = 2
        const val TYPE_SPACER = 3
    }

    /**
     * Sections are the same item when their stableId matches, and unchanged when equals holds. Any
     * section that is not equal to its old value is rebound.
     */
    private class Diff : DiffUtil.ItemCallback<HomeSection>() {
        override fun areItemsTheSame(oldItem: HomeSection, newItem: HomeSection) =
            oldItem.stableId == newItem.stableId
        override fun areContentsTheSame(oldItem: HomeSection, newItem: HomeSection) =
            oldItem == newItem
    }
}
