/*
 * Wraps one shared OkHttp client for the app's JSON API. It reads news, categories, comments,
 * weather and a channel list, and it sends JSON and multipart submissions. Every response body
 * goes through readLimited before it is parsed, and the suspend entry points run the blocking
 * calls on Dispatchers.IO. server rewrites the scheme and host of each base address when the
 * sivas.server system property is set. A submission counts as accepted only when the reply reports
 * ok together with the expected status. The channel list falls back to a copy cached in shared
 * preferences.
 */
package com.dralemex.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

object NewsRepository {
    /** Scheme and host come from the JVM property sivas.server when it is set (the stub server). */
    internal fun server(url: String) = System.getProperty("sivas.server")?.let { url.replaceFirst(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: url
    /**
     * These are getters, so they are recomputed on every read, and setting the property later
     * redirects the calls that follow.
     */
    val API get() = server("https://news.example/wp-json/mobile/v1")
    const val ORIGIN = "https://news.example"
    val CHANNEL_API get() = server("https://channels.example/kanal/api.php")
    val HOME_RADIO get() = server("https://radio.example/stream")
    /**
     * This is the per-image cap of 4 MiB, checked while each picked photo is being measured.
     */
    private const val MAX_NEWS_IMAGE = 4L * 1024 * 1024

    /**
     * Redirects are off, so a 3xx comes back as an unsuccessful response instead of being
     * followed. callTimeout limits the whole call, including reading the body.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(14, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .followRedirects(false)
        .build()

    /**
     * A missing body gives "". The declared length is checked first; an unknown length is -1 and
     * passes. The bytes are then counted while streaming. The check runs before each write, so
     * output never goes over limit. For example, with 10 bytes of room left and a 16 KiB read, it
     * throws.
     */
    fun readLimited(response: Response, limit: Int = 4 * 1024 * 1024): String {
        val source = response.body ?: return ""
        if (source.contentLength() > limit) throw IOException("Sunucu yanıtı çok büyük.")
        val output = ByteArrayOutputStream()
        source.byteStream().use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > limit - output.size()) throw IOException("Sunucu yanıtı çok büyük.")
                output.write(buffer, 0, read)
            }
        }
        // Decodes as UTF-8 whatever charset the response declares.
        return output.toString(Charsets.UTF_8.name())
    }

    internal fun get(url: String): JSONObject {
        // Only paths under API, or exactly CHANNEL_API, are allowed. Both come from server(), so
        // the check follows the same override.
        require(url.startsWith("$API/") || url == CHANNEL_API) { "Beklenmeyen API adresi" }
        val request = Request.Builder().url(url).header("Accept", "application/json").build()
        client.newCall(request).execute().use { response ->
            val body = readLimited(response)
            if (!response.isSuccessful) {
                throw IllegalStateException("API yanıtı HTTP ${response.code}: ${body.take(160)}")
            }
            return JSONObject(body)
        }
    }

    suspend fun getJson(url: String): JSONObject = withContext(Dispatchers.IO) { get(url) }

    /**
     * Maps known status codes to user messages. For any other code it uses the server's "message"
     * field, cut to 180 characters, or a default when that field is blank or the body was not
     * JSON.
     */
    internal fun submitError(code: Int, data: JSONObject): String = when (code) {
        429 -> "Kısa sürede çok fazla gönderim yapıldı. Bir süre sonra deneyin."
        413 -> "Seçtiğiniz fotoğraf çok büyük. Daha küçük bir fotoğraf deneyin."
        403, 401 -> "Site bu gönderimi kabul etmedi. Lütfen daha sonra deneyin."
        404, 405 -> "Haber gönderimi şu anda kullanılamıyor. Site yönetimine bildirin."
        else -> data.optString("message").ifBlank { "Gönderim tamamlanamadı. Lütfen yeniden deneyin." }.take(180)
    }

    suspend fun submit(endpoint: String, fields: Map<String, Any>): JSONObject = withContext(Dispatchers.IO) {
        // Only these three endpoints can be posted to; any other value throws
        // IllegalArgumentException before any request is made.
        require(endpoint in setOf("comments", "send-news", "application"))
        val body = JSONObject(fields).toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url("$API/$endpoint").post(body)
            .header("Accept", "application/json").build()
        client.newCall(request).execute().use { response ->
            val text = readLimited(response)
            // A reply that is not JSON becomes an empty object, so the error and status checks
            // below still run instead of a parse exception.
            val data = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) throw IllegalStateException(submitError(response.code, data))
            // "application" must answer "received" and the others "pending". A 2xx reply without
            // ok=true and the matching status still throws.
            val expectedStatus = if (endpoint == "application") "received" else "pending"
            if (!data.optBoolean("ok") || data.optString("status") != expectedStatus) {
                throw IllegalStateException("Sunucu gönderimin alındığını doğrulamadı. Lütfen yeniden deneyin.")
            }
            data
        }
    }

    suspend fun submitNewsWithImages(
        fields: Map<String, Any>,
        uris: List<Uri>,
        resolver: ContentResolver,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Needs 1 to 10 images. Duplicates are found by Uri equality, so the same content under
        // two different Uris passes.
        require(uris.size in 1..10) { "En fazla 10 fotoğraf seçebilirsiniz." }
        require(uris.distinct().size == uris.size) { "Aynı fotoğraf iki kez seçilmiş." }
        val maxTotal = 40 * 1024 * 1024L
        var totalBytes = 0L

        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (key, value) ->
            require(key in setOf("name", "phone", "title", "content", "consent", "website", "request_id"))
            // Boolean true is sent as "1". false and every other value use toString, so false
            // becomes "false".
            multipart.addFormDataPart(key, if (value == true) "1" else value.toString())
        }
        // Each image is opened twice: once here to measure its size, and again in writeTo when
        // OkHttp sends the body.
        uris.forEachIndexed { index, uri ->
            val mime = resolver.getType(uri)?.lowercase()
                ?: throw IllegalStateException("Fotoğraf türü belirlenemedi.")
            val extension = when (mime) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> throw IllegalStateException("Yalnızca JPG, PNG ve WebP seçin.")
            }
            // Counts bytes without keeping them and stops as soon as the count passes 4 MiB. A
            // missing stream or a zero length fails before the image is added.
            val bytes = resolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArray(8192)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    total += read
                    if (total > MAX_NEWS_IMAGE) throw IllegalStateException("Her fotoğraf en fazla 4 MB olabilir.")
                }
                total
            } ?: throw IllegalStateException("Seçilen fotoğraf okunamadı.")
            if (bytes == 0L) throw IllegalStateException("Boş fotoğraf gönderilemez.")
            totalBytes += bytes
            // A running total across all images, checked after each one is added.
            if (totalBytes > maxTotal) throw IllegalStateException("Fotoğrafların toplamı 40 MB'ı geçemez.")
            val body = object : RequestBody() {
                override fun contentType() = mime.toMediaType()
                // Giving the exact length lets the multipart body declare its size. writeTo then
                // has to produce exactly this many bytes.
                override fun contentLength() = bytes
                // Streams the file again and fails if its size no longer matches the measured length.
                override fun writeTo(sink: BufferedSink) {
                    resolver.openInputStream(uri)?.use { input ->
                        val buffer = ByteArray(8192)
                        var copied = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            if (copied > bytes) throw IOException("Fotoğraf boyutu değişti.")
                            if (read > 0) sink.write(buffer, 0, read)
                        }
                        if (copied != bytes) throw IOException("Fotoğraf dosyası değişti, tekrar seçin.")
                    } ?: throw IOException("Fotoğraf açılamadı.")
                }
            }
            // Parts are named haber_1, haber_2 and so on, with the extension taken from the MIME
            // type, all under the field images[].
            multipart.addFormDataPart("images[]", "haber_${index + 1}.$extension", body)
        }
        val request = Request.Builder().url("$API/send-news").post(multipart.build())
            .header("Accept", "application/json").build()
        // The derived client shares the base settings but allows 180 seconds for the whole upload.
        // The connect and read timeouts stay at 8 and 14 seconds.
        client.newBuilder().callTimeout(180, TimeUnit.SECONDS).build().newCall(request).execute().use { response ->
            val text = readLimited(response)
            val data = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) throw IllegalStateException(submitError(response.code, data))
            if (!data.optBoolean("ok") || data.optString("status") != "pending") {
                throw IllegalStateException("Sunucu haberi onaya aldığını doğrulamadı. Lütfen yeniden deneyin.")
            }
            data
        }
    }

    /**
     * Returns null when temperature_c is absent. JSONObject.isNull is true both for a missing key
     * and for JSON null, so the code and the wind become null in either case. is_day defaults to
     * true.
     */
    suspend fun weather(): WeatherReport? {
        val current = getJson("$API/weather")
        if (!current.has("temperature_c")) return null
        return WeatherReport(
            degrees = current.optDouble("temperature_c"),
            code = if (current.isNull("weather_code")) null else current.optInt("weather_code"),
            windKmh = if (current.isNull("wind_kmh")) null else current.optDouble("wind_kmh"),
            day = current.optBoolean("is_day", true),
        )
    }

    /**
     * Returns the parsed articles paired with total_pages, which defaults to 1. A missing items
     * array gives an empty list, and entries that are not objects are dropped.
     */
    suspend fun news(page: Int = 1, category: Int? = null): Pair<List<Article>, Int> {
        val json = getJson("$API/news?page=$page${category?.let { "&category=$it" } ?: ""}")
        val items = json.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).mapNotNull(items::optJSONObject).map(::parseArticle) to
            json.optInt("total_pages", 1)
    }

    suspend fun categories(): List<NewsCategory> {
        // Unlike news, a missing items array throws JSONException here.
        val items = getJson("$API/categories").getJSONArray("items")
        return (0 until items.length()).mapNotNull(items::optJSONObject).map {
            NewsCategory(it.optInt("id"), it.optString("name"), it.optInt("count"))
        }
    }

    suspend fun article(id: Int): Article = parseArticle(getJson("$API/news/$id"))

    suspend fun comments(id: Int): List<PublicComment> {
        val items = getJson("$API/comments?post_id=$id").getJSONArray("items")
        return (0 until items.length()).mapNotNull(items::optJSONObject).map {
            PublicComment(it.optString("name"), it.optString("content"), it.optString("date"))
        }
    }

    suspend fun latest(): Article? = getJson("$API/latest").optJSONObject("post")?.let(::parseArticle)

    /**
     * Reads the same endpoint as weather but keeps only the temperature.
     */
    suspend fun temperature(): Double? = getJson("$API/weather").let { weather ->
        if (weather.has("temperature_c")) weather.optDouble("temperature_c") else null
    }

    /**
     * Tries the network first. Any exception, including a non-2xx status, a blank body or an
     * oversized body, falls back to the cached last_json. With no cache the result is an empty
     * list.
     */
    suspend fun channels(context: Context): List<Channel> = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("bun_server_cache", Context.MODE_PRIVATE)
        val (raw, fromNetwork) = try {
            val body = client.newCall(Request.Builder().url(CHANNEL_API).build()).execute()
                .use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("Kanal API HTTP ${response.code}")
                    readLimited(response).also {
                        if (it.isBlank()) throw IllegalStateException("Boş yanıt")
                    }
                }
            body to true
        } catch (error: Exception) {
            Log.w("NewsApp", "Kanal API erişilemiyor", error)
            (prefs.getString("last_json", null) ?: return@withContext emptyList()) to false
        }
        val root = runCatching { JSONObject(raw) }.getOrElse { return@withContext emptyList() }
        // The status_source check runs before caching, so a body that fails it is never stored.
        if (root.optString("status_source") != "https://channels.example/kanal/") return@withContext emptyList()
        // Only a fresh network body that parsed and passed the check replaces the cache.
        if (fromNetwork) prefs.edit().putString("last_json", raw).apply()
        val array = root.optJSONArray("channels") ?: return@withContext emptyList()
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val url = item.optString("stream_url")
            val name = item.optString("name")
            // Entries without a name are dropped. A blank stream URL is kept, and that channel is
            // marked offline.
            if (name.isBlank()) return@mapNotNull null
            Channel(
                item.optString("id", "ch_$index"),
                name,
                url,
                if (item.optString("type") == "radio") "radio" else "tv",
                item.optString("category", "Diğer"),
                when {
                    url.isBlank() -> "offline"
                    // Cached data is shown as "unknown" instead of the stored status.
                    !fromNetwork -> "unknown"
                    else -> item.optString("status", "unknown")
                },
            )
        }
    }

    /**
     * Missing fields become "" or 0. Categories taken from an article get a count of 0.
     */
    private fun parseArticle(item: JSONObject): Article {
        val id = item.optInt("id")
        val title = item.optString("title")
        val excerpt = item.optString("excerpt")
        val content = item.optString("content")
        val date = item.optString("date")
        val image = item.optString("image")
        val url = item.optString("url")
        val categoryArray = item.optJSONArray("categories")
        val categories = if (categoryArray == null) emptyList() else {
            (0 until categoryArray.length()).mapNotNull(categoryArray::optJSONObject).map {
                NewsCategory(it.optInt("id"), it.optString("name"), 0)
            }
        }
        val open = item.optBoolean("comments_open", false)
        val gallery = item.optJSONArray("images")
        val images = if (gallery == null) emptyList() else (0 until gallery.length()).map(gallery::optString)
            .filter { it.startsWith("https://") || it.startsWith("http://") }
        val videoArray = item.optJSONArray("videos")
        val videos = if (videoArray == null) emptyList() else (0 until videoArray.length()).map(videoArray::optString)
            .filter { it.matches(Regex("[A-Za-z0-9_-]{11}")) }
        return Article(id, title, excerpt, content, date, image, url, categories, open, images, videos)
    }

    /**
     * code and windKmh are null when the weather reply has no usable value for them.
     */
    data class WeatherReport(val degrees: Double, val code: Int?, val windKmh: Double?, val day: Boolean)
}
