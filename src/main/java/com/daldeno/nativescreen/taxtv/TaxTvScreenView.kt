package com.daldeno.nativescreen.taxtv

import android.content.Context
import android.util.TypedValue

import com.daldeno.nativescreen.home.HomeDimens

/**
 * The result is truncated. For example, 12 dp at density 1.33 is 15 px.
 */
internal fun dp(ctx: Context, v: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

// Sizes wide cards so that 4.5 of them fit across the padded row.
internal fun calcWideCardSize(dims: HomeDimens, edgePad: Int): Pair<Int, Int> {
    // The usable width allows four gaps for the 4.5 visible cards. For example, baseW 1920,
    // edgePad 18 and itemGap 24 give 1788 / 4.5 = 397 wide, and 223 high at a 16:9 wide ratio.
    val usableWidth = dims.baseW - (edgePad * 2) - (dims.itemGap * 4f)
    val cardW = (usableWidth / 4.5f).toInt()
    val cardH = (cardW * (dims.wideH.toFloat() / dims.wideW.toFloat())).toInt()
    return cardW to cardH
}

/**
 * Text fields are trimmed, so surrounding whitespace does not change the key.
 */
internal fun makeItemKey(item: TaxTvItem?): String {
    if (item == null) return ""
    return listOf(
        item.taxonomy?.trim().orEmpty(),
        item.termId?.toString().orEmpty(),
        item.slug?.trim().orEmpty(),
        item.name?.trim().orEmpty()
    ).joinToString("|")
}

internal fun makeSectionItemKey(sectionKey: String, item: TaxTvItem?): String {
    return sectionKey.trim() + "|" + makeItemKey(item)
}

internal fun makeSectionRowKey(row: TaxSectionRow?): String {
    if (row == null) return ""
    return row.key.trim() + "|" + row.title.trim()
}
