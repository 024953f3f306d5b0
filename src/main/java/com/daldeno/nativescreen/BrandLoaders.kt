package com.daldeno.nativescreen

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.norsatix.tv.BrandLoader

/** The player's loader: the brand animation where the device allows it (BrandLoader). */
object AnimatedBrandLoader {
    fun setAnimatedLoader(view: ImageView) {
        BrandLoader.apply(view)
    }
}

/** The large centred loader of the list screens. */
object NativeBrandLoader {
    fun largeLoaderWidthPx(context: Context): Int = dp(context, 160)

    fun largeLoaderHeightPx(context: Context): Int = dp(context, 90)

    fun create(context: Context, widthPx: Int, heightPx: Int): View = ImageView(context).apply {
        layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)
        isFocusable = false
        scaleType = ImageView.ScaleType.FIT_CENTER
        BrandLoader.apply(this)
    }

    private fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
