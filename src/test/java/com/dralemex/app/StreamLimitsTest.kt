/*
 * Checks two numeric limits: the buffer meter's percentage and the recording byte quota.
 */
package com.dralemex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamLimitsTest {
    @Test fun bufferMeterIsShareOfFiveSecondsBelowHundred() {
        // percent is milliseconds/50 floored and clamped to 0..99: 49 gives 0, 50 gives 1, 4,949
        // gives 98, and 5,000 or more stays at 99.
        assertEquals(listOf(0, 0, 1, 50, 98, 99, 99, 99), listOf(-300L, 49, 50, 2_500, 4_949, 4_999, 5_000, 60_000).map(StreamBufferMeter::percent))
    }

    @Test fun recordQuotaAllowsUpToOneGigabyteWithoutOverflow() {
        val max = RecordQuota.MAX_BYTES
        assertEquals(1L shl 30, max)
        assertTrue(RecordQuota.allows(0, max)); assertTrue(RecordQuota.allows(max - 10, 10)); assertTrue(RecordQuota.allows(max, 0))
        assertFalse(RecordQuota.allows(max - 10, 11)); assertFalse(RecordQuota.allows(max + 1, 0))
        // Negative sizes are refused, and max plus Long.MAX_VALUE is refused instead of wrapping.
        assertFalse(RecordQuota.allows(-1, 1)); assertFalse(RecordQuota.allows(1, -1))
        assertFalse(RecordQuota.allows(max, Long.MAX_VALUE)); assertFalse(RecordQuota.allows(Long.MAX_VALUE, Long.MAX_VALUE))
    }
}
