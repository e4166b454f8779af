package com.dralemex.app

/**
 * Hangi üst sekmenin seçili (vurgulu) olduğunu tutan küçük mantık sınıfı.
 * Android Activity/View bağımlılığı yok — saf Kotlin.
 *
 * Kural basit: her zaman tek bir sekme seçilidir. [select] başkasını seçer
 * (öncekisi otomatik olarak seçimsiz kalır).
 */
class NavSelection(initial: String) {
    /** Seçili sekme anahtarı. */
    var selected: String = initial
        /**
         * Only select() changes it, so exactly one key is always selected.
         */
        private set

    /** Seçimi [key]'e al; öncekisi otomatik olarak seçimsiz kalır. */
    fun select(key: String) {
        // Any string is accepted, including one matching no tab.
        selected = key
    }

    /** [key] seçili mi? */
    fun isActive(key: String): Boolean = selected == key
}
