/*
 * Computes home screen layout sizes once from the display metrics. Width and height are floored at
 * 1280x720, paddings and gaps are fixed dp values, and card sizes follow screen-proportional
 * widths with fixed aspect ratios.
 */
package com.daldeno.nativescreen.home

import android.content.Context

class HomeDimens(
    val baseW: Int,
    val baseH: Int,
    val pagePad: Int,
    val rowGap: Int,
    val itemGap: Int,
    val posterW: Int,
    val posterH: Int,
    val wideW: Int,
    val wideH: Int,
    val sliderW: Int,
    val sliderH: Int,
) {
    companion object {
        fun from(ctx: Context): HomeDimens {
            val dm = ctx.resources.displayMetrics
            // Smaller displays are laid out as if they were 1280x720.
            val w = maxOf(dm.widthPixels, 1280)
            val h = maxOf(dm.heightPixels, 720)
            val density = dm.density
            // Truncates rather than rounds, unlike HeroVH.dp.
            fun Int.dp(): Int = (this * density).toInt()
            // At 1920px wide and density 2, 32dp is 64px and 3.5% of the width is 67px, so the
            // padding is 67px.
            val pagePad = maxOf(32.dp(), (w * 0.035f).toInt())
            val rowGap = 20.dp()
            val itemGap = 12.dp()
            // At 1920px wide and density 2, 140dp is 280px and 12% of the width is 230px, so
            // posters are 280x420.
            val posterW = maxOf(140.dp(), (w * 0.12f).toInt())
            val posterH = (posterW * 1.5f).toInt()
            val wideW = maxOf(220.dp(), (w * 0.24f).toInt())
            val wideH = (wideW * 0.56f).toInt()
            // Slider cards reuse the poster size.
            val sliderW = posterW
            val sliderH = posterH
            return HomeDimens(
                baseW = w,
                baseH = h,
                pagePad = pagePad,
                rowGap = rowGap,
                itemGap = itemGap,
                posterW = posterW,
                posterH = posterH,
                wideW = wideW,
                wideH = wideH,
                sliderW = sliderW,
                sliderH = sliderH,
            )
        }
    }
}
