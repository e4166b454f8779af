/*
 * Unit-tests four plain rules with no Android runtime: the weather icon picked from a condition
 * code, wind speed and day flag; single-key nav selection; the byte cap in
 * NewsRepository.readLimited; and the message NewsRepository.submitError gives for a failed
 * submission. The HTTP cases build OkHttp responses in memory, so nothing touches the network.
 */
package com.dralemex.app

import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.IOException

/** Plain rules: WeatherIcon, NavSelection, NewsRepository.readLimited and submitError. */
class NewsRulesTest {
    @Test fun weatherIconChecksCodesBeforeWindAndWindBeforeSky() {
        fun icon(code: Int?, wind: Double?, day: Boolean = true) = WeatherIcon.forCode(code, wind, day).icon
        assertEquals(WeatherIcon.Appearance("🌡", "Hava durumu"), WeatherIcon.forCode(null, 90.0))
        // Storm, snow, rain and fog codes keep their own icon even at wind 60, so precipitation is
        // checked before wind.
        assertEquals(listOf("⛈", "⛈", "❄", "❄", "❄", "🌧", "🌧", "🌧", "🌫", "🌫"),
            listOf(95, 99, 71, 77, 86, 51, 67, 82, 45, 48).map { icon(it, 60.0) })
        // At exactly 35.0 every other code, 0 and 90 included, shows the wind icon, so 35 is an
        // inclusive threshold.
        assertEquals(listOf("🌬", "🌬", "🌬", "🌬"), listOf(0, 2, 3, 90).map { icon(it, 35.0) })
        // At 34.9 the sky icon applies: 0 sun, 1 and 2 partly cloudy, 3 cloud, and 68, 83 and 90
        // fall through to the sun-behind-cloud icon.
        assertEquals(listOf("☀", "⛅", "⛅", "☁", "🌤", "🌤", "🌤"), listOf(0, 1, 2, 3, 68, 83, 90).map { icon(it, 34.9) })
        // At night code 0 with no wind gives the moon; with wind 40 the windy description still
        // beats night.
        assertEquals(WeatherIcon.Appearance("☾", "Açık gece"), WeatherIcon.forCode(0, null, day = false))
        assertEquals("Rüzgârlı", WeatherIcon.forCode(0, 40.0, day = false).description)
    }

    @Test fun navSelectionKeepsExactlyOneKeyActive() {
        val nav = NavSelection("news")
        nav.select("quiz")
        assertEquals(listOf(false, true), listOf("news", "quiz").map(nav::isActive))
        nav.select("none")
        assertFalse(listOf("news", "media", "quiz", "games", "settings").any(nav::isActive))
    }

    private fun response(body: ResponseBody?) = Response.Builder().request(Request.Builder().url("http://x.example/").build())
        .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(body).build()
    /**
     * A length of -1 leaves contentLength unknown, so the cap is tested with no declared size to
     * compare against.
     */
    private fun unknownLength(text: String) = Buffer().writeUtf8(text).asResponseBody(null, -1)

    @Test fun readLimitedCapsDeclaredAndUnknownLengths() {
        assertEquals("0123456789", NewsRepository.readLimited(response("0123456789".toResponseBody()), 10))
        assertThrows(IOException::class.java) { NewsRepository.readLimited(response("0123456789A".toResponseBody()), 10) }
        assertEquals("0123456789", NewsRepository.readLimited(response(unknownLength("0123456789")), 10))
        assertThrows(IOException::class.java) { NewsRepository.readLimited(response(unknownLength("0123456789A")), 10) }
        // Each ş is two bytes in UTF-8, so 20,000 characters are 40,000 bytes: the limit counts
        // bytes, passing at 40,000 and failing at 39,999.
        val big = "ş".repeat(20_000)
        assertEquals(big, NewsRepository.readLimited(response(unknownLength(big)), 40_000))
        assertThrows(IOException::class.java) { NewsRepository.readLimited(response(unknownLength(big)), 39_999) }
        assertEquals("", NewsRepository.readLimited(response(null)))
    }

    @Test fun submitErrorMapsStatusCodesAndFallsBackToServerMessage() {
        val msg = JSONObject().put("message", "Ad en az 2, yorum en az 5 karakter olmalı.")
        // 429, 413, 401/403 and 404/405 give fixed texts that ignore the server's message.
        assertEquals("Kısa sürede çok fazla gönderim yapıldı. Bir süre sonra deneyin.", NewsRepository.submitError(429, msg))
        assertEquals("Seçtiğiniz fotoğraf çok büyük. Daha küçük bir fotoğraf deneyin.", NewsRepository.submitError(413, msg))
        assertEquals(setOf("Site bu gönderimi kabul etmedi. Lütfen daha sonra deneyin."), setOf(401, 403).map { NewsRepository.submitError(it, msg) }.toSet())
        assertEquals(setOf("Haber gönderimi şu anda kullanılamıyor. Site yönetimine bildirin."), setOf(404, 405).map { NewsRepository.submitError(it, msg) }.toSet())
        assertEquals("Ad en az 2, yorum en az 5 karakter olmalı.", NewsRepository.submitError(400, msg))
        assertEquals("Gönderim tamamlanamadı. Lütfen yeniden deneyin.", NewsRepository.submitError(500, JSONObject().put("message", " ")))
        // A 300-character server message is cut to 180.
        assertEquals(180, NewsRepository.submitError(400, JSONObject().put("message", "x".repeat(300))).length)
        assertEquals("Gönderim tamamlanamadı. Lütfen yeniden deneyin.", NewsRepository.submitError(502, JSONObject()))
    }
}
