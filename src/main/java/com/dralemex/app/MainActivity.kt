/*
 * Shows a scrolling news feed loaded page by page from NewsRepository, with a category picker,
 * action buttons that open a form, WhatsApp or the channel screen, and a live radio bar backed by
 * an ExoPlayer. onCreate builds the player before the views, then loads the categories and the
 * first page, and starts a reset fetch every five minutes while nothing is loading. fetchNews and
 * renderNews share page, totalPages, lastItems and the newsRequest counter. Each fetch takes a new
 * request number, and only the newest request may store results, render them or clear the loading
 * flag. The player is paused in onStop and released in onDestroy.
 */
package com.dralemex.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bumptech.glide.Glide
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

class MainActivity : ComponentActivity() {
    private var categories: List<NewsCategory> = emptyList()
    private var currentCategory: NewsCategory? = null
    /**
     * The last page requested: fetchNews raises it before a load-more request and lowers it again
     * if that request fails.
     */
    private var page = 1
    /**
     * Set from the second value of each response; starting at 1 keeps the load-more button hidden
     * until a response says there are more pages.
     */
    private var totalPages = 1
    private var loading = false
    /**
     * Raised by every fetchNews call; each coroutine compares its captured number with this to
     * learn whether a newer request has replaced it.
     */
    private var newsRequest = 0
    /**
     * Articles with an image link gathered over all loaded pages; renderNews redraws the whole
     * feed from this list.
     */
    private var lastItems: List<Article> = emptyList()
    private lateinit var feed: LinearLayout
    private lateinit var mainChrome: AppUi.Chrome
    private lateinit var radio: ExoPlayer
    private lateinit var radioInfo: TextView
    private lateinit var playButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = AppUi.bg(this)
        window.navigationBarColor = AppUi.bg(this)
        window.decorView.systemUiVisibility = if (AppUi.light(this)) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
        radio = ExoPlayer.Builder(this).build().apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // The listener is attached before buildScreen creates the views, hence the
                    // isInitialized checks; while playerError is set the error text is kept
                    // instead of being overwritten by a state change.
                    if (::radioInfo.isInitialized && playerError == null) radioInfo.text = when (state) {
                        // STATE_IDLE and STATE_READY both fall to the else branch and show the
                        // plain live label.
                        Player.STATE_BUFFERING -> "Canlı yayına bağlanılıyor…"
                        Player.STATE_ENDED -> "Yayın sona erdi"
                        else -> "Canlı yayın"
                    }
                }
                // The error stays on the player, so the next toggleRadio call sets the media item
                // and prepares again.
                override fun onPlayerError(error: PlaybackException) {
                    if (::radioInfo.isInitialized) radioInfo.text = "Radyo açılamadı: ${error.errorCodeName}"
                    if (::playButton.isInitialized) playButton.text = "▶"
                }
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (::playButton.isInitialized) playButton.text = if (isPlaying) "Ⅱ" else "▶"
                }
            })
        }
        buildScreen()
        // Categories load alongside the first news page; a launch intent asking for the category
        // list opens it only after they arrive, and the extra is removed so the same intent does
        // not open it twice.
        lifecycleScope.launch {
            try {
                categories = NewsRepository.categories()
                if (intent?.getBooleanExtra("show_categories", false) == true) { intent?.removeExtra("show_categories"); showCategories() }
            } catch (error: Exception) {
                AppUi.toast(this@MainActivity, "Kategoriler alınamadı: ${AppUi.errorString(error)}")
            }
        }
        fetchNews(true)
        // lifecycleScope keeps this loop running until the activity is destroyed, so it also
        // refreshes while stopped; skipping while loading keeps a running load-more from being
        // replaced.
        lifecycleScope.launch { while (true) { delay(5 * 60 * 1000L); if (!loading) fetchNews(true) } }
    }

    private fun buttonSymbol(title: String, onClick: () -> Unit): TextView = AppUi.label(this, title, 21f, AppUi.text(this), true).apply {
        gravity = Gravity.CENTER; background = AppUi.shape(AppUi.panel(this@MainActivity), 13f, AppUi.border(this@MainActivity)); setOnClickListener { onClick() }
    }

    private fun navItem(title: String, icon: Int, onClick: () -> Unit): TextView = AppUi.label(this, title, 11f, AppUi.text(this), true).apply {
        gravity = Gravity.CENTER; contentDescription = title
        // Tinted icon drawn above the label
        val drawable = ContextCompat.getDrawable(this@MainActivity, icon)?.mutate()
        drawable?.setTint(AppUi.accentText(this@MainActivity))
        drawable?.setBounds(0, 0, AppUi.dp(this@MainActivity, 21), AppUi.dp(this@MainActivity, 21))
        setCompoundDrawables(null, drawable, null, null)
        compoundDrawablePadding = AppUi.dp(this@MainActivity, 4)
        setOnClickListener { onClick() }
    }

    private fun buildScreen() {
        val root = AppUi.column(this).also { setContentView(it) }
        // The chrome starts with "news" selected; its menu opens the category dialog and its
        // channel callback goes through openChannels.
        mainChrome = AppUi.chrome(this, root, "news", onMenu = { showCategories() }, onChannel = { type, fav -> openChannels(type, fav) })
        val actions = AppUi.row(this).apply {
            // Three equal-weight buttons share the row; the kind string travels to FormActivity as
            // the "kind" extra.
            for ((title, kind) in listOf("Haber Gönder" to "news", "Davet Et" to "invite", "Reklam Ver" to "advert")) addView(AppUi.label(this@MainActivity, title, 11f, AppUi.accentText(this@MainActivity), true).apply {
                gravity = Gravity.CENTER; setPadding(0, 0, 0, 0); background = AppUi.shape(AppUi.redSoft(this@MainActivity), 12f)
                setOnClickListener {
                    // Only the news button asks first: choice 0 opens the form, choice 1 opens
                    // WhatsApp with a prefilled message.
                    if (kind == "news") AlertDialog.Builder(this@MainActivity).setTitle("Haber Gönder").setItems(arrayOf("Uygulamadan gönder", "WhatsApp'tan gönder")) { _, choice ->
                        if (choice == 0) startActivity(Intent(this@MainActivity, FormActivity::class.java).putExtra("kind", "news"))
                        else WhatsAppContact.open(this@MainActivity, "Sivas Duysun'a haber göndermek istiyorum.")
                    }.show() else startActivity(Intent(this@MainActivity, FormActivity::class.java).putExtra("kind", kind))
                }
            }, LinearLayout.LayoutParams(0, AppUi.dp(this@MainActivity, 43), 1f).apply { setMargins(AppUi.dp(this@MainActivity, 3), 0, AppUi.dp(this@MainActivity, 3), 0) })
            // Fixed 45dp WhatsApp button at the end of the row, outside the equal-width split.
            addView(ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.ic_whatsapp); setColorFilter(Color.WHITE); setPadding(AppUi.dp(this@MainActivity, 10), AppUi.dp(this@MainActivity, 9), AppUi.dp(this@MainActivity, 10), AppUi.dp(this@MainActivity, 9))
                background = AppUi.shape(0xFF18A453.toInt(), 12f); contentDescription = "WhatsApp ile iletişime geç"; isFocusable = true; setOnClickListener { WhatsAppContact.open(this@MainActivity, "Sivas Duysun ile iletişime geçmek istiyorum.") }
            }, LinearLayout.LayoutParams(AppUi.dp(this@MainActivity, 45), AppUi.dp(this@MainActivity, 43)).apply { marginStart = AppUi.dp(this@MainActivity, 3); marginEnd = AppUi.dp(this@MainActivity, 3) })
        }
        root.addView(actions, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(AppUi.dp(this@MainActivity, 10), 0, AppUi.dp(this@MainActivity, 10), AppUi.dp(this@MainActivity, 5)) })
        feed = AppUi.column(this)
        // Height 0 with weight 1 gives the scroll area all the space left between the action row
        // and the radio bar.
        root.addView(ScrollView(this).apply { clipToPadding = false; isFillViewport = true; addView(feed) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(AppUi.row(this).apply {
            gravity = Gravity.CENTER_VERTICAL; background = AppUi.shape(AppUi.red, 17f); setPadding(AppUi.dp(this@MainActivity, 10), AppUi.dp(this@MainActivity, 4), AppUi.dp(this@MainActivity, 8), AppUi.dp(this@MainActivity, 4))
            addView(AppUi.label(this@MainActivity, "●", 13f, Color.WHITE, true).apply { setPadding(2, 0, 2, 0) })
            // Stored in a field so the player listener can write buffering, ended and error text
            // into it.
            radioInfo = AppUi.label(this@MainActivity, "Canlı yayın", 13f, Color.WHITE, true).apply { setPadding(AppUi.dp(this@MainActivity, 6), 0, AppUi.dp(this@MainActivity, 4), 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            addView(radioInfo, LinearLayout.LayoutParams(0, AppUi.dp(this@MainActivity, 42), 1f))
            playButton = AppUi.label(this@MainActivity, "▶", 20f, AppUi.red, true).apply { gravity = Gravity.CENTER; includeFontPadding = false; setPadding(0, 0, 0, 0); background = AppUi.shape(Color.WHITE, 19f); contentDescription = "Ana sayfa canlı yayınını oynat veya duraklat"; setOnClickListener { toggleRadio() } }
            addView(playButton, LinearLayout.LayoutParams(AppUi.dp(this@MainActivity, 42), AppUi.dp(this@MainActivity, 42)))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(AppUi.dp(this@MainActivity, 12), AppUi.dp(this@MainActivity, 4), AppUi.dp(this@MainActivity, 12), AppUi.dp(this@MainActivity, 10)) })
    }

    /**
     * A media item is set the first time and again after an error, because a failed player must be
     * prepared anew; otherwise play resumes the prepared stream.
     */
    private fun toggleRadio() {
        if (radio.isPlaying) radio.pause() else {
            if (radio.mediaItemCount == 0 || radio.playerError != null) {
                radio.setMediaItem(MediaItem.fromUri(NewsRepository.HOME_RADIO)); radio.prepare()
            }
            radio.play()
        }
    }

    private fun openChannels(type: String, favorites: Boolean) {
        // Pausing first keeps the home stream from playing behind the channel screen.
        radio.pause()
        startActivity(Intent(this, ChannelsActivity::class.java).putExtra("kind", type).putExtra("favorites", favorites))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent, so later reads of the extras see it.
        setIntent(intent)
        if (::mainChrome.isInitialized) mainChrome.select("news")
        // Clearing the category before the reset fetch makes it load all news.
        currentCategory = null
        // A reset takes over from a running request, so the feed shows all news and not the
        // result of an earlier category.
        if (::feed.isInitialized) {
            fetchNews(true)
        }
        if (intent.getBooleanExtra("show_categories", false)) {
            // If the categories never arrived, they are fetched first; runCatching swallows a
            // failure, and the dialog then lists only the all-news entry.
            if (categories.isEmpty()) lifecycleScope.launch { runCatching { categories = NewsRepository.categories() }; showCategories() }
            else showCategories()
            intent.removeExtra("show_categories")
        }
    }

    /**
     * Reselects the news tab when the activity returns to the front.
     */
    override fun onResume() { super.onResume(); if (::mainChrome.isInitialized) mainChrome.select("news") }

    private fun showCategories() {
        // Entry 0 is all news, so entry i maps to categories[i - 1]; picking the third entry
        // (index 2) selects categories[1].
        val labels = (listOf("Tüm Haberler") + categories.map { it.name }).toTypedArray()
        AlertDialog.Builder(this).setTitle("Haber kategorileri").setItems(labels) { _, index ->
            currentCategory = if (index == 0) null else categories[index - 1]
            fetchNews(true)
        }.show()
    }

    private fun fetchNews(reset: Boolean) {
        // A load-more call made during a request is dropped. A reset (a category pick or a refresh)
        // takes over, and the result of the request it replaces is ignored. The newest request
        // clears the flag in the finally block whether it succeeds or fails.
        if (loading && !reset) return
        loading = true
        // The number captured here is what the coroutine later compares against newsRequest.
        val request = ++newsRequest
        if (reset) {
            // A reset starts again from page 1 with an empty list and a loading label in place of
            // the old cards.
            page = 1; lastItems = emptyList(); feed.removeAllViews()
            feed.addView(AppUi.label(this, "Haberler yükleniyor…", 14f, AppUi.sub(this)))
        } else page++
        lifecycleScope.launch {
            try {
                val result = NewsRepository.news(page, currentCategory?.id)
                // A newer request has started, so this result is dropped and nothing is rendered.
                if (request != newsRequest) return@launch
                totalPages = result.second
                // Articles whose image field does not start with "http" are left out, so a page
                // may show fewer cards than the response held.
                val photoNews = result.first.filter { it.image.startsWith("http") }
                lastItems = if (reset) photoNews else lastItems + photoNews
                renderNews()
            } catch (error: Exception) {
                if (request != newsRequest) return@launch
                // Undoes the page++ made before the request: with page raised from 2 to 3 and a
                // failure, page returns to 2 and the next tap asks for page 3 again.
                if (!reset) page--
                if (lastItems.isEmpty()) {
                    feed.removeAllViews()
                    feed.addView(AppUi.label(this@MainActivity, "Haberler alınamadı. Site API eklentisini ve interneti kontrol edin.\n${AppUi.errorString(error)}", 14f))
                    feed.addView(AppUi.button(this@MainActivity, "Tekrar dene") { fetchNews(true) })
                } else AppUi.toast(this@MainActivity, AppUi.errorString(error))
            } finally { if (request == newsRequest) loading = false }
        }
    }

    /**
     * Rebuilds the whole feed from lastItems each time, starting with a header showing the picked
     * category's name or the default title and a refresh link that resets.
     */
    private fun renderNews() {
        feed.removeAllViews()
        feed.addView(AppUi.row(this).apply {
            addView(AppUi.label(this@MainActivity, currentCategory?.name ?: "GÜNCEL HABERLER", 19f, AppUi.text(this@MainActivity), true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(AppUi.label(this@MainActivity, "↻ Yenile", 12f, AppUi.accentText(this@MainActivity), true).apply { setOnClickListener { fetchNews(true) } })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(AppUi.dp(this@MainActivity, 10), AppUi.dp(this@MainActivity, 10), AppUi.dp(this@MainActivity, 10), AppUi.dp(this@MainActivity, 3)) })
        // This label shows when no article with an image arrived; the header and refresh link stay
        // above it.
        if (lastItems.isEmpty()) feed.addView(AppUi.label(this, "Henüz yayımlanmış haber bulunamadı."))
        lastItems.forEachIndexed { index, article ->
            val card = AppUi.card(this, 18f).apply { setOnClickListener { startActivity(Intent(this@MainActivity, ArticleActivity::class.java).putExtra("post_id", article.id)) }; isClickable = true; isFocusable = true; contentDescription = "Haberi aç: ${AppUi.plain(article.title)}" }
            // Only https links get a picture; an article kept by the "http" filter with a plain
            // http link appears without one. The first card's picture is 222dp high, the rest
            // 165dp.
            if (article.image.startsWith("https://")) {
                val image = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; contentDescription = article.title }
                card.addView(image, LinearLayout.LayoutParams(MATCH_PARENT, AppUi.dp(this, if (index == 0) 222 else 165)))
                Glide.with(this).load(article.image).centerCrop().into(image)
            }
            card.addView(AppUi.row(this).apply {
                // The first category names the card, or a default label; upper-casing uses the
                // Turkish locale so dotted and dotless i are mapped the Turkish way.
                addView(AppUi.label(this@MainActivity, AppUi.plain(article.categories.firstOrNull()?.name ?: "HABER").uppercase(Locale.forLanguageTag("tr-TR")), 11f, AppUi.accentText(this@MainActivity), true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // Keeps the first ten characters of the date string.
                addView(AppUi.label(this@MainActivity, article.date.take(10), 11f, AppUi.sub(this@MainActivity)))
            })
            // The first card gets a larger title, matching its taller picture.
            card.addView(AppUi.label(this, AppUi.plain(article.title), if (index == 0) 21f else 18f, AppUi.text(this), true))
            card.addView(AppUi.label(this, AppUi.plain(article.excerpt), 13f, AppUi.sub(this)))
            feed.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(AppUi.dp(this@MainActivity, 12), AppUi.dp(this@MainActivity, 5), AppUi.dp(this@MainActivity, 12), AppUi.dp(this@MainActivity, 7)) })
        }
        // fetchNews raises page before the request, so with page 1 of 3 the button asks for page 2
        // and appends it. At the last page the button is not shown.
        if (page < totalPages) feed.addView(AppUi.button(this, "Daha fazla haber yükle") { fetchNews(false) }, LinearLayout.LayoutParams(MATCH_PARENT, AppUi.dp(this, 52)).apply { setMargins(AppUi.dp(this@MainActivity, 14), AppUi.dp(this@MainActivity, 7), AppUi.dp(this@MainActivity, 14), AppUi.dp(this@MainActivity, 15)) })
    }

    /**
     * The guards skip the player calls if it was never created; release in onDestroy frees it,
     * while onStop only pauses so playback can resume later.
     */
    override fun onStop() { if (::radio.isInitialized) radio.pause(); super.onStop() }
    override fun onDestroy() { if (::radio.isInitialized) radio.release(); super.onDestroy() }
}
