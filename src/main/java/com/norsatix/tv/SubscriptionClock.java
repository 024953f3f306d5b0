/*
 * Computes the seconds left on a subscription from a JSON state. It prefers an expiry timestamp,
 * then remaining_seconds, then a days, hours, minutes and seconds breakdown. An inactive state
 * yields 0, and -1 is returned when days is 999 or more or is absent.
 */
package com.norsatix.tv;

import org.json.JSONObject;

public final class SubscriptionClock {

    public static long remaining(JSONObject state, long nowMillis) {
        if (!state.optBoolean("active")) return 0;
        long expires = state.optLong("expires_at");
        if (expires > 0) {
            // Values below this threshold are in seconds rather than milliseconds.
            if (expires < 100_000_000_000L) expires *= 1_000L;
            // Rounds up to whole seconds: with 1500 ms left, (1500 + 999) / 1000 gives 2.
            return Math.max(0, (expires - nowMillis + 999L) / 1_000L);
        }
        if (state.has("remaining_seconds")) {
            return Math.max(0, state.optLong("remaining_seconds"));
        }
        long days = state.optLong("days");
        if (days >= 999L) return -1;
        if (!state.has("days")) return -1;
        return Math.max(
            0,
            days * 86_400L
                + state.optLong("hours") * 3_600L
                + state.optLong("minutes") * 60L
                + state.optLong("seconds"));
    }
}
