package com.dralemex.app

/** Maps the buffered duration to a percentage of the five-second target, capped at 99. */
internal object StreamBufferMeter {
    const val TARGET_MS = 5_000L

    /**
     * Capped at 99, so a full buffer never reads 100. For example, 2500 ms gives 50.
     */
    fun percent(bufferedDurationMs: Long): Int =
        ((bufferedDurationMs.coerceIn(0L, TARGET_MS) * 100L) / TARGET_MS)
            .toInt().coerceAtMost(99)
}
