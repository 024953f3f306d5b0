package com.daldeno

import android.view.View

/**
 * The D-pad navigation click for moves the app makes itself (the framework plays it only for its own
 * focus moves); the view skips it when sound effects are off.
 */
object FocusSound {
    fun play(view: View, effect: Int) {
        view.playSoundEffect(effect)
    }
}
