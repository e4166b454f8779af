/*
 * Builds one scrolling form that sends either a news item or an advert/invite application, chosen
 * by the "kind" intent extra, and posts it through NewsRepository. The field texts, the consent
 * box, the picked image URIs and a per-form request id are written in onSaveInstanceState and read
 * back in onCreate, so a recreated screen keeps the draft and the same id. Images come from the
 * document picker with persistable read grants, which are released when the selection is replaced
 * or cleared, or when the activity finishes. Sending disables the button, runs in a coroutine, and
 * closes the screen only after the server confirms the expected status.
 */
package com.dralemex.app

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch
import java.util.UUID

class FormActivity : ComponentActivity() {
    /**
     * Assigned near the end of onCreate and read again inside its own click handler and in the
     * finally block to disable and restore it.
     */
    lateinit var send: TextView
    /**
     * A fresh random id for each new instance, replaced by the saved one in onCreate; only news
     * submissions send it, as "request_id".
     */
    private var requestId: String = UUID.randomUUID().toString()
    private var pickedImages: List<Uri> = emptyList()
    private lateinit var imageStatus: TextView
    private lateinit var imagePreview: LinearLayout
    /**
     * List order is the save key: index i is stored as "sivas_form_i". News has 4 inputs (email is
     * null and dropped), so it uses keys 0–3, while applications use 0–4.
     */
    private var formInputs: List<EditText> = emptyList()
    /**
     * Kept as a field so onSaveInstanceState can read the box that is built inside onCreate.
     */
    private var consentInput: CheckBox? = null
    /**
     * Registered as a field initializer so the launcher exists before the activity starts.
     * Duplicates are removed first. Picking 11 or more shows a toast and keeps the old selection,
     * and an empty result (a cancelled picker) also leaves it unchanged.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val newImages = uris.distinct()
        if (newImages.size > 10) AppUi.toast(this, "En fazla 10 fotoğraf seçebilirsiniz.")
        else if (newImages.isNotEmpty()) {
            // Drops the grants of the old selection before replacing it, so URIs that are no
            // longer used do not keep persistable permissions.
            releaseImageGrants()
            pickedImages = newImages
            pickedImages.forEach {
                // Failures are ignored, for example when the provider offers no persistable grant,
                // and the URI is still kept in the selection.
                runCatching { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            }
            // imageStatus is only created on the news form, so this guard avoids an uninitialized
            // lateinit access.
            if (::imageStatus.isInitialized) showPickedImages()
        }
    }
    private fun releaseImageGrants() {
        pickedImages.forEach { runCatching { contentResolver.releasePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
    }

    /**
     * Rebuilds the preview row from scratch. With 3 images the status reads "3/10", followed by
     * three 95×88 dp thumbnails, each with a 7 dp end margin.
     */
    private fun showPickedImages() {
        imageStatus.text = if (pickedImages.isEmpty()) "Fotoğraf seçilmedi" else "${pickedImages.size}/10 fotoğraf seçildi"
        imagePreview.removeAllViews()
        pickedImages.forEach { uri ->
            val preview = ImageView(this)
            preview.scaleType = ImageView.ScaleType.CENTER_CROP
            preview.contentDescription = "Seçilen haber fotoğrafı"
            preview.background = AppUi.shape(AppUi.panel(this), 12f)
            imagePreview.addView(preview, LinearLayout.LayoutParams(
                AppUi.dp(this, 95), AppUi.dp(this, 88)).apply { marginEnd = AppUi.dp(this@FormActivity, 7) })
            Glide.with(this).load(uri)
                .centerCrop().into(preview)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestId = savedInstanceState?.getString("sivas_submission_id") ?: requestId
        // Restored URIs are deduplicated and capped at 10, the same limit the picker enforces.
        pickedImages = savedInstanceState?.getStringArrayList("sivas_image_uris")
            ?.map(Uri::parse)?.distinct()?.take(10) ?: emptyList()
        // A missing extra means "news". An unknown kind gets the news heading but the application
        // fields, because `news` is true only for the exact value "news".
        val kind = intent.getStringExtra("kind") ?: "news"; val news = kind == "news"
        val heading = when (kind) { "advert" -> "Reklam Ver"; "invite" -> "Davet Et, Gelelim"; else -> "Haber Gönder" }
        setContentView(AppUi.column(this).also { root ->
            AppUi.chrome(this, root, "news")
            root.addView(AppUi.label(this, heading, 16f, AppUi.text(this), true))
            val scroll = ScrollView(this); val c = AppUi.column(this).apply { setPadding(AppUi.dp(this@FormActivity, 12), 0, AppUi.dp(this@FormActivity, 12), AppUi.dp(this@FormActivity, 18)) }
            scroll.addView(c)
            // Zero height with weight 1 lets the scroll area fill the space left below the chrome
            // and heading.
            root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            val name = field(c, if (news) "Adınız Soyadınız" else "Ad soyad / kurum adı"); val phone = field(c, "Telefon")
            val email = if (news) null else field(c, "E-posta")
            val title = field(c, if (news) "Haber başlığı" else "Başlık / etkinlik"); val body = field(c, if (news) "Haber metni" else "Başvuru açıklaması", 8)
            formInputs = listOfNotNull(name, phone, email, title, body); formInputs.forEachIndexed { index, input -> savedInstanceState?.getString("sivas_form_$index")?.let { input.setText(it) } }
            if (news) {
            val routes = AppUi.row(this)
            // This button sends nothing; it only points the user to the red send button below.
            routes.addView(AppUi.button(this, "Uygulamadan gönder") { AppUi.toast(this, "Haberi aşağıdaki kırmızı düğmeyle onaya gönderebilirsiniz.") }, LinearLayout.LayoutParams(0, AppUi.dp(this@FormActivity, 46), 1f).apply { marginEnd = AppUi.dp(this@FormActivity, 5) })
            routes.addView(AppUi.button(this, "WhatsApp'tan gönder") {
                // Blank title or body parts are dropped, the rest are joined with newlines, and
                // the text is cut to 2800 characters.
                val message = listOf("Örnek Medya haber gönderimi", title.text.toString().trim(), body.text.toString().trim())
                    .filter { it.isNotBlank() }.joinToString("\n").take(2800)
                WhatsAppContact.open(this, message)
            }, LinearLayout.LayoutParams(0, AppUi.dp(this@FormActivity, 46), 1f))
            c.addView(routes, AppUi.pad(this, 0, 5))
            val media = AppUi.card(this); media.addView(AppUi.label(this, "Haber fotoğrafları (isteğe bağlı)", 16f, AppUi.text(this), true))
            media.addView(AppUi.label(this, "En fazla 10 fotoğraf · her biri en fazla 4 MB", 12f, AppUi.sub(this)))
            imageStatus = AppUi.label(this, "Fotoğraf seçilmedi", 13f, AppUi.text(this)); media.addView(imageStatus)
            imagePreview = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            media.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(imagePreview) }, LinearLayout.LayoutParams(MATCH_PARENT, AppUi.dp(this@FormActivity, 96)))
            val imageActions = AppUi.row(this)
            imageActions.addView(AppUi.button(this, "Fotoğraf seç") { pickImages.launch(arrayOf("image/jpeg", "image/png", "image/webp")) }, LinearLayout.LayoutParams(0, AppUi.dp(this@FormActivity, 48), 1f).apply { rightMargin = AppUi.dp(this@FormActivity, 4) })
            imageActions.addView(AppUi.button(this, "Kaldır") { releaseImageGrants(); pickedImages = emptyList(); showPickedImages() }, LinearLayout.LayoutParams(0, AppUi.dp(this@FormActivity, 48), 1f))
            media.addView(imageActions)
            c.addView(media, AppUi.pad(this, 0, 8))
            // Images restored from the saved state can only be drawn here, after imageStatus and
            // imagePreview exist.
            if (pickedImages.isNotEmpty()) showPickedImages()
            }
            val notice = if (news) "Haberiniz yayınlanmadan önce incelenir. Göndererek bilgilerinizin bunun için kullanılmasını kabul edersiniz."
                      else "Başvurunuz değerlendirilir. Göndererek iletişim bilgilerinizin bunun için kullanılmasını kabul edersiniz."
            val consent = CheckBox(this).apply {
                text = "$notice Okudum ve onaylıyorum."
                setTextColor(AppUi.text(this@FormActivity))
                buttonTintList = ColorStateList.valueOf(AppUi.accentText(this@FormActivity))
                isChecked = false
                contentDescription = "Bilgilendirme ve iletişim bilgileri kullanımı onayı"
                c.addView(this, AppUi.pad(this@FormActivity, 0, 6)); consentInput = this
            }
            // Döndürme sonrasında onay seçimi korunur.
            consent.isChecked = savedInstanceState?.getBoolean("sivas_form_consent", false) ?: false
            val error = AppUi.label(this, "", 14f, AppUi.accentText(this), true).apply { visibility = TextView.GONE }; c.addView(error)
            send = AppUi.button(this, if (news) "Haberi onaya gönder" else "Başvuruyu gönder") {
                // Consent is checked before any field validation, so its message takes priority.
                if (!consent.isChecked) return@button error.show("Göndermek için bilgilendirmeyi okuyup onay kutusunu işaretleyin.")
                val n = name.text.toString().trim(); val p = phone.text.toString().trim()
                val mail = email?.text?.toString()?.trim() ?: ""
                val t = title.text.toString().trim(); val bodyText = body.text.toString().trim()
                // Returns a message to show, or null when the values are acceptable for this kind.
                val issue = SubmissionValidation.issue(kind, n, p, mail, t, bodyText)
                if (issue != null) return@button error.show(issue)
                // News and application requests use different keys for the title and text; only
                // applications send email and type.
                val fields = mutableMapOf<String, Any>("name" to n, "phone" to p, "consent" to true)
                fields += if (news) mapOf("title" to t, "content" to bodyText, "request_id" to requestId)
                else mapOf("email" to mail, "subject" to t, "message" to bodyText, "type" to kind)
                error.visibility = TextView.GONE; send.isEnabled = false; send.text = "Gönderiliyor…"
                // Copies the list so a new pick during the upload does not change what is sent.
                val imagesToSend = pickedImages.toList()
                lifecycleScope.launch {
                    try {
                        // Only news with at least one image takes the upload path; news without
                        // images still goes to "send-news".
                        val result = if (news && imagesToSend.isNotEmpty())
                            NewsRepository.submitNewsWithImages(fields, imagesToSend, contentResolver)
                        else
                            NewsRepository.submit(if (news) "send-news" else "application", fields)
                        val expectedStatus = if (news) "pending" else "received"
                        // Success needs both ok=true and the status "pending" for news or
                        // "received" for applications; any other reply is treated as unconfirmed.
                        // The dialog cannot be cancelled, so finish() is reached only through its
                        // button.
                        if (result.optBoolean("ok", false) && result.optString("status") == expectedStatus) {
                            AlertDialog.Builder(this@FormActivity)
                                .setTitle(if (news) "Haberiniz gönderildi" else "Başvurunuz alındı")
                                .setMessage(if (news) "Haberiniz editör onayını bekliyor." else "Başvurunuz incelenmek üzere alındı.")
                                .setPositiveButton("Tamam") { _, _ -> finish() }.setCancelable(false).show()
                        } else error.show("Başvurunuzun alındığı doğrulanamadı. Lütfen tekrar deneyin.")
                    } catch (e: Exception) { error.show("Gönderilemedi: ${AppUi.errorString(e)}") }
                    finally { send.isEnabled = true; send.text = if (news) "Haberi onaya gönder" else "Başvuruyu gönder" }
                }
            }
            c.addView(send, LinearLayout.LayoutParams(MATCH_PARENT, AppUi.dp(this@FormActivity, 54)))
        })
    }
    /**
     * Error label helper used by the send flow.
     */
    private fun TextView.show(message: String) { text = message; visibility = TextView.VISIBLE }
    /**
     * On a configuration change the URIs are saved and restored, so their grants are kept; they
     * are released only when the activity is leaving for good.
     */
    override fun onDestroy() { if (isFinishing) releaseImageGrants(); super.onDestroy() }
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("sivas_submission_id", requestId)
        // URIs are stored as strings and parsed back with Uri.parse in onCreate.
        outState.putStringArrayList("sivas_image_uris", ArrayList(pickedImages.map(Uri::toString)))
        formInputs.forEachIndexed { index, input -> outState.putString("sivas_form_$index", input.text.toString()) }
        outState.putBoolean("sivas_form_consent", consentInput?.isChecked ?: false)
        super.onSaveInstanceState(outState)
    }

    /**
     * Adds a bold label and its input to target, and returns the input.
     */
    private fun field(target: LinearLayout, title: String, lines: Int = 1): EditText {
        val label = AppUi.label(this, title, 14f, AppUi.text(this), true); target.addView(label)
        val value = AppUi.input(this, "Buraya yazın: $title", lines > 1).also {
            // A generated id gives labelFor a unique target, which links the label to the input
            // for accessibility services.
            it.id = View.generateViewId()
            // Multi-line inputs grow from lines up to lines+4 rows, so the body field with 8 shows
            // 8 to 12 lines.
            if (lines > 1) { it.minLines = lines; it.maxLines = lines + 4 }
        }
        label.labelFor = value.id
        // The keyboard type is chosen by matching the exact title text, so renaming these labels
        // changes which keyboard is shown.
        if (title == "Telefon") value.inputType = android.text.InputType.TYPE_CLASS_PHONE
        if (title == "E-posta") value.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        target.addView(value, AppUi.pad(this, 0, 3)); return value
    }
}
