/*
 * Drives FormActivity under Robolectric through news submissions and invite or advert
 * applications, then reads the JSON records left under target/stub-store to check what was sent. A
 * fake ContentProvider registered under the test.photos authority gives each picked photo a MIME
 * type from its extension, while photo() supplies the bytes through the shadow content resolver,
 * so the form sees real types and sizes. pick() answers the document-picker request the form
 * starts, and sendAndWaitForDialog() clicks a send button and blocks until a fresh dialog appears.
 * setUp registers the provider before any test resolves a photo URI.
 */
package com.dralemex.app

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FormActivityTest {
    /** Stands in for the document provider behind the system photo picker: types by extension. */
    class Photos : ContentProvider() {
        override fun onCreate() = true
        /**
         * The type comes from the text after the last dot of the last path segment; for example,
         * b.png gives png and then image/png. An extension not in the map gives null. gif has a
         * real type here, so the refusal of x.gif in the limits test comes from the form's own
         * type rule.
         */
        override fun getType(uri: Uri) = mapOf("jpg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp", "gif" to "image/gif")[uri.lastPathSegment!!.substringAfterLast('.')]
        /**
         * Only getType carries meaning: queries return no cursor and writes change nothing,
         * because stream contents come from photo() instead.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Each call registers a supplier that builds a new array on every open, so the form can read
     * one photo more than once. Byte i is i mod 251, so byte 251 is 0 again. A size of 0 gives an
     * empty stream, which the empty-photo case uses.
     */
    private fun photo(name: String, size: Int): Uri = Uri.parse("content://test.photos/$name").also {
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(it) { ByteArray(size) { i -> (i % 251).toByte() }.inputStream() }
    }

    /**
     * Stub.server is read only for the side effect of its getter. The provider is created under
     * the authority that photo() URIs use.
     */
    @Before fun setUp() {
        Stub.server
        Robolectric.buildContentProvider(Photos::class.java).create("test.photos")
    }

    private fun root(a: Activity): View = a.findViewById(android.R.id.content)
    private fun fill(a: Activity, vararg values: String, consent: Boolean = true) {
        root(a).all().filterIsInstance<EditText>().zip(values).forEach { (field, v) -> field.setText(v) }
        root(a).all().filterIsInstance<CheckBox>().single().isChecked = consent
    }
    /**
     * Only visible TextViews are returned, so hidden validation messages are left out. Buttons
     * count, because Button extends TextView.
     */
    private fun shown(a: Activity) = root(a).all().filter { it.visibility == View.VISIBLE }.filterIsInstance<TextView>().map { it.text.toString() }

    /** Answers the "Fotoğraf seç" document picker with [uris] (none = cancelled). */
    private fun pick(a: Activity, vararg uris: Uri) {
        root(a).byText("Fotoğraf seç").performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The first URI becomes the raw-URI clip and the rest are added as items. With no URIs the
        // intent has no clip data, and the result below is RESULT_CANCELED.
        val data = Intent().apply { if (uris.isNotEmpty()) clipData = ClipData.newRawUri(null, uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } } }
        shadowOf(a).receiveResult(request.intent, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        // Idling the main looper lets the form's result handling update the views before callers
        // assert.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Records come from every .json file in the kind's folder, matched on one string field. A
     * missing folder gives an empty list through orEmpty(). Tests put System.nanoTime() into the
     * matched value, so records from earlier runs don't match.
     */
    private fun stored(kind: String, key: String, value: String) = File("target/stub-store/$kind").listFiles { f -> f.name.endsWith(".json") }.orEmpty()
        .map { JSONObject(it.readText()) }.filter { it.optString(key) == value }

    /** Clicks [button] and waits for a new dialog; returns its title. */
    private fun sendAndWaitForDialog(a: Activity, button: String): String {
        // The previous dialog is captured and compared by identity, so a dialog left open from an
        // earlier send is not taken as the new one.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        root(a).byText(button).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before } }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
    }

    private fun openFromMain(button: String): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        root(main).byText(button).performClick()
        // The "Haber Gönder" entry first asks with a list dialog. Item 0 leads to the form; item 1
        // opens WhatsApp, as HomeScreenTest checks.
        if (button == "Haber Gönder") shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // The form is built from the exact intent MainActivity started, so it receives that
        // intent's extras.
        return Robolectric.buildActivity(FormActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test fun sendNewsWithPhotosIsStoredAndConfirmed() {
        val form = openFromMain("Haber Gönder")
        val title = "Kongre binası ${System.nanoTime()}"
        fill(form, "Ayşe Yılmaz", "0555 123 45 67", "Kısa", body)
        // "Kısa" has 4 characters, so the first send must stop at the 8-character title rule and
        // show the message inline.
        root(form).byText("Haberi onaya gönder").performClick()
        assertTrue("Haber başlığı en az 8 karakter olmalı." in shown(form))
        // The PNG is exactly 4 MB and is accepted. The limits test shows that 4 MB + 1 byte is
        // refused.
        pick(form, photo("a.jpg", 1500), photo("b.png", 4 * 1024 * 1024), photo("c.webp", 10))
        assertTrue("3/10 fotoğraf seçildi" in root(form).texts())
        fill(form, "Ayşe Yılmaz", "0555 123 45 67", title, body)
        assertEquals("Haberiniz gönderildi", sendAndWaitForDialog(form, "Haberi onaya gönder"))
        val rec = stored("news", "title", title).single()
        // A send with photos is stored as multipart, while the photo-less send in the next test is
        // stored as json.
        assertEquals("multipart", rec.getString("format"))
        val images = rec.getJSONArray("images")
        // The stored images keep the picking order, the provider's type and the byte length that
        // photo() produced.
        assertEquals(listOf("image/jpeg" to 1500, "image/png" to 4 * 1024 * 1024, "image/webp" to 10),
            (0 until 3).map { images.getJSONObject(it).let { i -> i.getString("type") to File("target/stub-store/news", i.getString("file")).length().toInt() } })
    }

    @Test fun inviteAndAdvertApplicationsAreStored() {
        // Both entries open the same application form and button; only the record's type field
        // tells them apart.
        for ((button, kind) in listOf("Davet Et" to "invite", "Reklam Ver" to "advert")) {
            val form = openFromMain(button)
            val mail = "kurum${System.nanoTime()}@ornek.org"
            fill(form, "Sivas Belediyesi", "+90 346 221 00 00", mail, "Yaz şenliği", "Şenliğe muhabir ve kamera ekibi bekliyoruz, tarih 5 Temmuz.")
            assertEquals("Başvurunuz alındı", sendAndWaitForDialog(form, "Başvuruyu gönder"))
            val rec = stored("applications", "email", mail).single()
            assertEquals(listOf(kind, "Yaz şenliği", "received"), listOf(rec.getString("type"), rec.getString("subject"), rec.getString("status")))
        }
    }

    private val body = "Sivas'ta kongre binası önünde bugün tören düzenlendi."
    /**
     * Builds the news form directly with the "kind" extra instead of going through MainActivity.
     * The controller is returned so tests can call recreate().
     */
    private fun newsForm() = Robolectric.buildActivity(FormActivity::class.java, Intent(RuntimeEnvironment.getApplication(), FormActivity::class.java).putExtra("kind", "news")).setup()

    @Test fun consentIsCheckedFirstAndRecreatedFormKeepsItsRequestId() {
        val c = newsForm()
        // All fields are invalid and consent is off, yet the consent message must be the one
        // shown, so consent is checked before the field rules.
        fill(c.get(), "A", "1", "kısa", "x", consent = false)
        root(c.get()).byText("Haberi onaya gönder").performClick()
        assertTrue("Göndermek için bilgilendirmeyi okuyup onay kutusunu işaretleyin." in shown(c.get()))
        val title = "Tören haberi ${System.nanoTime()}"
        fill(c.get(), "Ali Veli", "05551234567", title, body)
        assertEquals("Haberiniz gönderildi", sendAndWaitForDialog(c.get(), "Haberi onaya gönder"))
        assertEquals("json", stored("news", "title", title).single().getString("format"))
        // After recreation the title field must survive. A second send of the same content must
        // still leave exactly one stored record, which matches the request id that the test name
        // says the form keeps.
        c.recreate()
        assertEquals(title, root(c.get()).all().filterIsInstance<EditText>()[2].text.toString())
        assertEquals("Haberiniz gönderildi", sendAndWaitForDialog(c.get(), "Haberi onaya gönder"))
        assertEquals(1, stored("news", "title", title).size)
    }

    @Test fun photoPicksAreLimitedAndBadPhotosAreRefused() {
        val c = newsForm()
        // Eleven URIs in one pick exceed the limit of 10. The whole pick is refused with a toast
        // and nothing stays selected.
        pick(c.get(), *Array(11) { photo("p$it.jpg", 5) })
        assertEquals("En fazla 10 fotoğraf seçebilirsiniz.", ShadowToast.getTextOfLatestToast())
        assertTrue("Fotoğraf seçilmedi" in shown(c.get()))
        pick(c.get(), photo("p1.jpg", 5), photo("p2.png", 5))
        // A cancelled pick keeps the two photos already chosen, and the recreate below must keep
        // them too.
        pick(c.get())
        c.recreate()
        assertTrue("2/10 fotoğraf seçildi" in shown(c.get()))
        // Kaldır clears every selected photo.
        root(c.get()).byText("Kaldır").performClick()
        assertTrue("Fotoğraf seçilmedi" in shown(c.get()))
        val title = "Fotoğraf sınırı ${System.nanoTime()}"
        // Each bad photo is picked alone and passes the picker; it is refused only at send time,
        // with the "Gönderilemedi: " prefix.
        for ((file, message) in listOf(photo("x.gif", 5) to "Yalnızca JPG, PNG ve WebP seçin.",
                photo("big.jpg", 4 * 1024 * 1024 + 1) to "Her fotoğraf en fazla 4 MB olabilir.", photo("empty.png", 0) to "Boş fotoğraf gönderilemez.")) {
            pick(c.get(), file)
            fill(c.get(), "Ali Veli", "05551234567", title, body)
            root(c.get()).byText("Haberi onaya gönder").performClick()
            // The send button's text showing again is taken as the end of the send attempt.
            waitUntil { "Haberi onaya gönder" in shown(c.get()) }
            assertTrue(shown(c.get()).toString(), "Gönderilemedi: $message" in shown(c.get()))
        }
        // None of the three refused sends may leave a record.
        assertTrue(stored("news", "title", title).isEmpty())
    }
}
