package com.daldeno

import android.view.KeyEvent

/**
 * Recognises what some TV firmwares throw at an app: phone keys a remote can still send, the refused
 * CLOSE_SYSTEM_DIALOGS broadcast behind some system keys, and focus searches that name a view that has
 * already left the hierarchy. MainActivity consumes or logs these instead of crashing.
 */
object TvCompatibilityGuards {
    private val phoneKeys = setOf(
        KeyEvent.KEYCODE_CALL,
        KeyEvent.KEYCODE_ENDCALL,
        KeyEvent.KEYCODE_CAMERA,
        KeyEvent.KEYCODE_FOCUS
    )

    fun isUnsupportedTvPhoneKey(keyCode: Int): Boolean = keyCode in phoneKeys

    fun isDeniedCloseSystemDialogs(message: String?): Boolean =
        message != null && message.contains("Permission Denial") && message.contains("CLOSE_SYSTEM_DIALOGS")

    fun isStaleFocusNavigation(message: String?): Boolean =
        message != null && message.contains("not a descendant of this view")
}
