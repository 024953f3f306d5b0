package com.daldeno.nativescreen

import android.os.Bundle

/** A screen as it was left: its type, the arguments it was built with and its own saved state. */
data class NativeScreenState(
    val type: String,
    val args: Bundle,
    val localState: Bundle,
)

/** The most recent screen states, newest last. */
object NativeScreenStateStore {
    private const val MAX_STATES = 16
    private val states = ArrayDeque<NativeScreenState>()

    @Synchronized
    fun push(state: NativeScreenState) {
        states.addLast(state)
        while (states.size > MAX_STATES) states.removeFirst()
    }
}
