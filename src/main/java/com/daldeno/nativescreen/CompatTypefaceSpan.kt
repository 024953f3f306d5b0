/*
 * Swaps the paint's face for the span's range on every Android version, when measuring and drawing
 * alike.
 */
package com.daldeno.nativescreen

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Draws its range in [typeface]; TypefaceSpan(Typeface) needs API 28. */
class CompatTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    override fun updateDrawState(paint: TextPaint) {
        paint.typeface = typeface
    }

    /**
     * Measuring uses the same face, so widths match the drawn text.
     */
    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = typeface
    }
}
