/*
 * Checks SubmissionValidation.issue, which returns the first problem found as a message, or null
 * when a news report or an application passes.
 */
package com.dralemex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SubmissionValidationTest {
    private val body = "Bugün kent meydanında bir tören düzenlendi."

    private fun news(name: String = "Ali", phone: String = "0555 123 45 67", title: String = "Tören haberi", text: String = body) =
        SubmissionValidation.issue("news", name, phone, "", title, text)
    private fun app(kind: String = "invite", email: String = "a@b.co", title: String = "Şenlik", text: String = body) =
        SubmissionValidation.issue(kind, "Ali", "+90 555 123 45 67", email, title, text)

    @Test fun newsChecksNamePhoneTitleAndBodyInOrder() {
        assertNull(news())
        // The name is trimmed before the 3-character check and is checked before the bad phone.
        assertEquals("Lütfen adınızı yazın (en az 3 karakter).", news(name = "  Al  ", phone = "1"))
        // Only digits count: this has 9, so it fails before the empty title, while (555) 123-45-67
        // has exactly 10.
        assertEquals("Lütfen geçerli bir telefon numarası yazın (en az 10 rakam).", news(phone = "+90 (555) 123-4", title = ""))
        assertNull(news(phone = "(555) 123-45-67"))
        assertEquals("Haber başlığı en az 8 karakter olmalı.", news(title = "  Tören   ", text = ""))
        assertEquals("Haber metni en az 30 karakter olmalı.", news(text = " " + "a".repeat(29) + " "))
        // A 200-character title and a 12,000-character body are the largest accepted; one more
        // fails.
        assertNull(news(title = "t".repeat(200), text = "m".repeat(12_000)))
        assertEquals("Haber başlığı veya metni çok uzun.", news(title = "t".repeat(201)))
        assertEquals("Haber başlığı veya metni çok uzun.", news(text = "m".repeat(12_001)))
    }

    @Test fun applicationsCheckEmailThenTitleAndBody() {
        assertNull(app())
        // Spaces around the email are trimmed.
        assertNull(app(kind = "advert", email = "  reklam@firma.com.tr "))
        // Each bad address fails before the empty title.
        for (bad in listOf("", "ab.co", "a@b", "a b@c.de", "a@@b.co")) assertEquals(bad, "Lütfen geçerli bir e-posta adresi yazın.", app(email = bad, title = ""))
        assertEquals("Başlık en az 5 karakter olmalı.", app(title = " Şenl "))
        assertEquals("Açıklama en az 30 karakter olmalı.", app(text = "a".repeat(29)))
        // A news submission ignores the email field.
        assertNull(SubmissionValidation.issue("news", "Ali", "5551234567", "geçersiz", "Tören haberi", body))
    }
}
