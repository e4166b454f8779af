/*
 * Drives the quiz flow end to end under Robolectric. It opens the quiz from the main screen's nav
 * item, starts a quiz from the library, then answers right, answers wrong and lets the timer run
 * out. Views are found by content description or visible text, and waitUntil polls for each state
 * change.
 */
package com.dralemex.app

import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuizActivityTest {
    /**
     * The four answer options are the four views laid out right after the remaining-time bar in
     * the same parent, so this depends on that sibling order.
     */
    private fun options(screen: android.view.View): List<TextView> {
        val bar = screen.all().filterIsInstance<ProgressBar>().first { it.contentDescription == "Kalan süre" }
        val content = bar.parent as ViewGroup
        return (1..4).map { content.getChildAt(content.indexOfChild(bar) + it) as TextView }
    }

    /**
     * Returns once the timer bar shows that a question is on screen.
     */
    private fun start(screen: android.view.View, title: String) {
        waitUntil { screen.all().any { it.contentDescription == "Yarışmayı başlat: $title" } }
        screen.all().first { it.contentDescription == "Yarışmayı başlat: $title" }.performClick()
        waitUntil { screen.all().any { it is ProgressBar && it.contentDescription == "Kalan süre" } }
    }

    /** Job 13: library, a right answer, the next question after the pause, finish; a wrong answer; a timeout. */
    @Test fun quizRunsFromLibraryToFinishEliminationAndTimeout() {
        Stub.server
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(android.R.id.content).all().first { it.contentDescription == "Yarışma" }.performClick()
        // Rebuilt from the intent MainActivity fired, so it gets the same extras as a real launch.
        val quiz = Robolectric.buildActivity(QuizActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val screen = quiz.findViewById<android.view.View>(android.R.id.content)
        waitUntil { "Sivasspor Bilgi Yarışması" in screen.texts() }
        assertTrue(screen.texts().containsAll(listOf("Sivas Kültür Yarışması", "3 soru", "2 soru")))

        start(screen, "Sivasspor Bilgi Yarışması")
        assertTrue("1/2" in screen.texts() && "Sivasspor'un renkleri nelerdir?" in screen.texts())
        // Index 1 is the right answer; after the feedback pause the quiz moves to question 2 by
        // itself.
        options(screen)[1].performClick()
        waitUntil { "Doğru!" in screen.texts() }
        assertEquals("✓ Kırmızı-beyaz", options(screen)[1].text.toString())
        waitUntil { "2/2" in screen.texts() }
        options(screen)[0].performClick()
        waitUntil { "Yarışma tamamlandı, katıldığınız için teşekkürler!" in screen.texts() }

        screen.byText("Yarışmalara dön").performClick()
        start(screen, "Sivas Kültür Yarışması")
        // In the three-question quiz index 1 is wrong, which ends the quiz at once and marks both
        // the chosen and the correct option.
        options(screen)[1].performClick()
        waitUntil { "Elendiniz, yarışma sizin için sona erdi." in screen.texts() }
        assertTrue("Yanlış…" in screen.texts() && "✗ Yedi Harika" in screen.texts() && "✓ UNESCO Dünya Mirası" in screen.texts())

        screen.byText("Yarışmalara dön").performClick()
        start(screen, "Sivasspor Bilgi Yarışması")
        // No answer is given; the 30 s wait covers the whole countdown, which ends at 0 sn with
        // elimination.
        waitUntil(30_000) { "Süre doldu" in screen.texts() }
        assertTrue("0 sn" in screen.texts() && "Elendiniz, yarışma sizin için sona erdi." in screen.texts())
    }
}
