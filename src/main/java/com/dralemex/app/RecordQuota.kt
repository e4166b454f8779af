/*
 * Adding incoming must keep the total within 1 GiB; comparing against MAX_BYTES - current avoids
 * Long overflow.
 */
package com.dralemex.app

object RecordQuota {
    const val MAX_BYTES = 1_024L * 1024L * 1024L

    fun allows(current: Long, incoming: Long): Boolean =
        current >= 0 && incoming >= 0 && current <= MAX_BYTES && incoming <= MAX_BYTES - current
}
