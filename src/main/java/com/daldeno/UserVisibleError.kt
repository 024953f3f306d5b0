package com.daldeno

/**
 * Turns server messages and exceptions into text fit for the screen: a blank or technical text
 * (exception names, stack traces, URLs, JSON or HTML, or anything overly long) gives the fallback.
 */
object UserVisibleError {
    private const val MAX_LENGTH = 160
    private val technical = Regex(
        "(?i)(exception|error:|\\bat [a-z]+\\.|java\\.|kotlin\\.|android\\.|https?://|[{}<>\\[\\]]|\\bhttp \\d{3}|timeout|unable to resolve|failed to connect)"
    )

    fun sanitize(message: String?, fallback: String): String {
        val text = message?.trim().orEmpty()
        if (text.isEmpty() || text.length > MAX_LENGTH || technical.containsMatchIn(text)) return fallback
        return text
    }

    fun fromThrowable(error: Throwable, fallback: String): String = sanitize(error.message, fallback)
}
