package com.daldeno.nativescreen

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.daldeno.R

/**
 * The app's faces from res/font: Persian text with Persian digits, and a Latin face for Latin
 * metadata (ratings, codes, addresses). Each is loaded once; null when the font can't be loaded,
 * so callers keep their current typeface.
 */
object NativeFonts {
    private val cache = HashMap<Int, Typeface?>()

    fun regular(context: Context): Typeface? = load(context, R.font.iranyekanx_fanum_regular)

    fun medium(context: Context): Typeface? = load(context, R.font.iranyekanx_fanum_medium)

    fun demiBold(context: Context): Typeface? = load(context, R.font.iranyekanx_fanum_demibold)

    fun bold(context: Context): Typeface? = load(context, R.font.iranyekanx_fanum_bold)

    fun latinRegular(context: Context): Typeface? = load(context, R.font.iranyekanx_regular)

    fun latinBold(context: Context): Typeface? = load(context, R.font.iranyekanx_bold)

    @Synchronized
    private fun load(context: Context, id: Int): Typeface? = cache.getOrPut(id) {
        runCatching { ResourcesCompat.getFont(context.applicationContext, id) }.getOrNull()
    }
}
