/*
 * Calls NewsRepository directly with sivas.server pointed at a one-reply HttpServer or at a dead
 * port. It checks that a channel list is cached only after a load from the expected status source,
 * and that cached channels lose their live status. It also checks that article parsing drops
 * non-HTTP images and malformed video ids.
 */
package com.dralemex.app

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.net.ServerSocket

/** NewsRepository's channel cache and source marker, and the article parser's filters. */
@RunWith(RobolectricTestRunner::class)
class NewsRepositoryTest {
    /** Points the app at [body] served for every path, or at a closed port when [body] is null. */
    private fun <T> against(body: String?, block: suspend () -> T): T {
        val old = System.getProperty("sivas.server")
        // A null body starts no server, so the property gets a port with nothing listening and
        // every request fails.
        val server = body?.let { text ->
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { ex -> text.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.write(it) }; ex.close() }
                start()
            }
        }
        System.setProperty("sivas.server", "http://127.0.0.1:${server?.address?.port ?: ServerSocket(0).use { it.localPort }}")
        // The suspend block runs to completion before the server stops. The old property value is
        // then put back, or cleared if there was none.
        try { return runBlocking { block() } } finally { server?.stop(0); if (old == null) System.clearProperty("sivas.server") else System.setProperty("sivas.server", old) }
    }

    @Test fun channelsAreCachedOnlyFromTrustedSourceAndMarkedUnknownWhenCached() = runBlocking {
        Stub.server
        val ctx = RuntimeEnvironment.getApplication()
        // With no cached list yet and the server down, the result is an empty list.
        assertEquals(emptyList<Channel>(), against(null) { NewsRepository.channels(ctx) })
        val live = NewsRepository.channels(ctx)
        assertEquals(mapOf("tv1" to "online", "tv2" to "online", "tv3" to "unknown", "tv4" to "offline", "r1" to "online", "r2" to "online", "r3" to "offline", "r4" to "offline"),
            live.associate { it.id to it.status })
        assertEquals(listOf("tv", "tv", "tv", "tv", "radio", "radio", "radio", "radio"), live.map { it.type })
        // Served from cache, each channel keeps its data, but its status becomes unknown, or
        // offline when its stream URL is blank.
        val cached = live.map { it.copy(status = if (it.url.isBlank()) "offline" else "unknown") }
        assertEquals(cached, against(null) { NewsRepository.channels(ctx) })
        val foreign = """{"status_source":"https://evil.example/kanal/","channels":[{"id":"x","name":"X","stream_url":"http://x.example/a"}]}"""
        assertEquals(emptyList<Channel>(), against(foreign) { NewsRepository.channels(ctx) })
        assertEquals(cached, against(null) { NewsRepository.channels(ctx) })
    }

    @Test fun articleKeepsOnlyHttpImagesAndElevenCharacterVideoIds() {
        val article = against("""{"id":7,"title":"T","categories":[{"id":2,"name":"Spor"}],
            "images":["https://a.example/1.png","http://a.example/2.png","ftp://a.example/3.png","javascript:alert(1)","/img/4.png",""],
            "videos":["abcdefghijk","a_b-c_d-e_f","kisa","abcdefghijkl","abc def ghi","abcdefghij!"]}""") { NewsRepository.article(7) }
        // Only http and https URLs survive. ftp, javascript, relative and empty entries are
        // dropped.
        assertEquals(listOf("https://a.example/1.png", "http://a.example/2.png"), article.images)
        // Only ids of exactly 11 letters, digits, _ or - are kept. Short, long, spaced or
        // punctuated ids are dropped.
        assertEquals(listOf("abcdefghijk", "a_b-c_d-e_f"), article.videos)
        assertEquals(listOf(NewsCategory(2, "Spor", 0)), article.categories)
        // The reply has no comment setting, and commentsOpen comes out false.
        assertFalse(article.commentsOpen)
    }
}
