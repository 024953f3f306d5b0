package com.daldeno.nativescreen.player

import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import java.util.Locale

/**
 * The player's rules for recovering from playback errors and for reading sideloaded subtitle
 * links.
 */
object PlayerRecoveryPolicy {

    /** Errors of the connection or the stream's host, which a new prepare can get past. */
    private val retryableCodes = setOf(
        PlaybackException.ERROR_CODE_TIMEOUT,
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
    )

    fun isRetryablePlaybackError(code: Int): Boolean = code in retryableCodes

    /**
     * Doubles from 1 s for attempt 1 up to 8 s for attempt 4; attempts outside 1..4 take the
     * nearest end.
     */
    fun retryDelayMs(attempt: Int): Long = 1_000L shl (attempt.coerceIn(1, 4) - 1)

    /**
     * The subtitle format named by the link's file extension (query and fragment ignored), or null
     * when the extension is not a known subtitle format.
     */
    fun subtitleMimeType(url: String): String? {
        val path = url.substringBefore('#').substringBefore('?').lowercase(Locale.ROOT)
        return when (path.substringAfterLast('.', "")) {
            "vtt", "webvtt" -> MimeTypes.TEXT_VTT
            "srt" -> MimeTypes.APPLICATION_SUBRIP
            "ass", "ssa" -> MimeTypes.TEXT_SSA
            "ttml", "dfxp", "xml" -> MimeTypes.APPLICATION_TTML
            else -> null
        }
    }
}
