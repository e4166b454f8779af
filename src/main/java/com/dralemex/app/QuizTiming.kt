/*
 * Turns a server deadline into a local due time, then derives the countdown seconds, rounded up,
 * and a 0–100 progress value.
 */
package com.dralemex.app

internal object QuizTiming {
    /**
     * Half the round trip is taken as lag: deadline 10000, server 2000 and round trip 400 give
     * local + 7800.
     */
    fun dueAt(
        localElapsedMs: Long,
        serverMs: Long,
        deadlineMs: Long,
        roundTripMs: Long = 0L,
    ): Long = localElapsedMs + (deadlineMs - serverMs - roundTripMs.coerceAtLeast(0L) / 2L)
        .coerceAtLeast(0L)

    fun remainingSeconds(localElapsedMs: Long, dueElapsedMs: Long): Int =
        (((dueElapsedMs - localElapsedMs).coerceAtLeast(0L) + 999L) / 1_000L)
            .toInt()

    fun progress(localElapsedMs: Long, dueElapsedMs: Long, durationSeconds: Int): Int {
        if (durationSeconds <= 0) return 0
        val durationMs = durationSeconds * 1_000L
        val remaining = (dueElapsedMs - localElapsedMs).coerceIn(0L, durationMs)
        return (remaining * 100 / durationMs).toInt()
    }
}
