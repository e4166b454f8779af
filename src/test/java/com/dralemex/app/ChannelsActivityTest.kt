/*
 * Robolectric tests of ChannelsActivity's channel list and its media3 player. The first drives the
 * media menu from MainActivity through tabs, the category dialog, favourites, play/pause, channel
 * stepping and full screen, then checks that the list still appears when the server address points
 * at a closed port. The second runs its own HttpServer whose /s.wav answer depends on mode. It
 * records the time of each request in hits and of each player error or end in failures, advancing
 * the looper in 100 ms slices. From these it measures the reconnect waits and how playGeneration,
 * wantsPlayback and the auto_retry preference affect retryJob, then checks the buffer meter while
 * a stream stalls.
 */
package com.dralemex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ChannelsActivityTest {
    private lateinit var controller: ActivityController<ChannelsActivity>
    @Volatile private var mode = "bad"
    /**
     * These getters re-query on every use, so they follow the activity and its view tree after
     * setup or a configuration change.
     */
    private val act get() = controller.get()
    private val root: View get() = act.findViewById(android.R.id.content)
    private val list get() = root.all().filterIsInstance<RecyclerView>().single()
    private val player get() = root.all().filterIsInstance<PlayerView>().single().player!!
    /**
     * Runs all due main-looper tasks, so the work a click posts is applied before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun button(desc: String) = root.all().first { it.contentDescription == desc } as TextView
    private fun click(desc: String) { button(desc).performClick(); idle() }
    /**
     * Favourites carry a "★ " prefix, stripped here so rows are found by plain name.
     */
    private fun item(name: String) = list.all().filterIsInstance<TextView>().first { it.text.toString().removePrefix("★ ") == name }
    /**
     * The current item's URI relative to the stub server, paired with its MIME type, which is null
     * when none was set.
     */
    private fun stream() = player.currentMediaItem!!.localConfiguration!!.let { it.uri.toString().removePrefix(Stub.server.url) to it.mimeType }
    /** The info line's text each time the player turns READY (READY can be brief while the virtual clock outruns a live stream). */
    private fun infoAtReady(): List<String> {
        // The info line is found by its initial prompt, so this must be called before any channel
        // plays.
        val info = root.all().filterIsInstance<TextView>().first { it.text == "Bir kanal seçin" }
        return mutableListOf<String>().also { seen -> player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_READY) seen += info.text.toString() }
        }) }
    }
    private fun open(kind: String) { controller = Robolectric.buildActivity(ChannelsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ChannelsActivity::class.java).putExtra("kind", kind)).setup() }

    @Test fun mediaMenuListsFiltersPlaysStepsAndKeepsCachedList() {
        Stub.server
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(android.R.id.content).all().first { it.contentDescription == "Medya" }.performClick()
        controller = Robolectric.buildActivity(ChannelsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val tv = listOf("Sivas Kent TV", "Kızılırmak TV", "Cumhuriyet Üniversitesi TV", "Divriği TV")
        // TV is the tab shown first.
        waitUntil { list.texts() == tv }
        val atReady = infoAtReady()

        click("Radyo sekmesi")
        assertEquals(listOf("Sivas FM", "Yıldız Radyo", "Kangal Radyo", "Zara FM"), list.texts())
        click("Kategori seç")
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("Tüm kategoriler", "Haber", "Müzik", "Türkü"), dialog.items.map { it.toString() })
        // Index 2 is the second real category after the "all" entry.
        dialog.clickOnItem(2); idle()
        assertEquals(listOf("Sivas FM", "Zara FM"), list.texts())
        // A long click marks a favourite.
        item("Zara FM").performLongClick(); idle()
        click("Sadece favoriler")
        assertEquals(listOf("★ Zara FM"), list.texts())
        click("Radyo sekmesi")
        // Switching tabs drops both the favourites filter and the category filter, while the star
        // stays.
        assertEquals(listOf("Sivas FM", "Yıldız Radyo", "Kangal Radyo", "★ Zara FM"), list.texts())

        item("Sivas FM").performClick()
        waitUntil { "Yayında: Sivas FM" in atReady }
        // Radio items play with no MIME type set, while TV items are marked as HLS.
        assertEquals("/radio/r1.mp3" to null, stream())
        val play = button("Oynat/duraklat")
        play.performClick()
        // The button toggles playWhenReady and its glyph.
        assertFalse(player.playWhenReady); assertEquals("▶", play.text)
        play.performClick()
        assertTrue(player.playWhenReady); assertEquals("Ⅱ", play.text)

        click("TV sekmesi")
        item("Sivas Kent TV").performClick(); idle()
        assertEquals("/tv/tv1/master.m3u8" to "application/x-mpegURL", stream())
        click("Sonraki kanal")
        assertEquals("/tv/tv2/live.m3u8" to "application/x-mpegURL", stream())
        // Two steps back from the second channel reach one with no stream address: a notice is
        // shown and the player stays idle.
        click("Önceki kanal"); click("Önceki kanal")
        assertTrue("Yayın adresi girilmemiş" in root.texts())
        assertEquals(Player.STATE_IDLE, player.playbackState)

        click("Tam ekran")
        // Full screen requests sensor landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land"); controller.configurationChange(); idle()
        // In landscape the list is hidden, and the button shows the exit glyph.
        assertEquals(View.GONE, list.visibility); assertEquals("⇤", button("Tam ekran").text)
        RuntimeEnvironment.setQualifiers("+port")
        controller.pause().stop().destroy()

        // Binding port 0 and closing it at once yields a port with no listener.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("sivas.server", "http://127.0.0.1:$closed")
        // With the server unreachable, a fresh activity must still list the TV channels from the
        // earlier load; the property is restored even if the wait fails.
        try { open("tv"); waitUntil { list.texts() == tv } } finally { System.setProperty("sivas.server", Stub.server.url) }
    }

    /** Test FM's stream: "bad" is not audio, "short" is half a second of WAV, "stall" sends 0.3 s and then nothing. */
    @Test fun reconnectBacksOffResetsOnReadyIgnoresStaleRetriesAndShowsBufferMeter() {
        Stub.server
        // Uptime of every /s.wav request; handlers run on other threads, so the list must be safe
        // for concurrent writes.
        val hits = CopyOnWriteArrayList<Long>()
        // Daemon worker threads, so a handler sleeping in stall mode cannot keep the JVM alive.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 8).apply { executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } } }
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { ex ->
            try {
                when (ex.requestURI.path) {
                    "/kanal/api.php" -> ex.reply("""{"status_source":"https://channels.example/kanal/","channels":[{"id":"t","name":"Test FM","stream_url":"$base/s.wav","type":"radio","category":"Müzik","status":"online"}]}""".toByteArray())
                    "/s.wav" -> { val m = mode; hits.add(SystemClock.uptimeMillis()); when (m) {
                        "bad" -> ex.reply("this is not audio at all".toByteArray())
                        "short" -> ex.reply(wav(8000, 8000))
                        else -> { ex.sendResponseHeaders(200, 0); ex.responseBody.write(wav(-1, 4800)); ex.responseBody.flush(); Thread.sleep(8000) }
                    } }
                    else -> ex.sendResponseHeaders(404, -1)
                }
            } finally { ex.close() }
        }
        server.start(); System.setProperty("sivas.server", base)
        val seen = mutableSetOf<String>()
        val failures = mutableListOf<Long>()
        // Advances the main looper's virtual clock 100 ms at a time, with a short real sleep so
        // server threads can answer. Stops after ms of virtual time or once stopAt requests were
        // made, collecting every screen text seen.
        fun advance(ms: Long, stopAt: Int = Int.MAX_VALUE) {
            val end = SystemClock.uptimeMillis() + ms
            while (SystemClock.uptimeMillis() < end && hits.size < stopAt) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(5); seen += root.texts()
            }
        }
        try {
            open("radio")
            waitUntil { list.texts() == listOf("Test FM") }
            val atReady = infoAtReady()
            player.addListener(object : Player.Listener {
                override fun onPlayerError(error: androidx.media3.common.PlaybackException) { failures += SystemClock.uptimeMillis() }
                override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) failures += SystemClock.uptimeMillis() }
            })
            item("Test FM").performClick()
            // In bad mode: the first request plus four retries, five requests in all.
            advance(40_000, stopAt = 5)
            // One short clip that plays, reaches READY and ends, then two more bad requests.
            mode = "short"; advance(40_000, stopAt = 6)
            mode = "bad"; advance(40_000, stopAt = 8)
            // Pairs failure i with request i + 1, so each value is the wait before a reconnect.
            val waits = failures.zip(hits.drop(1)) { f, h -> h - f }
            assertEquals(7, waits.size)
            // Backoff doubles from 2 s to 16 s and caps at 30 s. The short clip reaching READY
            // resets it, so the next waits are 2 s and 4 s again. Each may run up to 800 ms late
            // because the clock moves in 100 ms slices.
            listOf(2_000L, 4_000, 8_000, 16_000, 30_000, 2_000, 4_000).forEachIndexed { i, d -> assertTrue("waits $waits", waits[i] in d until d + 800) }
            // READY happened only once, for the short clip, and the reconnect notice appeared in
            // between.
            assertEquals(listOf("Yayında: Test FM"), atReady); assertTrue("Bağlantı yenileniyor…" in seen)

            waitUntil { act.retryJob != null }
            // Bumping playGeneration while a retry is pending makes that retry stale: no request
            // follows within 10 s, and retryJob is cleared.
            act.playGeneration++
            advance(10_000)
            assertEquals(8, hits.size); assertNull(act.retryJob)
            item("Test FM").performClick(); waitUntil { act.retryJob != null }
            // Clearing wantsPlayback likewise cancels the pending retry, leaving only the click's
            // own request.
            act.wantsPlayback = false
            advance(3_000)
            assertEquals(9, hits.size); assertNull(act.retryJob)
            // With auto_retry off, a failure schedules no retry at all.
            act.getSharedPreferences("bun_personal_v1", 0).edit().putBoolean("auto_retry", false).commit()
            item("Test FM").performClick(); advance(10_000)
            assertEquals(10, hits.size); assertNull(act.retryJob)

            // Stall mode delivers 0.3 s toward a 5 s buffer target, so the label and the bar must
            // show the same percentage strictly between 0 and 100 while the player stays
            // buffering.
            mode = "stall"; item("Test FM").performClick()
            val meter = Regex("Yayın hazırlanıyor · önbellek hedefi %(\\d+)")
            waitUntil { root.texts().any(meter::matches) }
            val percent = root.texts().firstNotNullOf { meter.matchEntire(it) }.groupValues[1].toInt()
            val bar = root.all().first { it.contentDescription == "Yayının ilk 5 saniyelik önbellek hedefi" } as ProgressBar
            assertTrue(percent in 1..99); assertEquals(percent, bar.progress); assertEquals(View.VISIBLE, bar.visibility)
            assertEquals(Player.STATE_BUFFERING, player.playbackState)
        } finally { System.setProperty("sivas.server", Stub.server.url); server.stop(0); controller.pause().stop().destroy() }
    }

    /**
     * Sends 200 with a fixed Content-Length and writes the body; the handler's finally closes the
     * exchange.
     */
    private fun com.sun.net.httpserver.HttpExchange.reply(body: ByteArray) { sendResponseHeaders(200, body.size.toLong()); responseBody.write(body) }

    /** 8 kHz 16-bit mono WAV with [size] bytes of silence; [declared] -1 is an open-ended stream. */
    private fun wav(declared: Int, size: Int) = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(if (declared < 0) -1 else declared + 36)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(declared).array()
}
