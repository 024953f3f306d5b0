package com.daldeno.nativescreen

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

/**
 * Keeps Latin metadata (ratings such as "9.6/10", years, codes, addresses) in left-to-right order
 * inside right-to-left text: each Latin run is wrapped in a left-to-right isolate. Spans of the
 * given text are kept.
 */
object LatinMetadata {
    private const val LRI = '\u2066'
    private const val PDI = '\u2069'
    private val latinRun = Regex("[A-Za-z0-9][A-Za-z0-9 .,:/+_@#%&=?-]*[A-Za-z0-9/%+]|[A-Za-z0-9]")

    fun text(value: CharSequence): CharSequence {
        val out = SpannableStringBuilder(value)
        for (run in latinRun.findAll(value.toString()).toList().asReversed()) {
            out.insert(run.range.last + 1, PDI.toString())
            out.insert(run.range.first, LRI.toString())
        }
        return out
    }

    fun boldText(value: String): CharSequence {
        val out = SpannableStringBuilder(text(value))
        out.setSpan(StyleSpan(Typeface.BOLD), 0, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return out
    }
}
