/*
 * Robolectric tests of ArticleActivity against the shared stub server. open builds the activity
 * for a post id and waits until either the load error or the comments heading appears. Form finds
 * the comment form's two text fields, its one checkbox and its send button, and send fills the
 * fields, clicks, and returns the latest toast, which is how the form's messages are read.
 * Submitted comments are checked by reading the JSON files under target/stub-store/comments.
 */
package com.dralemex.app

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** ArticleActivity: the article itself, its comments and the comment form's checks. */
@RunWith(RobolectricTestRunner::class)
class ArticleScreenTest {
    /**
     * Each file in this directory holds one submitted comment as JSON with post_id, name and
     * content.
     */
    private val store = File("target/stub-store/comments")

    private fun open(id: Int): View {
        Stub.server
        val intent = Intent(RuntimeEnvironment.getApplication(), ArticleActivity::class.java).putExtra("post_id", id)
        val root = Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().get().findViewById<View>(android.R.id.content)
        // Waits for either outcome, so a failed load (as for id 999) returns too.
        waitUntil { root.texts().any { it.startsWith("Haber yüklenemedi") } || "Okuyucu yorumları" in root.texts() }
        return root
    }

    private class Form(root: View) {
        /**
         * Taken in layout order: index 0 is the name and index 1 the comment text, as send fills
         * them.
         */
        val inputs = root.all().filterIsInstance<EditText>()
        val consent = root.all().filterIsInstance<CheckBox>().single()
        val send = root.byText("Yorumu gönder")
        fun send(name: String, text: String): String? {
            inputs[0].setText(name); inputs[1].setText(text); send.performClick()
            return ShadowToast.getTextOfLatestToast()
        }
    }

    /**
     * File names are compared before and after a send to pick out the one new comment.
     */
    private fun stored() = store.listFiles().orEmpty().map { it.name }.toSet()

    /**
     * Opens the article by clicking its feed card and relaunching the intent MainActivity started.
     * Category, title, timestamp and body must be consecutive texts, the gallery images numbered,
     * and exactly one video WebView created.
     */
    @Test fun feedCardOpensArticleWithBodyGalleryAndValidVideosOnly() {
        Stub.server
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val feed = main.findViewById<View>(android.R.id.content)
        waitUntil { feed.all().any { it.contentDescription == "Haberi aç: Sivasspor sahasında 2-1 kazandı" } }
        feed.all().first { it.contentDescription == "Haberi aç: Sivasspor sahasında 2-1 kazandı" }.performClick()
        val root = Robolectric.buildActivity(ArticleActivity::class.java, shadowOf(main).nextStartedActivity).setup().get().findViewById<View>(android.R.id.content)
        waitUntil { "Sivasspor sahasında 2-1 kazandı" in root.texts() }
        val texts = root.texts()
        val at = texts.indexOf("Sivasspor sahasında 2-1 kazandı")
        // at − 1 is the category label shown just above the title.
        assertEquals(listOf("SPOR", "Sivasspor sahasında 2-1 kazandı", "2025-05-11T18:05",
            "Sivasspor, Yeni 4 Eylül Stadyumu'nda oynanan maçta rakibini 2-1 mağlup etti.\n\nTaraftarlar galibiyeti kent merkezinde kutladı."),
            texts.subList(at - 1, at + 3))
        assertEquals(listOf("Haber fotoğrafı 1", "Haber fotoğrafı 2"),
            root.all().filterIsInstance<ImageView>().mapNotNull { it.contentDescription?.toString() }.filter { it.startsWith("Haber fotoğrafı") })
        assertEquals(listOf("https://www.youtube-nocookie.com/embed/sVs0Spor002?playsinline=1&rel=0"),
            root.all().filterIsInstance<WebView>().map { shadowOf(it).lastLoadedUrl })
    }

    @Test fun approvedCommentsListedAndFormPostsWithConsent() {
        val root = open(102)
        waitUntil { "Helal olsun Sivasspor!" in root.texts() }
        assertTrue("Yiğido · 2025-05-11" in root.texts())
        val form = Form(root)
        val text = "Deneme yorumu ${System.nanoTime()}"
        // Without consent, the consent message comes first even when both fields are valid.
        assertEquals("Yorumu göndermek için onay kutusunu işaretleyin.", form.send("Ayşe Test", text))
        form.consent.isChecked = true
        // With consent, a one-character name triggers the length message.
        assertEquals("Ad en az 2, yorum en az 5 karakter olmalı.", form.send("A", text))
        form.send("Ayşe Test", text)
        // Success arrives later as a toast, hence the wait.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Yorumunuz alındı, yönetici onayından sonra yayınlanacak." }
        val saved = store.listFiles().orEmpty().map { JSONObject(it.readText()) }.single { it.optString("content") == text }
        assertEquals(102, saved.getInt("post_id"))
        assertEquals("Ayşe Test", saved.getString("name"))
        // After success, the comment field is cleared but the name is kept.
        assertEquals("", form.inputs[1].text.toString())
        assertEquals("Ayşe Test", form.inputs[0].text.toString())
    }

    @Test fun commentChecksTrimAndBoundsClosedCommentsAndMissingArticle() {
        val form = Form(open(101))
        form.consent.isChecked = true
        // Fields are trimmed before the length checks: "  A  " counts 1 character and " abcd "
        // counts 4, both too short.
        assertEquals("Ad en az 2, yorum en az 5 karakter olmalı.", form.send("  A  ", "Yeterince uzun"))
        assertEquals("Ad en az 2, yorum en az 5 karakter olmalı.", form.send("Al", " abcd "))
        val before = stored()
        // " Al " and " Tamam " pass once trimmed, and are stored trimmed.
        form.send(" Al ", " Tamam ")
        // Waits until the button is enabled again and a new file exists, so the post has fully
        // finished.
        waitUntil { form.send.isEnabled && stored().size > before.size }
        val saved = JSONObject(File(store, (stored() - before).single()).readText())
        assertEquals(listOf(101, "Al", "Tamam"), listOf(saved.getInt("post_id"), saved.getString("name"), saved.getString("content")))

        // Post 104 has comments closed: a notice replaces the send button.
        val closed = open(104)
        assertTrue("EKONOMİ" in closed.texts())
        assertTrue("Bu habere yorum gönderilemiyor." in closed.texts())
        assertFalse("Yorumu gönder" in closed.texts())
        // An unknown id surfaces the API's 404 in the load-error text.
        assertTrue(open(999).texts().any { it.startsWith("Haber yüklenemedi: API yanıtı HTTP 404") })
    }
}
