package com.dralemex.app

import kotlinx.coroutines.delay

/**
 * Yeniden bağlanma işi: [wait] ms bekler, retryJob'u temizler; hâlâ izleniyorsa
 * ve nesil değişmediyse akışı yeniden başlatır.
 */
internal suspend fun ChannelsActivity.reconnectSoonWork(wait: Long, generation: Int) {
    delay(wait)
    retryJob = null
    // A changed generation means a newer start superseded this retry.
    if (wantsPlayback && generation == playGeneration) startMedia()
}
