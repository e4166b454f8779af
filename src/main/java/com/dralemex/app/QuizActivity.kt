/*
 * Runs a timed quiz screen: showLibrary loads the contest list into one scrolling column, and each
 * card's click calls play, which starts a contest through QuizRepository and loops question by
 * question. Both flows are held in the single job field. Each flow first cancels the previous job
 * and clears content, so only one flow draws at a time. In play, a CompletableDeferred joins the
 * option taps and the countdown ticker: whichever completes it first fixes the answer that is
 * sent, and the buttons are then recoloured from the server's verdict. The loop ends on
 * elimination or finish, and any failure other than cancellation shows an error with a way back to
 * the list.
 */
package com.dralemex.app

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lists the contests from QuizRepository and runs one: each question counts down to a local
 * deadline from QuizTiming, a tap or the deadline sends the answer, and the next question is
 * fetched once the server says it is ready.
 */
class QuizActivity : ComponentActivity() {
    /**
     * Column inside the ScrollView that every screen state draws into; both flows clear it before
     * drawing, and onCreate sets it before showLibrary first uses it.
     */
    private lateinit var content: LinearLayout
    // The one running coroutine: the library load or the contest (its countdown is a child), so
    // a single cancel stops the countdown, the wait and any request.
    private var job: Job? = null
    /**
     * Colour of a right answer, used for the correct option's background and for the verdict text
     * of a correct, in-time answer; wrong picks use AppUi.red.
     */
    private val green = Color.rgb(24, 164, 83)

    /**
     * Puts the chrome at the top of a root column and the content column in a ScrollView below it.
     * The ScrollView has height 0 with weight 1, so it takes all remaining height. The contest
     * list is then opened.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = AppUi.column(this)
        AppUi.chrome(this, root, "quiz")
        content = AppUi.column(this)
        root.addView(ScrollView(this).apply { clipToPadding = false; addView(content) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        showLibrary()
    }

    /**
     * Leaving the screen stops the contest, so no answer or request is sent in the background.
     */
    override fun onStop() { job?.cancel(); super.onStop() }

    /**
     * A job cancelled by onStop left a stale screen, so coming back starts again from the library;
     * a finished load or an ended contest stays as it was.
     */
    override fun onRestart() { super.onRestart(); if (job?.isCancelled == true) showLibrary() }

    /**
     * Appends a label to content and returns it, so a caller can keep a reference (the loading
     * line, the timer) to update or remove it later.
     */
    private fun text(value: String, size: Float = 15f, color: Int = AppUi.text(this), bold: Boolean = false) =
        AppUi.label(this, value, size, color, bold).also { content.addView(it) }

    /**
     * Appends a button back to the contest list; showLibrary cancels whatever job is still held.
     */
    private fun backButton() = content.addView(AppUi.button(this, "Yarışmalara dön") { showLibrary() }, AppUi.pad(this, 12, 8))

    /**
     * Cancels any running flow, shows a loading line and loads the contest list in a new job. On
     * success the loading line gives way to one card per contest, or to an empty-list message. On
     * failure it gives way to the error text and a retry button that calls showLibrary again.
     */
    fun showLibrary() {
        job?.cancel()
        content.removeAllViews()
        text("YARIŞMALAR", 16f, bold = true)
        val status = text("Yarışmalar yükleniyor…", 14f, AppUi.sub(this))
        job = lifecycleScope.launch {
            try {
                val quizzes = QuizRepository.quizzes()
                // Removed by reference because the heading above it stays.
                content.removeView(status)
                if (quizzes.isEmpty()) text("Şu anda açık yarışma yok.", 14f, AppUi.sub(this@QuizActivity))
                quizzes.forEach { quiz ->
                    val card = AppUi.card(this@QuizActivity).apply {
                        // Clickable and focusable with a description, so the whole card acts as
                        // one button for accessibility; the click replaces this screen with the
                        // contest.
                        isClickable = true; isFocusable = true; contentDescription = "Yarışmayı başlat: ${quiz.title}"
                        setOnClickListener { play(quiz) }
                        addView(AppUi.label(this@QuizActivity, quiz.title, 17f, AppUi.text(this@QuizActivity), true))
                        if (quiz.description.isNotBlank()) addView(AppUi.label(this@QuizActivity, quiz.description, 13f, AppUi.sub(this@QuizActivity)))
                        addView(AppUi.label(this@QuizActivity, "${quiz.questionCount} soru", 12f, AppUi.accentText(this@QuizActivity), true))
                    }
                    content.addView(card, AppUi.pad(this@QuizActivity, 12, 5))
                }
            } catch (e: CancellationException) {
                // Rethrown so the job ends as cancelled, which onRestart checks; the general catch
                // below would otherwise turn a cancel into an error message.
                throw e
            } catch (e: Exception) {
                content.removeView(status)
                text("Yarışmalar alınamadı.\n${AppUi.errorString(e)}", 14f)
                content.addView(AppUi.button(this@QuizActivity, "Tekrar dene") { showLibrary() }, AppUi.pad(this@QuizActivity, 12, 8))
            }
        }
    }

    /**
     * Cancelling the library job here is harmless, since the list it loaded is already drawn.
     */
    private fun play(quiz: QuizRepository.Quiz) {
        job?.cancel()
        content.removeAllViews()
        text(quiz.title, 18f, bold = true)
        text("Yarışma başlatılıyor…", 14f, AppUi.sub(this))
        job = lifecycleScope.launch {
            try {
                // start yields the contest title, a token passed to every later answer and next
                // call, and the first question.
                val start = QuizRepository.start(quiz.id)
                var q = start.question
                // Each pass redraws the screen for question q, waits for one answer, shows the
                // verdict, then either ends or waits for the following question.
                while (true) {
                    content.removeAllViews()
                    text(start.title, 18f, bold = true)
                    text("${q.number}/${q.total}", 13f, AppUi.accentText(this@QuizActivity), true)
                    text(q.text, 17f, bold = true)
                    // Starts at the question's whole seconds and is rewritten by the ticker on
                    // every poll.
                    val timer = text("${q.seconds} sn", 14f, AppUi.sub(this@QuizActivity), true)
                    val bar = ProgressBar(this@QuizActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                        // Progress is the percentage of time left, so it starts full at 100.
                        max = 100; progress = 100; progressTintList = ColorStateList.valueOf(AppUi.red)
                        contentDescription = "Kalan süre"
                    }
                    content.addView(bar, AppUi.pad(this@QuizActivity, 12, 4))
                    val picked = CompletableDeferred<Int>()
                    // Built with empty handlers; the real listener is set below, because it needs
                    // the complete options list to disable all buttons.
                    val options = q.options.map { AppUi.button(this@QuizActivity, it) {} }
                    // complete() succeeds once, so a second tap (performClick ignores isEnabled)
                    // or a tap after the deadline sends nothing more.
                    options.forEachIndexed { index, button ->
                        button.setOnClickListener { if (picked.complete(index)) options.forEach { it.isEnabled = false } }
                        content.addView(button, AppUi.pad(this@QuizActivity, 12, 4))
                    }
                    // Converts the server deadline to a local elapsedRealtime instant: now +
                    // deadline − server time − half the round trip, so dueAt(1000, 4000, 10000,
                    // 400) is 6800. A negative round trip counts as zero, and a deadline already
                    // past gives now.
                    val due = QuizTiming.dueAt(SystemClock.elapsedRealtime(), q.serverMs, q.deadlineMs, q.roundTripMs)
                    // Keeps counting after a tap until zero; at zero without a tap it answers -1
                    // so the server gives its timed-out verdict.
                    val ticker = launch {
                        while (true) {
                            val now = SystemClock.elapsedRealtime()
                            // Rounds up, so 1 ms left still shows 1 and only an exact or passed
                            // deadline shows 0.
                            val left = QuizTiming.remainingSeconds(now, due)
                            timer.text = "$left sn"
                            bar.progress = QuizTiming.progress(now, due, q.seconds)
                            if (left == 0) break
                            // Polling every 200 ms keeps the shown second and the bar within a
                            // fifth of a second of the real time left.
                            delay(200)
                        }
                        if (picked.complete(-1)) options.forEach { it.isEnabled = false }
                    }
                    // Suspends until a tap or the deadline; the ticker may still be running
                    // afterwards.
                    val choice = picked.await()
                    // choice is the tapped index, or -1 when the deadline won.
                    val a = QuizRepository.answer(start.token, q.id, choice)
                    // Marks the correct option green with a tick and a wrong pick red with a
                    // cross, and greys out the rest; with choice -1 only the correct option is
                    // marked.
                    options.forEachIndexed { index, button ->
                        val right = index == a.correctIndex
                        if (right || index == choice) {
                            button.text = (if (right) "✓ " else "✗ ") + q.options[index]
                            button.background = AppUi.shape(if (right) green else AppUi.red)
                        } else {
                            button.background = AppUi.shape(AppUi.border(this@QuizActivity))
                            button.setTextColor(AppUi.sub(this@QuizActivity))
                        }
                    }
                    // Timeout is checked first, so a timed-out answer shows its own message
                    // whatever correct says; only a correct, in-time answer is green.
                    text(
                        when { a.timedOut -> "Süre doldu"; a.correct -> "Doğru!"; else -> "Yanlış…" }, 18f,
                        if (a.correct && !a.timedOut) green else AppUi.accentText(this@QuizActivity), true
                    )
                    if (a.eliminated || a.finished) {
                        // The loop ends here, so the ticker is stopped explicitly. The job then
                        // completes normally, and onRestart will not reload the list.
                        ticker.cancel()
                        text(if (a.eliminated) "Elendiniz, yarışma sizin için sona erdi." else "Yarışma tamamlandı, katıldığınız için teşekkürler!", 15f)
                        backButton()
                        break
                    }
                    text("Sonraki soru bekleniyor…", 13f, AppUi.sub(this@QuizActivity))
                    // Waits until the server's next-ready time, converted to a local instant the
                    // same way as the deadline; a zero or negative delay returns at once.
                    delay(QuizTiming.dueAt(SystemClock.elapsedRealtime(), a.serverMs, a.nextReadyMs, a.roundTripMs) - SystemClock.elapsedRealtime())
                    // Only now is the ticker stopped, so during the wait the previous countdown
                    // keeps running down to zero.
                    ticker.cancel()
                    // Fetches the following question with the same token for the next pass.
                    q = QuizRepository.next(start.token)
                }
            } catch (e: CancellationException) {
                // Same reason as in showLibrary: a cancel must end the job as cancelled.
                throw e
            } catch (e: Exception) {
                // Appended below the current question, so its last state stays visible above the
                // error.
                text("Yarışma sürdürülemedi.\n${AppUi.errorString(e)}", 14f)
                backButton()
            }
        }
    }
}
