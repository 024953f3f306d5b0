package com.daldeno

/**
 * A signed-in user. [sessionToken] is what the backend accepts as the Basic authorization value;
 * it is sent as the "x-fk-session" header.
 */
data class Session(
    val userId: Long,
    val sessionToken: String,
)
