/*
 * Calls a JSON quiz web service and turns its replies into the data classes declared here. Every
 * request goes through fetch, which runs on the IO dispatcher, measures the round trip and adds it
 * to the parsed reply under _round_trip_ms. The public calls then read that reply, with question
 * building the shared Question shape. start returns the token that answer and next send back.
 */
package com.dralemex.app

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object QuizRepository {
    /**
     * As a getter, this re-runs NewsRepository.server on every access instead of caching one
     * value.
     */
    private val ROOT get() = NewsRepository.server("https://quiz-portal.example/wp-json/sivas-quiz/v1")

    data class Quiz(val id: Int, val title: String, val description: String, val questionCount: Int)
    /**
     * deadlineMs and serverMs are copied from the reply, while roundTripMs is measured on the
     * device and stays 0 unless a caller passes it.
     */
    data class Question(
        val id: Int,
        val text: String,
        val options: List<String>,
        val seconds: Int,
        val number: Int,
        val total: Int,
        val deadlineMs: Long,
        val serverMs: Long,
        val roundTripMs: Long = 0L
    )
    data class Start(val token: String, val title: String, val question: Question)
    data class Answer(
        val correct: Boolean,
        val timedOut: Boolean,
        val correctIndex: Int,
        val finished: Boolean,
        val eliminated: Boolean,
        val nextReadyMs: Long,
        val serverMs: Long,
        val roundTripMs: Long = 0L
    )

    private suspend fun fetch(path: String, data: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        // Any other path throws IllegalArgumentException before a request is built.
        require(path in setOf("quizzes", "quiz/start", "quiz/answer", "quiz/next"))
        val builder = Request.Builder()
            .url("$ROOT/$path")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
        // Without a body the request stays a GET, which only quizzes uses.
        if (data != null) {
            builder.post(
                data.toString().toRequestBody(
                    "application/json; charset=utf-8".toMediaType()
                )
            )
        }
        // elapsedRealtime is monotonic, so changing the wall clock cannot skew the timing, and
        // coerceAtLeast keeps the result non-negative.
        val startedAt = SystemClock.elapsedRealtime()
        NewsRepository.client.newCall(builder.build()).execute().use { response ->
            val raw = NewsRepository.readLimited(response)
            val roundTripMs = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
            // An unparseable body becomes an empty object, so a failed call still reaches the
            // fallback message, while a successful one fails later in a getX call with
            // JSONException.
            val json = try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
            if (!response.isSuccessful) {
                // The server's message is cut to 130 characters, and a blank or missing one falls
                // back to the HTTP code.
                throw IllegalStateException(json.optString("message").takeIf { it.isNotBlank() }?.take(130)
                    ?: "Yarışmaya bağlanılamadı (HTTP ${response.code}).")
            }
            // put returns the same object, so this is what both use and withContext return.
            json.put("_round_trip_ms", roundTripMs)
        }
    }

    private fun question(data: JSONObject, roundTripMs: Long = 0L): Question {
        val array = data.getJSONArray("options")
        // Anything other than exactly four options throws, so options always has indexes 0 to 3.
        require(array.length() == 4) { "Soru seçenekleri eksik." }
        return Question(
            id = data.getInt("id"),
            text = data.getString("text"),
            options = (0..3).map(array::getString),
            seconds = data.getInt("seconds"),
            number = data.getInt("number"),
            total = data.getInt("total"),
            deadlineMs = data.getLong("deadline_ms"),
            serverMs = data.getLong("server_ms"),
            roundTripMs = roundTripMs
        )
    }

    suspend fun quizzes(): List<Quiz> {
        val items = fetch("quizzes").getJSONArray("items")
        return (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            // Only description may be missing (it becomes empty), and a missing required key
            // throws JSONException.
            Quiz(item.getInt("id"), item.getString("title"), item.optString("description"), item.getInt("questions"))
        }
    }

    suspend fun start(quizId: Int): Start = fetch("quiz/start", JSONObject().put("quiz_id", quizId)).let {
        // optLong yields 0 if _round_trip_ms is absent.
        Start(it.getString("token"), it.getString("title"), question(it.getJSONObject("question"), it.optLong("_round_trip_ms")))
    }

    suspend fun answer(token: String, questionId: Int, choice: Int): Answer =
        fetch("quiz/answer", JSONObject().put("token", token).put("question_id", questionId).put("choice", choice)).let {
            Answer(
                it.getBoolean("correct"), it.getBoolean("timed_out"), it.getInt("correct_index"),
                it.getBoolean("finished"), it.getBoolean("eliminated"), it.getLong("next_ready_ms"), it.getLong("server_ms"),
                it.optLong("_round_trip_ms")
            )
        }

    suspend fun next(token: String): Question =
        fetch("quiz/next", JSONObject().put("token", token)).let { question(it.getJSONObject("question"), it.optLong("_round_trip_ms")) }
}
