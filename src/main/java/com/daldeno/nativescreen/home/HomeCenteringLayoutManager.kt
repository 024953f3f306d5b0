package com.daldeno.nativescreen.home

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The vertical home list. When focus enters a section the section is brought into place: the
 * first section (the hero) to the top, a row to the middle of the list ([AlignMode.CENTER]) or
 * with its title at the top ([AlignMode.TITLE_TOP], set for one request by [setNextAlignMode]).
 * A row never leaves part of the hero showing above it. One screen of extra layout space on each
 * side keeps the neighbours of the focused section attached, so D-pad moves find their holders.
 */
class HomeCenteringLayoutManager(context: Context) : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {

    enum class AlignMode { CENTER, TITLE_TOP }

    private var nextMode = AlignMode.CENTER
    private var nextModePos = RecyclerView.NO_POSITION
    private var suppressedPos = RecyclerView.NO_POSITION

    /** The next focus request for [position] aligns by [mode]; later ones centre again. */
    fun setNextAlignMode(mode: AlignMode, position: Int) {
        nextMode = mode
        nextModePos = position
    }

    /** The next focus request for [position] leaves the list where it is (its caller placed it). */
    fun suppressNextRequestFor(position: Int) {
        suppressedPos = position
    }

    /** Scrolls so [rowView] (a child of the list) starts at the list's top padding. */
    fun alignRowTitleTop(rowView: View) {
        val dy = getDecoratedTop(rowView) - paddingTop
        if (dy != 0) scrollList(dy, immediate = false)
    }

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        extraLayoutSpace[0] = height
        extraLayoutSpace[1] = height
    }

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean,
    ): Boolean {
        val pos = getPosition(child)
        if (pos == suppressedPos) {
            suppressedPos = RecyclerView.NO_POSITION
            return false
        }
        val mode = if (pos == nextModePos) nextMode else AlignMode.CENTER
        nextModePos = RecyclerView.NO_POSITION
        val top = getDecoratedTop(child)
        var dy = when {
            pos == 0 || mode == AlignMode.TITLE_TOP -> top - paddingTop
            else -> (top + getDecoratedBottom(child)) / 2 - (paddingTop + (height - paddingTop - paddingBottom) / 2)
        }
        // A row below the hero scrolls at least far enough to hide the whole hero.
        val hero = if (pos > 0) findViewByPosition(0) else null
        if (hero != null && (parent.adapter as? HomeSectionAdapter)?.hasHero() == true) {
            dy = maxOf(dy, getDecoratedBottom(hero) - paddingTop)
        }
        if (dy == 0) return false
        scrollList(dy, immediate)
        return true
    }

    private var list: RecyclerView? = null

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        list = view
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        super.onDetachedFromWindow(view, recycler)
        list = null
    }

    private fun scrollList(dy: Int, immediate: Boolean) {
        val rv = list ?: return
        if (immediate) rv.scrollBy(0, dy) else rv.smoothScrollBy(0, dy)
    }
}
