package com.daldeno.nativescreen.home

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A gap of [spacePx] between neighbouring cards of a horizontal list (none before the first). */
class HorizontalSpaceDecoration(private val spacePx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        if (pos <= 0) return
        // The gap sits on the side that faces the previous card: its left in LTR, its right in RTL.
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) outRect.right = spacePx else outRect.left = spacePx
    }
}
