/*
 * Shows one news article, chosen by the "post_id" intent extra, with its photos, embedded YouTube
 * players, approved reader comments and a comment form. onCreate builds a fixed header over a
 * scrollable body, then a lifecycle-bound coroutine fetches the article from NewsRepository and
 * passes it to showArticle, which fills the body. Comments are fetched in a second coroutine, and
 * new comments go out through NewsRepository.submit. Every video WebView is recorded in
 * embeddedPlayers so onDestroy can stop and destroy it. The last successfully used author name is
 * kept in the "sivas_ui" shared preferences and prefilled next time.
 */
package com.dralemex.app

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch
import java.util.Locale

class ArticleActivity : ComponentActivity() {
    private lateinit var body: LinearLayout
    private val embeddedPlayers = mutableListOf<WebView>()
    /**
     * Read once in onCreate and reused for the article fetch, the comment fetch and comment
     * submission; it stays 0 when the extra is absent.
     */
    private var articleId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        articleId = intent.getIntExtra("post_id", 0)
        val root = AppUi.column(this)
        AppUi.chrome(this, root, "news")
        root.addView(AppUi.label(this, "HABER DETAYI", 16f, AppUi.text(this), true))
        val scrollView = ScrollView(this)
        scrollView.clipToPadding = false
        body = AppUi.column(this)
        scrollView.addView(body)
        // A height of 0 with weight 1 makes the scroll view take all vertical space left under the
        // header and title.
        root.addView(scrollView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // The coroutine runs in lifecycleScope, so it is cancelled with the activity; on failure
        // an error label is appended to body instead of the article.
        lifecycleScope.launch {
            try {
                showArticle(NewsRepository.article(articleId))
            } catch (error: Exception) {
                body.addView(AppUi.label(this@ArticleActivity, "Haber yüklenemedi: ${AppUi.errorString(error)}"))
            }
        }
    }

    private fun showArticle(article: Article) {
        // Clearing first means anything already in body is replaced by the article.
        body.removeAllViews()
        val card = AppUi.card(this)
        // Category names are joined with " · ", and "Güncel" is used when that is blank;
        // uppercasing with the Turkish locale maps i to İ, so "spor, ekonomi" becomes "SPOR ·
        // EKONOMİ".
        card.addView(AppUi.label(this, AppUi.plain(article.categories.joinToString(" · ") { it.name }.ifBlank { "Güncel" }).uppercase(Locale.forLanguageTag("tr-TR")), 11f, AppUi.accentText(this), true))
        card.addView(AppUi.label(this, AppUi.plain(article.title), 24f, AppUi.text(this), true))
        // At most the first 16 characters of the date string are shown; shorter strings appear
        // whole.
        card.addView(AppUi.label(this, article.date.take(16), 12f, AppUi.sub(this)))
        // Full content is preferred, and the excerpt is used only when the trimmed content is
        // empty; if articleText then yields nothing, a placeholder sentence is shown.
        val fullBody = article.content.trim().ifEmpty { article.excerpt.trim() }
        val bodyText = AppUi.label(this, AppUi.articleText(fullBody).ifEmpty { "Bu haberin metni henüz eklenmemiş." }, 16f, AppUi.text(this))
        // Adds 5dp of extra spacing on top of a 1.12 line-height multiplier.
        bodyText.setLineSpacing(AppUi.dp(this, 5).toFloat(), 1.12f)
        bodyText.gravity = Gravity.START or Gravity.TOP
        card.addView(bodyText, AppUi.pad(this, 0, 6))

        // The main image is appended to the gallery list, and only http(s) URLs survive, so an
        // empty image string is dropped; distinct keeps one copy when the main image is also in
        // the list, e.g. [a, b] plus a gives [a, b], capped at 24.
        val images = (article.images + article.image)
            .filter { it.startsWith("https://") || it.startsWith("http://") }
            .distinct()
            .take(24)
        if (images.isNotEmpty()) {
            card.addView(AppUi.label(this, "HABER FOTOĞRAFLARI", 14f, AppUi.accentText(this), true))
            images.forEachIndexed { index, url ->
                val image = ImageView(this).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    adjustViewBounds = true
                    contentDescription = "Haber fotoğrafı ${index + 1}"
                    background = AppUi.shape(AppUi.bg(this@ArticleActivity), 14f, AppUi.border(this@ArticleActivity))
                }
                // Each photo gets a fixed 235dp slot; FIT_CENTER with adjustViewBounds keeps the
                // whole picture visible inside it.
                val imageParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUi.dp(this@ArticleActivity, 235))
                imageParams.topMargin = AppUi.dp(this@ArticleActivity, 6)
                imageParams.bottomMargin = AppUi.dp(this@ArticleActivity, 6)
                card.addView(image, imageParams)
                // Here this is the activity, so Glide ties the request to the activity lifecycle.
                Glide.with(this)
                    .load(url)
                    .fitCenter()
                    .into(image)
            }
        }

        // Only YouTube video IDs are accepted. They are loaded through the
        // privacy-enhanced YouTube domain and never injected into
        // HTML as arbitrary markup.
        val videos = article.videos
            .filter { it.matches(Regex("[A-Za-z0-9_-]{11}")) }
            .distinct()
            .take(8)
        // The filter keeps only 11-character IDs from letters, digits, underscore and hyphen;
        // duplicates are dropped and at most 8 players are built.
        if (videos.isNotEmpty()) {
            card.addView(AppUi.label(this, "VİDEOLAR", 14f, AppUi.accentText(this), true))
            videos.forEach { videoId ->
                val webView = WebView(this).apply {
                    setBackgroundColor(android.graphics.Color.BLACK)
                    // JavaScript stays on for the embed player, while DOM storage, file and
                    // content access and script-opened windows are turned off.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = false
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    // Playback starts only after the user taps the player.
                    settings.mediaPlaybackRequiresUserGesture = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    webChromeClient = WebChromeClient()
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            // Null requests and subframe navigations return false, so the WebView
                            // loads them itself.
                            if (request == null || !request.isForMainFrame) return false
                            val url = request.url
                            return !(url.scheme == "https" && url.host in setOf("www.youtube-nocookie.com", "www.youtube.com", "m.youtube.com"))
                        }
                    }
                    loadUrl("https://www.youtube-nocookie.com/embed/$videoId?playsinline=1&rel=0")
                }
                // Recorded so onDestroy can release it.
                embeddedPlayers.add(webView)
                val videoParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUi.dp(this, 215))
                videoParams.topMargin = AppUi.dp(this, 8)
                videoParams.bottomMargin = AppUi.dp(this, 8)
                card.addView(webView, videoParams)
            }
        }
        body.addView(card, AppUi.pad(this, 12, 7))

        // Reader comments and the comment form.
        val comments = AppUi.card(this)
        comments.addView(AppUi.label(this, "Okuyucu yorumları", 19f, AppUi.text(this), true))
        val commentList = AppUi.column(this)
        comments.addView(commentList)

        // Each call starts its own coroutine; the list is cleared only after a successful fetch,
        // so on failure earlier items stay and the error label is appended below them.
        fun loadComments() {
            lifecycleScope.launch {
                try {
                    val loaded = NewsRepository.comments(articleId)
                    commentList.removeAllViews()
                    if (loaded.isEmpty()) {
                        commentList.addView(AppUi.label(this@ArticleActivity, "Henüz onaylanmış yorum yok.", 13f, AppUi.sub(this@ArticleActivity)))
                    }
                    for (comment in loaded) {
                        val item = AppUi.card(this@ArticleActivity, 12f)
                        // The author name is passed through AppUi.plain before display, and the
                        // date is cut to its first 10 characters.
                        item.addView(AppUi.label(this@ArticleActivity, "${AppUi.plain(comment.name)} · ${comment.date.take(10)}", 12f, AppUi.accentText(this@ArticleActivity), true))
                        item.addView(AppUi.label(this@ArticleActivity, AppUi.plain(comment.content), 14f, AppUi.text(this@ArticleActivity)))
                        commentList.addView(item, AppUi.pad(this@ArticleActivity, 0, 4))
                    }
                } catch (error: Exception) {
                    commentList.addView(AppUi.label(this@ArticleActivity, "Yorumlar alınamadı: ${AppUi.errorString(error)}", 13f))
                }
            }
        }
        loadComments()

        // Without commentsOpen only a notice is shown and no form is built.
        if (article.commentsOpen) {
            comments.addView(AppUi.label(this, "Yorum bırakın", 16f, AppUi.text(this), true))
            val name = AppUi.input(this, "Adınızı buraya yazın")
            // A generated id is required so the label's labelFor can point at this field for
            // accessibility services.
            name.id = View.generateViewId()
            name.filters = arrayOf(InputFilter.LengthFilter(90))
            // Prefilled from the last successful submission; empty when nothing was stored.
            name.setText(getSharedPreferences("sivas_ui", MODE_PRIVATE).getString("comment_author", ""))
            name.contentDescription = "Yorum için adınız"
            val nameLabel = AppUi.label(this, "Adınız (zorunlu)", 15f, AppUi.text(this), true)
            nameLabel.labelFor = name.id
            comments.addView(nameLabel, AppUi.pad(this, 0, 2))
            comments.addView(name, AppUi.pad(this, 0, 6))
            val content = AppUi.input(this, "Yorumunuzu buraya yazın…", true)
            content.id = View.generateViewId()
            content.filters = arrayOf(InputFilter.LengthFilter(2500))
            content.contentDescription = "Yorum metni"
            val contentLabel = AppUi.label(this, "Yorumunuz (zorunlu)", 15f, AppUi.text(this), true)
            contentLabel.labelFor = content.id
            comments.addView(contentLabel, AppUi.pad(this, 0, 2))
            comments.addView(content, AppUi.pad(this, 0, 6))
            val consent = CheckBox(this).apply {
                text = "Yorumumun ve adımın inceleme amacıyla işlenmesini kabul ediyorum. Yorum yalnızca yönetici onayından sonra yayımlanır."
                setTextColor(AppUi.text(this@ArticleActivity))
                buttonTintList = ColorStateList.valueOf(AppUi.accentText(this@ArticleActivity))
                isChecked = false
            }
            comments.addView(consent, AppUi.pad(this, 0, 4))
            // The button is created with an empty callback and the real listener is set
            // afterwards, because that listener must refer to send itself.
            val send = AppUi.button(this, "Yorumu gönder") {}
            send.setOnClickListener {
                val authorName = name.text.toString().trim()
                val commentText = content.text.toString().trim()
                // Consent is checked before lengths, and both lengths are measured after trimming:
                // a name of "A" or a comment of "ok" fails with the length message.
                when {
                    !consent.isChecked -> AppUi.toast(this, "Yorumu göndermek için onay kutusunu işaretleyin.")
                    authorName.length !in 2..90 || commentText.length !in 5..2500 -> AppUi.toast(this, "Ad en az 2, yorum en az 5 karakter olmalı.")
                    else -> {
                        // Disabling the button blocks a second submission while the request runs;
                        // the finally block re-enables it and restores its label whether the
                        // request succeeded or failed.
                        send.isEnabled = false
                        send.text = "Gönderiliyor…"
                        lifecycleScope.launch {
                            try {
                                val response = NewsRepository.submit("comments", mapOf(
                                    "post_id" to articleId,
                                    "name" to authorName,
                                    "content" to commentText,
                                    "consent" to true
                                ))
                                // The author name is stored only after a successful submit, and
                                // only the comment text is cleared, so the name stays for the next
                                // comment.
                                getSharedPreferences("sivas_ui", MODE_PRIVATE).edit().putString("comment_author", authorName).apply()
                                content.text.clear()
                                // Shows the response's "message" field, falling back to the
                                // pending-approval text when it is missing.
                                AppUi.toast(this@ArticleActivity, response.optString("message", "Yorumunuz yönetici onayı bekliyor."))
                            } catch (error: Exception) {
                                AppUi.toast(this@ArticleActivity, AppUi.errorString(error))
                            } finally {
                                send.isEnabled = true
                                send.text = "Yorumu gönder"
                            }
                        }
                    }
                }
            }
            comments.addView(send, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUi.dp(this, 52)))
        } else {
            comments.addView(AppUi.label(this, "Bu habere yorum gönderilemiyor.", 12f, AppUi.sub(this)))
        }
        // The comments card goes below the article card in the same scrolling body.
        body.addView(comments, AppUi.pad(this, 12, 7))
    }

    override fun onDestroy() {
        // Each player is stopped and destroyed before super.onDestroy, and the list is cleared so
        // it no longer holds the destroyed WebViews.
        embeddedPlayers.forEach { it.stopLoading(); it.destroy() }
        embeddedPlayers.clear()
        super.onDestroy()
    }
}
