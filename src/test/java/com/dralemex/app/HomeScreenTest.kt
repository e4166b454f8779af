/*
 * Exercises MainActivity against the stub server: feed paging, refresh and retry, category
 * filtering from the menu dialog, WhatsApp intents, the home radio bar, the theme switch, and the
 * weather label in each screen's header. Failures are produced by pointing the system property
 * sivas.server elsewhere. serverDown() uses a port with nothing listening, and one test uses an
 * HttpServer that holds requests and then fails them; each restores the property in a finally
 * block. start() keeps an ActivityController, so root and player() follow the activity through
 * recreation.
 */
package com.dralemex.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch

/** MainActivity's jobs: feed, categories, WhatsApp, home radio, theme, weather. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * root is looked up through the controller on every read, so it reaches the new instance after
     * a theme change recreates the activity.
     */
    private val root: View get() = controller.get().findViewById(android.R.id.content)

    private fun start(waitFeed: Boolean = true) {
        Stub.server
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tests that don't depend on the feed skip the wait, so their assertions don't wait for
        // the first load.
        if (waitFeed) waitUntil { cards().isNotEmpty() }
    }

    /** Category, date and title of each feed card. */
    private fun cards() = root.all().filter { it.contentDescription?.startsWith("Haberi aç: ") == true }.map { it.texts().take(3) }
    private fun described(text: String) = root.all().first { it.contentDescription == text }

    private fun serverDown(block: () -> Unit) {
        val old = System.getProperty("sivas.server")
        // ServerSocket(0) takes a free port and is closed at once, so nothing listens there and
        // requests to it fail.
        System.setProperty("sivas.server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        try { block() } finally { System.setProperty("sivas.server", old) }
    }

    @Test fun feedPagesReloadsAndShowsRetryWhenServerDown() {
        start()
        assertEquals(listOf(
            listOf("GÜNDEM", "2025-05-12", "Sivas'ta kar yağışı sonrası yollar açıldı"),
            listOf("SPOR", "2025-05-11", "Sivasspor sahasında 2-1 kazandı"),
            listOf("KÜLTÜR-SANAT", "2025-05-10", "Aşık Veysel anma etkinlikleri başladı"),
            listOf("EKONOMİ", "2025-05-09", "Organize sanayide yeni fabrika temeli atıldı")), cards())
        root.byText("Daha fazla haber yükle").performClick()
        waitUntil { cards().size > 4 }
        // Load more adds a second page of two cards, giving six dates in all, and the button
        // disappears when no further page remains.
        assertEquals(listOf("2025-05-12", "2025-05-11", "2025-05-10", "2025-05-09", "2025-05-08", "2025-05-06"), cards().map { it[1] })
        assertEquals("Gürün'de kiraz hasadı erken başladı", cards().last()[2])
        assertFalse("Daha fazla haber yükle" in root.texts())
        root.byText("↻ Yenile").performClick()
        // Refresh goes back to the first page of four cards.
        waitUntil { cards().size == 4 }
        serverDown {
            root.byText("↻ Yenile").performClick()
            waitUntil { "Tekrar dene" in root.texts() }
        }
        // The error text is a fixed sentence, then a newline and further detail, so only the
        // prefix is compared.
        assertTrue(root.texts().any { it.startsWith("Haberler alınamadı. Site API eklentisini ve interneti kontrol edin.\n") })
        // A failed refresh clears the cards instead of keeping the old ones.
        assertTrue(cards().isEmpty())
        root.byText("Tekrar dene").performClick()
        waitUntil { cards().size == 4 }
    }

    @Test fun failedLoadMoreKeepsCardsAndRetriesTheSamePage() {
        start()
        // The server holds the request until both presses are made, then fails it with HTTP 500.
        val gate = CountDownLatch(1)
        // The handler blocks on the latch, so both presses happen while the first request is still
        // open. It then answers 500 with no body, since a length of -1 means no response body.
        val held = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { gate.await(); it.sendResponseHeaders(500, -1); it.close() }; start() }
        System.setProperty("sivas.server", "http://127.0.0.1:${held.address.port}")
        // The stub URL is restored before the gate opens, so the later retry goes to the stub
        // server.
        try { root.byText("Daha fazla haber yükle").run { performClick(); performClick() } } finally { System.setProperty("sivas.server", Stub.server.url); gate.countDown() }
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        held.stop(0)
        // A failed load more keeps the four cards and reports by toast only; the full-screen retry
        // button must not appear.
        assertEquals(4, cards().size)
        assertFalse("Tekrar dene" in root.texts())
        root.byText("Daha fazla haber yükle").performClick()
        waitUntil { "Daha fazla haber yükle" !in root.texts() }
        // The next press yields 6 cards, exactly page two. The page number was not advanced by the
        // failure, and the double press loaded nothing extra.
        assertEquals(6, cards().size)
    }

    @Test fun menuDialogFiltersFeedByCategory() {
        start()
        lateinit var dialog: AlertDialog
        // The category list may still be loading. The dialog is dismissed and reopened until it
        // holds more than one entry.
        waitUntil {
            described("Menü").performClick()
            dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.listView.adapter.count > 1 || run { dialog.dismiss(); false }
        }
        assertEquals("Haber kategorileri", shadowOf(dialog).title)
        assertEquals(listOf("Tüm Haberler", "Gündem", "Spor", "Kültür-Sanat", "Ekonomi", "Eğitim"),
            (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() })
        // Index 3 in the list above is Kültür-Sanat.
        shadowOf(dialog).clickOnItem(3)
        waitUntil { "Kültür-Sanat" in root.texts() && cards().isNotEmpty() }
        assertEquals(listOf(listOf("KÜLTÜR-SANAT", "2025-05-10", "Aşık Veysel anma etkinlikleri başladı"),
            listOf("KÜLTÜR-SANAT", "2025-05-08", "Divriği Ulu Camii ziyaretçi rekoru kırdı")), cards())
        // In a filtered view the category name replaces the "GÜNCEL HABERLER" heading.
        assertFalse("GÜNCEL HABERLER" in root.texts())
        described("Menü").performClick()
        // Choosing item 0, "Tüm Haberler", must bring back the unfiltered first page of four cards
        // and the heading.
        root.byText("↻ Yenile").performClick(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitUntil { "Haberler yükleniyor…" !in root.texts() }
        assertEquals(4, cards().size); assertTrue("GÜNCEL HABERLER" in root.texts())
    }

    @Test fun whatsAppButtonsOpenWaMeWithMessage() {
        start(waitFeed = false)
        // Reduces the next started intent to its action, the host joined to the path, and the text
        // query parameter.
        fun sent() = shadowOf(controller.get()).nextStartedActivity.let { listOf(it.action, it.data!!.host + it.data!!.path, it.data!!.getQueryParameter("text")) }
        described("WhatsApp ile iletişime geç").performClick()
        assertEquals(listOf(Intent.ACTION_VIEW, "wa.me/905550000000", "Sivas Duysun ile iletişime geçmek istiyorum."), sent())
        root.byText("Haber Gönder").performClick()
        // Item 1 of the "Haber Gönder" dialog sends the user to WhatsApp with its own message
        // instead of opening the form.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(listOf(Intent.ACTION_VIEW, "wa.me/905550000000", "Sivas Duysun'a haber göndermek istiyorum."), sent())
    }

    /**
     * Reads the activity's private radio field, so tests can check the player's real state.
     */
    private fun player() = MainActivity::class.java.getDeclaredField("radio").apply { isAccessible = true }.get(controller.get()) as ExoPlayer

    @Test fun redBarPlaysAndPausesHomeRadio() {
        start(waitFeed = false)
        val play = described("Ana sayfa canlı yayınını oynat veya duraklat") as TextView
        val info = root.byText("Canlı yayın")
        play.performClick()
        assertEquals(NewsRepository.HOME_RADIO, player().currentMediaItem!!.localConfiguration!!.uri.toString())
        // Right after the press, the bar shows the connecting text and keeps ▶ until playback
        // starts.
        waitUntil { info.text == "Canlı yayına bağlanılıyor…" && play.text == "▶" }
        // Once the player plays and the bar shows Ⅱ, the same check presses again to pause. The
        // press happens once, because waitUntil stops on the first true result.
        waitUntil { (player().isPlaying && play.text == "Ⅱ" && info.text == "Canlı yayın").also { if (it) play.performClick() } }
        waitUntil { !player().playWhenReady && play.text == "▶" }
    }

    @Test fun radioErrorIsShownAndNextPressPreparesAgain() {
        start(waitFeed = false)
        val play = described("Ana sayfa canlı yayınını oynat veya duraklat") as TextView
        val info = root.byText("Canlı yayın")
        serverDown {
            play.performClick()
            // With nothing listening, the player ends in an error state, and the bar must fall
            // back to ▶.
            waitUntil { player().playerError != null }
        }
        assertEquals("▶", play.text)
        // The info text is "Radyo açılamadı: " followed by the player's error code name, which for
        // this failure starts with ERROR_CODE_IO_.
        assertTrue(info.text.toString(), info.text.startsWith("Radyo açılamadı: ERROR_CODE_IO_"))
        // After an error the next press must prepare the player again, and it then plays from the
        // stub.
        play.performClick()
        waitUntil { player().isPlaying && play.text == "Ⅱ" && info.text == "Canlı yayın" }
        assertEquals(NewsRepository.HOME_RADIO, player().currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test fun themeButtonFlipsFlagAndRebuildsInDarkPalette() {
        start(waitFeed = false)
        val before = controller.get()
        root.byText("☾").performClick()
        // Idling lets the posted recreation run before the new instance is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The ☾ button stores light = false in sivas_ui preferences. The rebuilt screen shows ☀
        // and a dark background on the first child of the content view.
        assertFalse(before.getSharedPreferences("sivas_ui", 0).getBoolean("light", true))
        assertTrue(controller.get() !== before)
        assertEquals("Aydınlık tema", root.byText("☀").contentDescription)
        assertEquals(android.graphics.Color.rgb(10, 16, 29), ((root as android.view.ViewGroup).getChildAt(0).background as ColorDrawable).color)
    }

    @Test fun everyHeaderShowsStubWeather() {
        Stub.server
        for (screen in listOf(MainActivity::class.java, ArticleActivity::class.java, FormActivity::class.java, QuizActivity::class.java)) {
            // Every screen gets the same intent carrying post_id 101. The label is the first
            // TextView whose text ends in °.
            val activity = Robolectric.buildActivity(screen, Intent().putExtra("post_id", 101)).setup().get()
            val label = activity.findViewById<View>(android.R.id.content).all().filterIsInstance<TextView>().first { it.text.endsWith("°") }
            // "--°" is the placeholder until the weather reply arrives.
            waitUntil { label.text != "🌡 Sivas --°" }
            assertEquals(screen.simpleName, "☁ Sivas 13°", label.text.toString())
            assertEquals("Sivas 13 derece, Bulutlu", label.contentDescription)
        }
    }
}
