/*
 * Checks how RecordService saves radio and HLS streams into Downloads under Robolectric. MediaRows
 * answers the media authority, keeping each inserted row and sending the bytes written for it to a
 * swappable sink, and Saved reads one run's row and bytes back. Each test starts the service as
 * the host would and waits until RecordService.isRecording is false before checking. serve()
 * supplies local HTTP servers whose playlists and bodies cover master lists, segment
 * de-duplication, refused playlists and the one-gigabyte cap.
 */
package com.dralemex.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class RecordServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var media: MediaRows

    /**
     * The host's MediaStore ("media"). Robolectric's own FakeMediaProvider refuses video types outside
     * DCIM/Movies/Pictures even in Downloads, so this keeps the rows and hands each entry's bytes to [sink].
     */
    class MediaRows : ContentProvider() {
        /**
         * delete removes a row but never its files entry, so a run whose row was deleted still has
         * a uri, with null values.
         */
        val rows = ConcurrentHashMap<Uri, ContentValues>()
        val files = ConcurrentHashMap<Uri, OutputStream>()
        /**
         * Called once per insert; a test swaps it to count bytes instead of keeping them.
         */
        var sink: () -> OutputStream = { ByteArrayOutputStream() }
        private var ids = 0L
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, ++ids).also {
            // Registering the stream with the shadow resolver makes openOutputStream on the new
            // uri write into it, which is how the service's bytes reach the test.
            val out = sink(); rows[it] = ContentValues(values); files[it] = out; shadowOf(context!!.contentResolver).registerOutputStream(it, out)
        }
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = rows[uri]?.let { it.putAll(values); 1 } ?: 0
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = if (rows.remove(uri) != null) 1 else 0
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    }

    /** What one run left in Downloads: the row (null if never made or deleted) and the bytes written. */
    private inner class Saved(val uri: Uri?) {
        /**
         * Null when no row was made or the service deleted it.
         */
        val values get() = uri?.let { media.rows[it] }
        val name get() = values!!.getAsString(MediaColumns.DISPLAY_NAME)
        val mime get() = values!!.getAsString(MediaColumns.MIME_TYPE)
        /**
         * Published means the pending flag is 0 and the file sits in the app's folder under
         * Download.
         */
        val published get() = values?.getAsInteger(MediaColumns.IS_PENDING) == 0 && values?.getAsString(MediaColumns.RELATIVE_PATH) == "Download/DraleMex"
        val bytes get() = uri?.let { (media.files[it] as? ByteArrayOutputStream)?.toByteArray() } ?: ByteArray(0)
    }

    /**
     * Registered under the media authority, so the service's MediaStore calls land here.
     */
    @Before fun registerMediaStore() { media = Robolectric.buildContentProvider(MediaRows::class.java).create("media").get() }

    /** The host's part: runs RecordService for the intent the app sent. */
    private fun start(intent: Intent): Pair<ServiceController<RecordService>, () -> Saved> {
        // Keys present before the start are excluded, so the lambda finds only the entry this run
        // created, or null.
        val before = media.files.keys.toSet()
        return Robolectric.buildService(RecordService::class.java, intent).create().startCommand(0, 1) to { Saved(media.files.keys.firstOrNull { it !in before }) }
    }

    private fun record(url: String, type: String): Saved {
        val (_, saved) = start(Intent(app, RecordService::class.java).setAction(RecordService.START).putExtra("url", url).putExtra("name", "Kayıt").putExtra("type", type))
        // These streams end on their own, so the test waits for the service to stop instead of
        // sending STOP.
        waitUntil(60_000) { !RecordService.isRecording }
        return saved()
    }

    @Test fun recordButtonSavesRadioAndHlsStreamsIntoDownloadsUntilStopped() {
        Stub.server
        val c = Robolectric.buildActivity(ChannelsActivity::class.java, Intent(app, ChannelsActivity::class.java).putExtra("kind", "radio")).setup()
        val root = c.get().findViewById<View>(android.R.id.content)
        val button = root.all().first { it.contentDescription == "Kaydı başlat/durdur" } as TextView
        fun recordUntilStopped(channel: String, minBytes: Int): Saved {
            waitUntil { channel in root.texts() }
            root.byText(channel).performClick()
            button.performClick()
            // The app only asks for the service; the host part runs that intent here.
            val (service, saved) = start(shadowOf(app).nextStartedService)
            waitUntil { saved().bytes.size >= minBytes }
            assertEquals("■", button.text)
            button.performClick()
            val stop = shadowOf(app).nextStartedService
            assertEquals(RecordService.STOP, stop.action)
            // STOP is delivered to the same service instance with a new start id.
            service.withIntent(stop).startCommand(0, 2)
            waitUntil { !RecordService.isRecording }
            assertEquals("●", button.text)
            return saved().also { assertTrue(it.published) }
        }
        val radio = recordUntilStopped("Sivas FM", 16_000)
        assertTrue(radio.name, radio.name.matches(Regex("Sivas FM_\\d{8}_\\d{6}\\.mp3")))
        assertEquals("audio/mpeg", radio.mime)
        assertEquals("RIFF", String(radio.bytes.copyOf(4)))

        root.all().first { it.contentDescription == "TV sekmesi" }.performClick()
        val tv = recordUntilStopped("Sivas Kent TV", 3 * 3760)
        assertTrue(tv.name, tv.name.matches(Regex("Sivas Kent TV_\\d{8}_\\d{6}\\.ts")))
        assertEquals("video/mp2t", tv.mime)
        // 3 × 3760 above is 60 packets; the saved bytes must be whole 188-byte packets, each
        // starting with 0x47.
        assertTrue(tv.bytes.size % 188 == 0 && tv.bytes.indices.step(188).all { tv.bytes[it] == 0x47.toByte() })
        c.pause().stop().destroy()
    }

    @Test fun hlsFollowsMasterListsWritesSegmentsOnceAndRefusesWhatItCannotSave() {
        val reloads = AtomicInteger()
        val lists = mapOf(
            "/m1.m3u8" to "#EXT-X-STREAM-INF:BANDWIDTH=1\ninner/m2.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2\nmissing.m3u8\n",
            "/inner/m2.m3u8" to "#EXT-X-STREAM-INF:BANDWIDTH=1\n\nmedia.m3u8\n",
            "/loop.m3u8" to "#EXT-X-STREAM-INF:BANDWIDTH=1\nloop.m3u8\n",
            "/key.m3u8" to "#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:4,\na.ts\n#EXT-X-ENDLIST\n",
            "/clear.m3u8" to "#EXT-X-KEY:METHOD=NONE\n#EXTINF:4,\na.ts\n#EXT-X-ENDLIST\n",
            "/map.m3u8" to "#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4,\na.ts\n#EXT-X-ENDLIST\n")
        val base = serve { path -> when {
            // Live on first load (a, b, no end tag) and ended on reload (b, c, end tag); the
            // expected aaaabbbbcccc shows b written once and the run stopping at the end tag.
            path == "/inner/media.m3u8" -> if (reloads.getAndIncrement() == 0) "#EXTM3U\n#EXTINF:4,\na.ts\n#EXTINF:4,\nb.ts\n" else "#EXTM3U\n#EXTINF:4,\nb.ts\n#EXTINF:4,\nc.ts\n#EXT-X-ENDLIST\n"
            path in lists -> "#EXTM3U\n" + lists[path]
            // A segment's body is its name's first letter four times, so the saved bytes spell the
            // order.
            path.endsWith(".ts") -> path.substringAfterLast('/').take(1).repeat(4)
            else -> null
        } }
        // m1 points at the nested master inner/m2.m3u8, whose media.m3u8 resolves under /inner/;
        // missing.m3u8 would get a 404.
        val live = record("$base/m1.m3u8", "tv")
        assertEquals("aaaabbbbcccc", String(live.bytes))
        assertTrue(live.published); assertEquals("video/mp2t", live.mime); assertTrue(live.name.endsWith(".ts"))
        assertEquals("aaaa", String(record("$base/clear.m3u8", "tv").bytes))
        // A master naming itself, an AES-128 key and an EXT-X-MAP section are refused: the row is
        // made, then deleted, and no bytes are written.
        for (refused in listOf("loop", "key", "map")) record("$base/$refused.m3u8", "tv").let {
            assertTrue(refused, it.uri != null && it.values == null); assertEquals(refused, 0, it.bytes.size)
        }
        // A URL the server answers with 404 never creates a row.
        assertNull(record("$base/clear.mp4", "tv").uri)
    }

    @Test fun radioTakesExtensionFromPathAndStopsAtOneGigabyte() {
        val base = serve { path -> if (path == "/r.aac") "adts" else null }
        // The extension comes from the path, not the query, so r.aac?q=1.mp3 is saved as AAC.
        val aac = record("$base/r.aac?q=1.mp3", "radio")
        assertEquals("audio/aac", aac.mime); assertTrue(aac.name.endsWith(".aac"))
        assertEquals("adts", String(aac.bytes)); assertTrue(aac.published)

        var count = 0L
        media.sink = { object : OutputStream() {
            override fun write(b: Int) { count++ }
            override fun write(b: ByteArray, off: Int, len: Int) { count += len }
        } }
        // /zeros never ends, so only the cap stops this run; the counting sink must reach exactly
        // RecordQuota.MAX_BYTES and the file is still published as audio/mpeg.
        val capped = record("$base/zeros", "radio")
        assertEquals(RecordQuota.MAX_BYTES, count)
        assertTrue(capped.published); assertEquals("audio/mpeg", capped.mime)
    }

    private val servers = mutableListOf<HttpServer>()
    @After fun stopServers() = servers.forEach { it.stop(0) }

    /** A throwaway server: [text] answers a path with a body (null: 404); /zeros streams zeros without end. */
    private fun serve(text: (String) -> String?): String {
        val zeros = ByteArray(1 shl 16)
        // Port 0 picks a free port; daemon threads keep an endless /zeros handler from holding the
        // JVM open.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 8).apply { executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } } }
        s.createContext("/") { ex ->
            try {
                // Declares 2 GiB and writes zeros until a write throws once the client
                // disconnects; the finally then closes the exchange.
                if (ex.requestURI.path == "/zeros") { ex.sendResponseHeaders(200, 1L shl 31); while (true) ex.responseBody.write(zeros) }
                val body = text(ex.requestURI.path)?.toByteArray()
                if (body == null) ex.sendResponseHeaders(404, -1) else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }
            } finally { ex.close() }
        }
        s.start(); servers += s
        return "http://127.0.0.1:${s.address.port}"
    }
}
