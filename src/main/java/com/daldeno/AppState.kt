package com.daldeno

/**
 * Process-wide state shared by the screens: the backend base the splash screen resolved, the
 * signed-in session (loaded lazily from [SessionStore]) and the server's progress-save interval.
 */
object AppState {
    @Volatile
    var apiBase: String? = null

    @Volatile
    var session: Session? = null

    @Volatile
    var saveIntervalSec: Int? = null
}
