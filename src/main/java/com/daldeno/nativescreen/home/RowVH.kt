package com.daldeno.nativescreen.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.R
import com.daldeno.nativescreen.NativeFonts

/**
 * A titled row of home: its cards come from a HomeRowItemAdapter in [R.id.section_list]. Up and
 * down on a card report this row's position, so the section adapter moves focus between rows.
 */
internal class RowVH(
    view: View,
    private val dims: HomeDimens,
    sharedPool: RecyclerView.RecycledViewPool,
    onOpenSingle: (Long) -> Unit,
    private val onOpenQuery: (String, String) -> Unit,
    onRequestUp: (Int) -> Unit,
    onRequestDown: (Int) -> Unit,
) : RecyclerView.ViewHolder(view) {
    private val title: TextView = view.findViewById(R.id.section_title)
    private val list: RecyclerView = view.findViewById(R.id.section_list)
    private val adapter = HomeRowItemAdapter(
        dims = dims,
        isSlider = false,
        isWide = false,
        onItemFocused = null,
        onItemClicked = { item -> item.postId?.let(onOpenSingle) },
        onOpenQuery = onOpenQuery,
        onRequestUp = { onRequestUp(bindingAdapterPosition) },
        onRequestDown = { onRequestDown(bindingAdapterPosition) },
    )

    init {
        title.typeface = NativeFonts.bold(view.context) ?: title.typeface
        title.setPaddingRelative(dims.pagePad, 0, dims.pagePad, 0)
        list.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
        list.itemAnimator = null
        // The pool is shared with the hero and the other rows.
        list.setRecycledViewPool(sharedPool)
        list.addItemDecoration(HorizontalSpaceDecoration(dims.itemGap))
        list.clipToPadding = false
        list.clipChildren = false
        list.setPaddingRelative(dims.pagePad, dims.itemGap, dims.pagePad, dims.itemGap)
        list.adapter = adapter
    }

    fun bind(section: HomeSection.Row) {
        title.text = section.title.orEmpty()
        title.visibility = if (section.title.isNullOrBlank()) View.GONE else View.VISIBLE
        adapter.updateConfig(section.isWide, section.isSeriesContext, onOpenQuery)
        adapter.submitItems(section.items, section.params, section.title)
    }
}

/** A heading line between rows. */
internal class TextVH(view: View) : RecyclerView.ViewHolder(view) {
    private val text: TextView = view.findViewById(R.id.home_text)

    init {
        text.typeface = NativeFonts.bold(view.context) ?: text.typeface
    }

    fun bind(section: HomeSection.Text) {
        text.text = section.title
    }
}

/** Empty room at the end of home: one page padding tall. */
internal class SpacerVH(view: View) : RecyclerView.ViewHolder(view) {
    fun bind(dims: HomeDimens) {
        itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, dims.pagePad)
    }
}
