package com.daldeno.nativescreen

import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

/**
 * Entrance motion of the screens: views fade in while they rise into place (and grow slightly
 * when a start scale is given). Items of a list animate once per id; a view bound again is
 * reset instead, so a recycled holder keeps no leftover motion.
 */
object NativeScreenMotion {
    /** Positions past this one start with the same delay, so long lists don't lag. */
    private const val MAX_STAGGER_STEPS = 12

    fun animateViewIn(
        view: View,
        delayMs: Long = 0L,
        durationMs: Long = 260L,
        fromOffsetDp: Int = 12,
        fromScale: Float = 1f,
    ) {
        animate(view, delayMs, durationMs, fromOffsetDp * view.resources.displayMetrics.density, fromScale)
    }

    fun animateStaggeredChildren(group: ViewGroup, delayMs: Long, stepMs: Long, fromOffsetDp: Int) {
        for (i in 0 until group.childCount) {
            animateViewIn(group.getChildAt(i), delayMs + i * stepMs, fromOffsetDp = fromOffsetDp)
        }
    }

    fun resetView(view: View) {
        view.animate().cancel()
        view.alpha = 1f
        view.translationY = 0f
        view.scaleX = 1f
        view.scaleY = 1f
    }

    fun animateItemEntranceIfNeeded(
        view: View,
        animatedIds: MutableSet<Long>,
        id: Long,
        position: Int,
        staggerMs: Long,
        durationMs: Long = 260L,
    ) {
        if (!animatedIds.add(id)) return resetView(view)
        animateViewIn(view, position.coerceAtMost(MAX_STAGGER_STEPS) * staggerMs, durationMs, fromOffsetDp = 10)
    }

    fun animateCategoryCardIfNeeded(
        view: View,
        animatedIds: MutableSet<Long>,
        stableId: Int,
        position: Int,
        startDelayMs: Long,
        maxStaggerSteps: Int,
        staggerMs: Long,
        durationMs: Long,
        startOffsetPx: Int,
    ) {
        if (!animatedIds.add(stableId.toLong())) return resetView(view)
        animate(view, startDelayMs + position.coerceAtMost(maxStaggerSteps) * staggerMs, durationMs, startOffsetPx.toFloat(), 0.96f)
    }

    fun animateCategorySectionTitleIfNeeded(
        title: View,
        animatedIds: MutableSet<Long>,
        stableId: Int,
        startOffsetPx: Int,
        startDelayMs: Long,
        durationMs: Long,
    ) {
        if (!animatedIds.add(stableId.toLong())) return resetView(title)
        animate(title, startDelayMs, durationMs, startOffsetPx.toFloat(), 1f)
    }

    private fun animate(view: View, delayMs: Long, durationMs: Long, fromOffsetPx: Float, fromScale: Float) {
        view.animate().cancel()
        view.alpha = 0f
        view.translationY = fromOffsetPx
        view.scaleX = fromScale
        view.scaleY = fromScale
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(delayMs)
            .setDuration(durationMs)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }
}
