/*
 * Checks a contact or news submission and returns the Turkish message for the first rule that
 * fails, or null when every check passes. Checks run in a fixed order: name, then phone, then
 * fields that depend on the kind. Only the "news" kind skips the e-mail check.
 */
package com.dralemex.app

object SubmissionValidation {
    fun issue(kind: String, name: String, phone: String, email: String, title: String, body: String): String? {
        if (name.trim().length < 3) return "Lütfen adınızı yazın (en az 3 karakter)."
        // Only digits are counted, so spaces and symbols are ignored: "+90 (555) 000 00 00" has 12
        // digits and passes.
        if (phone.count { it.isDigit() } < 10) return "Lütfen geçerli bir telefon numarası yazın (en az 10 rakam)."
        if (kind == "news") {
            if (title.trim().length < 8) return "Haber başlığı en az 8 karakter olmalı."
            if (body.trim().length < 30) return "Haber metni en az 30 karakter olmalı."
            // Minimums are checked before this line, so a title that is too short reports its
            // minimum, not this message.
            if (title.trim().length > 200 || body.trim().length > 12_000) return "Haber başlığı veya metni çok uzun."
        } else {
            if (!Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(email.trim())) return "Lütfen geçerli bir e-posta adresi yazın."
            if (title.trim().length < 5) return "Başlık en az 5 karakter olmalı."
            if (body.trim().length < 30) return "Açıklama en az 30 karakter olmalı."
        }
        return null
    }
}
