/*
 * TEST STUB: stands in for the app's four outside servers (news site news.example, channel list
 * channels.example, radio streams radio.example/stream.example, quiz portal quiz-portal.example).
 * One JDK HttpServer on one port; tests point the app at it via -Dsivas.server=<url>.
 *  /wp-json/mobile/v1/  news?page&category, categories, news/{id}, comments?post_id, latest,
 *                       weather, POST comments | send-news (JSON or multipart images[]) | application
 *  /kanal/api.php       channel list;  /stream, /radio/{id}  endless 8 kHz 16-bit mono WAV tone
 *  /tv/{id}/master.m3u8 -> live.m3u8 -> {seq}.ts   live HLS (4 s segments, sequence from clock)
 *  /img/{name}.png      generated solid-colour PNG
 *  /wp-json/sivas-quiz/v1/  quizzes, POST quiz/start | quiz/answer | quiz/next (tokens in memory)
 * Data: JSON files in dataDir, re-read on every request; paths starting with "/" get "http://<Host>" prefixed.
 * Store (storeDir), one JSON per submission, ids 0001, 0002...:
 *  comments/0001.json {id,post_id,name,content,consent,status:"pending",date} (set "approved" to list it)
 *  news/0001.json {id,name,phone,title,content,consent,request_id,status:"pending",format,date,
 *                  images:[{file,name,type,size}]} with image files news/0001-1.jpg ...
 *  applications/0001.json {id,name,phone,email,subject,message,type,consent,status:"received",date}
 * Quiz: wrong/late (deadline+500 ms)/choice -1 answer eliminates; next_ready_ms = server time of
 * answer + 1500; quiz/next called early waits until then. Errors: 4xx {"message": "..."}.
 * Run alone: see README.md, "The stub server (stubs/)", for the mvn command.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

class StubServer(val dataDir: File = File("stubs/data"), val storeDir: File = File("target/stub-store")) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    val port: Int get() = server?.address?.port ?: error("not started")
    val url: String get() = "http://127.0.0.1:$port"
    private val sessions = ConcurrentHashMap<String, Session>()
    private val pngs = ConcurrentHashMap<String, ByteArray>()

    private class Session(val quiz: JSONObject) { var index = 0; var deadline = 0L; var answered = false; var over = false; var readyAt = 0L }
    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class Part(val name: String, val filename: String?, val type: String, val data: ByteArray)

    fun start(port: Int = 0): StubServer {
        System.setProperty("java.awt.headless", "true")
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
        pool = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start(); server = s
        return this
    }

    fun stop() { server?.stop(0); pool?.shutdownNow(); server = null }

    private fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)

    private fun handle(ex: HttpExchange) {
        val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
        val path = ex.requestURI.rawPath
        val post = ex.requestMethod == "POST"
        try {
            when {
                path.startsWith("/wp-json/mobile/v1/") -> news(ex, path.substring(19), base, post)
                path.startsWith("/wp-json/sivas-quiz/v1/") -> quiz(ex, path.substring(23), post)
                path == "/kanal/api.php" -> send(ex, 200, read("channels.json").apply {
                    val a = getJSONArray("channels")
                    for (i in 0 until a.length()) a.getJSONObject(i).let { it.put("stream_url", abs(base, it.optString("stream_url"))) }
                })
                path == "/stream" || path.startsWith("/radio/") -> wav(ex, path)
                path.startsWith("/tv/") -> hls(ex, path.substringAfterLast('/'))
                path.startsWith("/img/") -> send(ex, 200, pngs.getOrPut(path) { png(path.hashCode()) }, "image/png")
                else -> fail(404, "Bulunamadı.")
            }
        } catch (e: Fail) { send(ex, e.code, JSONObject().put("message", e.message))
        } catch (e: JSONException) { send(ex, 400, JSONObject().put("message", "Geçersiz istek: ${e.message}"))
        } catch (e: IOException) { // client went away
        } catch (e: InterruptedException) {
        } catch (e: RuntimeException) { runCatching { send(ex, 500, JSONObject().put("message", "Sunucu hatası: $e")) } }
    }

    private fun send(ex: HttpExchange, code: Int, body: Any, type: String = "application/json; charset=utf-8") {
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", type); ex.responseHeaders.set("Cache-Control", "no-store")
        ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.write(bytes)
    }

    private fun read(name: String) = JSONObject(File(dataDir, name).readText()).apply { remove("_comment") }
    private fun abs(base: String, p: String) = if (p.startsWith("/")) base + p else p
    private fun now() = System.currentTimeMillis()
    private fun query(ex: HttpExchange) = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    private fun body(ex: HttpExchange): ByteArray = ex.requestBody.readNBytes(MAX + 1).also { if (it.size > MAX) fail(413, "İstek çok büyük.") }
    private fun json(ex: HttpExchange) = JSONObject(String(body(ex), Charsets.UTF_8))
    private fun need(ok: Boolean, msg: String) { if (!ok) fail(400, msg) }
    private fun consent(v: Any?) = v == true || v == 1 || v == "1" || v == "true"
    private fun list(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    /** Articles from news.json, newest first, in the shape NewsRepository.parseArticle reads. */
    private fun articles(base: String): List<JSONObject> {
        val data = read("news.json")
        val names = list(data.getJSONArray("categories")).associate { it.getInt("id") to it.getString("name") }
        return list(data.getJSONArray("articles")).map { a ->
            val id = a.getInt("id"); val content = a.optString("content")
            val cats = a.optJSONArray("categories") ?: JSONArray()
            val imgs = a.optJSONArray("images") ?: JSONArray()
            JSONObject().put("id", id).put("title", a.optString("title"))
                .put("excerpt", a.optString("excerpt").ifEmpty { content.substringBefore("</p>").replace(Regex("<[^>]*>"), "").take(160) })
                .put("content", content).put("date", a.optString("date"))
                .put("image", abs(base, a.optString("image"))).put("url", "$base/?p=$id")
                .put("categories", JSONArray((0 until cats.length()).map { JSONObject().put("id", cats.getInt(it)).put("name", names[cats.getInt(it)] ?: "") }))
                .put("comments_open", a.optBoolean("comments_open", true))
                .put("images", JSONArray((0 until imgs.length()).map { abs(base, imgs.getString(it)) }))
                .put("videos", a.optJSONArray("videos") ?: JSONArray())
        }.sortedWith(compareByDescending<JSONObject> { it.getString("date") }.thenByDescending { it.getInt("id") })
    }

    private fun inCat(a: JSONObject, cat: Int) = a.getJSONArray("categories").let { c -> (0 until c.length()).any { c.getJSONObject(it).getInt("id") == cat } }

    private fun news(ex: HttpExchange, p: String, base: String, post: Boolean) {
        val q = query(ex)
        val arts = articles(base)
        fun article(id: Int?) = arts.firstOrNull { it.getInt("id") == id }
        val r: JSONObject = when {
            post && p == "comments" -> {
                val b = json(ex)
                val a = article(b.optInt("post_id")) ?: fail(400, "Haber bulunamadı.")
                if (!a.getBoolean("comments_open")) fail(403, "Bu habere yorum kapalı.")
                val name = b.optString("name").trim(); val content = b.optString("content").trim()
                need(consent(b.opt("consent")), "Yorum için onay kutusu işaretlenmeli.")
                need(name.length in 2..90 && content.length in 5..2500, "Ad en az 2, yorum en az 5 karakter olmalı.")
                save("comments", JSONObject().put("post_id", a.getInt("id")).put("name", name).put("content", content)
                    .put("consent", true).put("status", "pending"))
                JSONObject().put("ok", true).put("status", "pending").put("message", "Yorumunuz alındı, yönetici onayından sonra yayınlanacak.")
            }
            post && p == "send-news" -> sendNews(ex)
            post && p == "application" -> {
                val b = json(ex)
                val f = listOf("name", "phone", "email", "subject", "message", "type").associateWith { b.optString(it).trim() }
                need(consent(b.opt("consent")), "Göndermek için onay kutusunu işaretleyin.")
                need(f["type"] in setOf("advert", "invite"), "Geçersiz başvuru türü.")
                need(f["name"]!!.length >= 3, "Lütfen adınızı yazın (en az 3 karakter).")
                need(f["phone"]!!.count { it.isDigit() } >= 10, "Lütfen geçerli bir telefon numarası yazın (en az 10 rakam).")
                need(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(f["email"]!!), "Lütfen geçerli bir e-posta adresi yazın.")
                need(f["subject"]!!.length >= 5, "Başlık en az 5 karakter olmalı.")
                need(f["message"]!!.length in 30..12000, "Açıklama en az 30 karakter olmalı.")
                save("applications", JSONObject(f).put("consent", true).put("status", "received"))
                JSONObject().put("ok", true).put("status", "received").put("message", "Başvurunuz alındı.")
            }
            post -> fail(405, "Bu adres POST kabul etmiyor.")
            p == "news" -> {
                val page = (q["page"] ?: "1").toIntOrNull()?.takeIf { it >= 1 } ?: fail(400, "Geçersiz sayfa.")
                val cat = q["category"]?.let { it.toIntOrNull() ?: fail(400, "Geçersiz kategori.") }
                val hits = arts.filter { cat == null || inCat(it, cat) }
                JSONObject().put("items", JSONArray(hits.drop((page - 1) * PAGE).take(PAGE))).put("page", page)
                    .put("total", hits.size).put("total_pages", maxOf(1, (hits.size + PAGE - 1) / PAGE))
            }
            p == "categories" -> JSONObject().put("items", JSONArray(list(read("news.json").getJSONArray("categories")).map { c ->
                c.put("count", arts.count { inCat(it, c.getInt("id")) }) }))
            p.startsWith("news/") -> article(p.substring(5).toIntOrNull()) ?: fail(404, "Haber bulunamadı.")
            p == "comments" -> {
                val id = q["post_id"]?.toIntOrNull() ?: fail(400, "post_id gerekli.")
                article(id) ?: fail(404, "Haber bulunamadı.")
                val stored = File(storeDir, "comments").listFiles { f -> f.name.endsWith(".json") }.orEmpty().sorted().map { JSONObject(it.readText()) }
                val items = (list(read("comments.json").getJSONArray("items")) + stored)
                    .filter { it.optInt("post_id") == id && it.optString("status", "approved") == "approved" }
                    .sortedBy { it.optString("date") }
                JSONObject().put("items", JSONArray(items.map { c -> JSONObject().put("name", c.optString("name")).put("content", c.optString("content")).put("date", c.optString("date")) }))
            }
            p == "latest" -> JSONObject().put("post", arts.firstOrNull() ?: JSONObject.NULL)
            p == "weather" -> read("weather.json")
            else -> fail(404, "Bulunamadı.")
        }
        send(ex, 200, r)
    }

    private fun sendNews(ex: HttpExchange): JSONObject {
        val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val multi = ct.startsWith("multipart/form-data", true)
        val parts = if (multi) multipart(body(ex), ct) else emptyList()
        val f: Map<String, Any?> = if (multi) parts.filter { it.filename == null }.associate { it.name to String(it.data, Charsets.UTF_8) }
            else json(ex).let { b -> b.keys().asSequence().associateWith { b.get(it) } }
        val files = parts.filter { it.filename != null }
        fun s(k: String) = f[k]?.toString()?.trim() ?: ""
        need(s("website").isEmpty(), "Gönderim reddedildi.")
        need(consent(f["consent"]), "Göndermek için bilgilendirmeyi okuyup onay kutusunu işaretleyin.")
        need(s("name").length >= 3, "Lütfen adınızı yazın (en az 3 karakter).")
        need(s("phone").count { it.isDigit() } >= 10, "Lütfen geçerli bir telefon numarası yazın (en az 10 rakam).")
        need(s("title").length in 8..200, "Haber başlığı 8-200 karakter olmalı.")
        need(s("content").length in 30..12000, "Haber metni 30-12000 karakter olmalı.")
        need(s("request_id").isNotEmpty(), "Gönderim kimliği eksik.")
        need(files.size <= 10 && files.all { it.name == "images[]" }, "En fazla 10 fotoğraf (images[]) gönderilebilir.")
        files.forEach {
            need(it.type in EXT, "Yalnızca JPG, PNG ve WebP gönderilebilir.")
            need(it.data.isNotEmpty(), "Boş fotoğraf gönderilemez.")
            if (it.data.size > 4 shl 20) fail(413, "Her fotoğraf en fazla 4 MB olabilir.")
        }
        val ok = JSONObject().put("ok", true).put("status", "pending").put("message", "Haberiniz editör onayına gönderildi.")
        synchronized(this) {
            val dup = File(storeDir, "news").listFiles { x -> x.name.endsWith(".json") }.orEmpty()
                .any { JSONObject(it.readText()).optString("request_id") == s("request_id") }
            if (dup) return ok.put("duplicate", true)
            val rec = JSONObject().put("consent", true).put("status", "pending").put("format", if (multi) "multipart" else "json")
            listOf("name", "phone", "title", "content", "request_id").forEach { rec.put(it, s(it)) }
            save("news", rec, files)
        }
        return ok
    }

    @Synchronized private fun save(kind: String, rec: JSONObject, files: List<Part> = emptyList()) {
        val dir = File(storeDir, kind).apply { mkdirs() }
        val id = "%04d".format((dir.list()?.count { it.endsWith(".json") } ?: 0) + 1)
        if (kind == "news") rec.put("images", JSONArray(files.mapIndexed { i, p ->
            val name = "$id-${i + 1}.${EXT[p.type]}"
            File(dir, name).writeBytes(p.data)
            JSONObject().put("file", name).put("name", p.filename).put("type", p.type).put("size", p.data.size)
        }))
        File(dir, "$id.json").writeText(rec.put("id", id).put("date", Instant.now().toString()).toString(2))
    }

    private fun multipart(body: ByteArray, ct: String): List<Part> {
        val boundary = ("\r\n--" + (Regex("boundary=\"?([^\";]+)").find(ct)?.groupValues?.get(1) ?: fail(400, "Sınır eksik."))).toByteArray()
        val data = "\r\n".toByteArray() + body; val parts = mutableListOf<Part>()
        var pos = find(data, boundary, 0)
        while (pos >= 0) {
            val start = pos + boundary.size
            if (start + 2 > data.size || data[start] == '-'.code.toByte()) break
            val head = find(data, "\r\n\r\n".toByteArray(), start); val end = if (head < 0) -1 else find(data, boundary, head)
            need(end >= 0, "Bozuk çok parçalı istek.")
            val h = String(data, start + 2, head - start - 2, Charsets.UTF_8).lines()
            val disp = h.firstOrNull { it.startsWith("content-disposition", true) } ?: ""
            fun attr(a: String) = Regex(";\\s*$a=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
            val type = h.firstOrNull { it.startsWith("content-type", true) }?.substringAfter(':')?.trim()?.lowercase() ?: "text/plain"
            parts += Part(attr("name") ?: "", attr("filename"), type, data.copyOfRange(head + 4, end))
            pos = end
        }
        return parts
    }

    private fun find(a: ByteArray, b: ByteArray, from: Int): Int {
        outer@ for (i in from..a.size - b.size) { for (j in b.indices) if (a[i + j] != b[j]) continue@outer; return i }
        return -1
    }

    private fun quiz(ex: HttpExchange, p: String, post: Boolean) {
        val quizzes = list(read("quizzes.json").getJSONArray("quizzes"))
        if (!post) {
            if (p != "quizzes") fail(404, "Bulunamadı.")
            return send(ex, 200, JSONObject().put("items", JSONArray(quizzes.map {
                JSONObject().put("id", it.getInt("id")).put("title", it.getString("title")).put("description", it.optString("description"))
                    .put("questions", it.getJSONArray("questions").length()) })))
        }
        val b = json(ex)
        if (p == "quiz/start") {
            val quiz = quizzes.firstOrNull { it.getInt("id") == b.optInt("quiz_id", -1) } ?: fail(404, "Yarışma bulunamadı.")
            val token = UUID.randomUUID().toString(); val s = Session(quiz); sessions[token] = s
            return send(ex, 200, JSONObject().put("token", token).put("title", quiz.getString("title")).put("question", synchronized(s) { ask(s) }))
        }
        val s = sessions[b.optString("token")] ?: fail(404, "Yarışma oturumu bulunamadı.")
        val r = synchronized(s) {
            if (s.over) fail(409, "Yarışma sona erdi.")
            val qs = s.quiz.getJSONArray("questions"); val q = qs.getJSONObject(s.index)
            when (p) {
                "quiz/answer" -> {
                    if (s.answered) fail(409, "Bu soru zaten cevaplandı.")
                    if (b.optInt("question_id", -1) != q.getInt("id")) fail(409, "Bu soru artık geçerli değil.")
                    val choice = b.optInt("choice", -2); need(choice in -1..3, "Geçersiz seçenek.")
                    val now = now(); val late = choice == -1 || now > s.deadline + 500
                    val correct = !late && choice == q.getInt("correct")
                    val finished = correct && s.index == qs.length() - 1
                    s.answered = true; s.over = !correct || finished; s.readyAt = now + 1500
                    JSONObject().put("correct", correct).put("timed_out", late).put("correct_index", q.getInt("correct"))
                        .put("finished", finished).put("eliminated", !correct).put("next_ready_ms", s.readyAt).put("server_ms", now)
                }
                "quiz/next" -> {
                    if (!s.answered) fail(409, "Önce bu soruyu cevaplayın.")
                    Thread.sleep((s.readyAt - now()).coerceIn(0, 5000))
                    s.index++; JSONObject().put("question", ask(s))
                }
                else -> fail(404, "Bulunamadı.")
            }
        }
        send(ex, 200, r)
    }

    private fun ask(s: Session): JSONObject {
        val qs = s.quiz.getJSONArray("questions"); val q = qs.getJSONObject(s.index)
        val sec = q.optInt("seconds", s.quiz.optInt("seconds", 15)); val now = now()
        s.deadline = now + sec * 1000L; s.answered = false
        return JSONObject().put("id", q.getInt("id")).put("text", q.getString("text")).put("options", q.getJSONArray("options"))
            .put("seconds", sec).put("number", s.index + 1).put("total", qs.length()).put("deadline_ms", s.deadline).put("server_ms", now)
    }

    /** Endless live tone: WAV header with unknown (0xFFFFFFFF) sizes, then 200 ms chunks in real time after a 1 s burst. */
    private fun wav(ex: HttpExchange, path: String) {
        ex.responseHeaders.set("Content-Type", "audio/wav"); ex.responseHeaders.set("Cache-Control", "no-store")
        ex.sendResponseHeaders(200, 0)
        val rate = 8000; val freq = 330 + (path.hashCode() and 7) * 55
        val out = ex.responseBody
        out.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(-1).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(-1).array())
        val chunk = ByteArray(rate / 5 * 2); var n = 0L; var sent = 0
        while (true) {
            for (k in 0 until chunk.size / 2) {
                val v = (sin(2 * PI * freq * n++ / rate) * 6000).toInt(); chunk[2 * k] = v.toByte(); chunk[2 * k + 1] = (v shr 8).toByte()
            }
            out.write(chunk); out.flush()
            if (++sent > 5) Thread.sleep(200)
        }
    }

    /** Live HLS: master.m3u8 -> live.m3u8 (3 segments of 4 s, media sequence = clock / 4 s) -> {seq}.ts of MPEG-TS null packets. */
    private fun hls(ex: HttpExchange, file: String) {
        val m3u = "application/vnd.apple.mpegurl"
        val seq = now() / 4000
        when {
            file == "master.m3u8" -> send(ex, 200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlive.m3u8\n", m3u)
            file == "live.m3u8" -> send(ex, 200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:${seq - 2}\n" +
                (seq - 2..seq).joinToString("") { "#EXTINF:4.0,\n$it.ts\n" }, m3u)
            file.endsWith(".ts") && file.dropLast(3).toLongOrNull() != null -> send(ex, 200, ByteArray(188 * 20) { i ->
                when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 2 -> 0xFF; 3 -> 0x10; else -> 0xFF }.toByte() }, "video/mp2t")
            else -> fail(404, "Yayın bulunamadı.")
        }
    }

    private fun png(seed: Int): ByteArray {
        val img = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics(); g.color = java.awt.Color(seed and 0x7F7F7F or 0x303030); g.fillRect(0, 0, 320, 180); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    companion object {
        const val PAGE = 4
        private const val MAX = 42 shl 20
        private val EXT = mapOf("image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp")
    }
}

fun main(args: Array<String>) {
    val server = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Stub server (stands in for news/channel/radio/quiz servers): ${server.url}")
    Thread.currentThread().join()
}
