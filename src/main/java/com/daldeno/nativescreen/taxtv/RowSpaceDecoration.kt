package com.daldeno.nativescreen.taxtv

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts gapPx between neighbouring cards of a horizontal row, on each card's end side (the left
 * in RTL), so the last card and the row edges get none.
 */
internal class RowSpaceDecoration(private val gapPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || position >= state.itemCount - 1) return
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) outRect.left = gapPx else outRect.right = gapPx
    }
}
