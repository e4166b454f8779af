package com.dralemex.app

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

/**
 * Media screen that plays TV or radio channels in an ExoPlayer above a two-column channel grid. It
 * switches to a full-screen layout in landscape and reconnects failed or stalled streams with a
 * growing delay.
 */
class ChannelsActivity : ComponentActivity() {
    private lateinit var root: LinearLayout
    private lateinit var header: LinearLayout
    private var chromeNav: AppUi.Chrome? = null
    private lateinit var siteNav: LinearLayout
    private lateinit var playerFrame: FrameLayout
    private lateinit var playerView: PlayerView
    private lateinit var player: ExoPlayer
    private lateinit var info: TextView
    private lateinit var weather: TextView
    private lateinit var radioCover: TextView
    private lateinit var bufferProgress: ProgressBar
    private lateinit var loadingOverlay: LinearLayout
    private lateinit var loadingHeadline: TextView
    private lateinit var loadingDetail: TextView
    private lateinit var loadingMeter: ProgressBar
    private lateinit var loadingSpinner: ProgressBar
    private lateinit var videoButtons: LinearLayout
    private lateinit var filterRow: LinearLayout
    private lateinit var list: RecyclerView
    private lateinit var playButton: TextView
    private lateinit var recordButton: TextView
    private lateinit var fullButton: TextView
    private lateinit var adapter: StationAdapter
    /**
     * Holds the full list returned by NewsRepository; tab, favorite and category filtering are
     * applied later in visible(), so this list is never filtered in place.
     */
    private var stations = listOf<Channel>()
    /**
     * Either "tv" or "radio"; it picks the tab shown by visible() and the fallback list used by
     * changeChannel.
     */
    private var kind = "tv"
    private var favorites = false
    /**
     * Null means no category filter; otherwise only stations whose PersonalPrefs.cat value equals
     * this string are listed.
     */
    private var category: String? = null
    private var selected: Channel? = null
    private var fullscreen = false
    /**
     * Timer that hides the full-screen buttons; it is replaced on each revealControls call.
     */
    private var hideJob: Job? = null
    private var bufferJob: Job? = null
    /**
     * Three separate loops: bufferJob is the stall watchdog, bufferDisplayJob updates the loading
     * meter, and retryJob is the single pending reconnect.
     */
    private var bufferDisplayJob: Job? = null
    internal var retryJob: Job? = null
    private var sourceJob: Job? = null
    private var retryAttempt = 0
    /**
     * Whether the user currently wants sound or picture; it is cleared on pause and onStop so that
     * buffer loops and reconnects stop.
     */
    internal var wantsPlayback = false
    /**
     * Incremented on every select; each coroutine stores the value at launch and exits when it
     * changes, so work for a previous channel cannot act on the new one.
     */
    internal var playGeneration = 0
    /**
     * Read from preferences on every access, defaulting to true, so a settings change applies to
     * the next reconnect without a restart.
     */
    private val reconnect: Boolean
        get() = getSharedPreferences("bun_personal_v1", MODE_PRIVATE).getBoolean("auto_retry", true)

    private fun dp(n: Int) = AppUi.dp(this, n)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any extra other than "radio", including a missing one, opens the TV tab.
        kind = if (intent.getStringExtra("kind") == "radio") "radio" else "tv"
        favorites = intent.getBooleanExtra("favorites", false)
        // The player is built before buildScreen because the listener and the PlayerView both need
        // it to exist.
        player = ExoPlayer.Builder(this).build()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Arayüz henüz kurulmadıysa durum değişikliğini yok say
                if (!::info.isInitialized) return

                when (state) {
                    // Buffering starts both the progress display loop and the 45-second stall
                    // watchdog.
                    Player.STATE_BUFFERING -> { beginBufferDisplay(); watchBuffer() }
                    Player.STATE_READY -> {
                        bufferDisplayJob?.cancel(); bufferProgress.visibility = View.GONE; loadingOverlay.visibility = View.GONE
                        // Reaching READY resets retryAttempt, so the next failure begins again at
                        // the shortest 2-second delay.
                        info.text = "Yayında: ${selected?.name.orEmpty()}"; retryAttempt = 0; retryJob?.cancel(); retryJob = null; bufferJob?.cancel()
                    }
                    Player.STATE_ENDED -> {
                        // For a live stream, ENDED is treated as a dropped connection and triggers
                        // a reconnect.
                        bufferDisplayJob?.cancel(); bufferProgress.visibility = View.GONE; loadingOverlay.visibility = View.VISIBLE; loadingHeadline.text = "YENİDEN BAĞLANILIYOR"; reconnectSoon()
                    }
                    else -> Unit
                }
            }
            
            override fun onIsPlayingChanged(isPlaying: Boolean) { 
                if (::playButton.isInitialized) playButton.text = if (isPlaying) "Ⅱ" else "▶" 
            }
            
            // Errors show the reconnect overlay and schedule a retry; reconnectSoon ignores the
            // call if a retry is already pending.
            override fun onPlayerError(error: PlaybackException) {
                bufferDisplayJob?.cancel(); if (::bufferProgress.isInitialized) bufferProgress.visibility = View.GONE
                if (::loadingOverlay.isInitialized) { loadingOverlay.visibility = View.VISIBLE; loadingHeadline.text = "YENİDEN BAĞLANILIYOR"; loadingDetail.text = "Yayın bağlantısı tekrar deneniyor…"; loadingSpinner.visibility = View.VISIBLE; loadingMeter.visibility = View.GONE }
                info.text = "Bağlantı yenileniyor…"; reconnectSoon()
            }
        })
        // buildScreen must come first because updateLayout touches its views; fullscreen is taken
        // from the current orientation, so starting in landscape opens full-screen.
        buildScreen(); fullscreen = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE; updateLayout(); loadChannels()
        // Kanal listesini 90 saniyede bir yenile
        lifecycleScope.launch { while (true) { delay(90_000); loadChannels() } }
    }

    /**
     * Adds an equal-weight button 52dp tall; in full-screen, any tap on it also restarts the
     * auto-hide timer before the callback runs.
     */
    private fun action(parent: LinearLayout, symbol: String, desc: String, callback: () -> Unit): TextView {
        val btn = AppUi.label(this, symbol, 21f, AppUi.text(this), true).apply {
            gravity = Gravity.CENTER
            contentDescription = desc
        }
        parent.addView(btn, LinearLayout.LayoutParams(0, dp(52), 1f))
        btn.setOnClickListener { if (fullscreen) revealControls(); callback() }
        return btn
    }

    private fun loadWeather() {
        lifecycleScope.launch {
            weather.text = try {
                NewsRepository.temperature()?.let { "Sivas  ${String.format(Locale.forLanguageTag("tr-TR"), "%.0f", it)}°" } ?: "Sivas  --°"
            } catch (e: Exception) {
                "Sivas  --°"
            }
        }
    }

    /**
     * Builds the whole view tree from scratch and replaces every lateinit view; changeTheme calls
     * it again and then restores the view state.
     */
    private fun buildScreen() {
        root = AppUi.column(this); setContentView(root)
        val chrome = AppUi.chrome(this, root, selected = "media", onTheme = ::changeTheme, onChannel = { k, f ->
            kind = k; favorites = f; category = null; showStations()
        })
        chromeNav = chrome; header = chrome.banner; siteNav = chrome.menu; weather = chrome.weather
        playerFrame = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // The built-in controller is disabled because the button row below the player provides the
        // controls.
        playerView = PlayerView(this).apply { useController = false; player = this@ChannelsActivity.player }
        playerFrame.addView(playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // For radio channels, this cover hides the empty video surface.
        radioCover = AppUi.label(this, "♫ Radyo", 25f, AppUi.red, true).apply { gravity = Gravity.CENTER; setBackgroundColor(AppUi.bg(this@ChannelsActivity)); visibility = View.GONE }
        playerFrame.addView(radioCover, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        loadingOverlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = AppUi.shape(0xCE081427.toInt(), 16f)
            setPadding(dp(18), dp(12), dp(18), dp(12))
            visibility = View.GONE
        }
        loadingSpinner = ProgressBar(this).apply { isIndeterminate = true }
        loadingOverlay.addView(loadingSpinner, LinearLayout.LayoutParams(dp(38), dp(38)))
        loadingHeadline = AppUi.label(this, "KANAL YÜKLENİYOR", 18f, Color.WHITE, true).apply { gravity = Gravity.CENTER }
        loadingOverlay.addView(loadingHeadline)
        loadingDetail = AppUi.label(this, "Yayına bağlanılıyor, lütfen bekleyin…", 13f, Color.WHITE).apply { gravity = Gravity.CENTER }
        loadingOverlay.addView(loadingDetail)
        loadingMeter = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progress = 0; visibility = View.GONE
            progressTintList = ColorStateList.valueOf(0xFF4ADEAB.toInt())
        }
        loadingOverlay.addView(loadingMeter, LinearLayout.LayoutParams(MATCH_PARENT, dp(9)).apply { setMargins(dp(24), dp(6), dp(24), 0) })
        // The order of children in the frame sets the stacking order: video, radio cover, loading
        // overlay, and then the touch layer on top.
        playerFrame.addView(loadingOverlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val gesture = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is needed for the detector to go on and report taps and
            // flings.
            override fun onDown(e: MotionEvent): Boolean = true
            override fun onSingleTapUp(e: MotionEvent): Boolean { if (fullscreen) revealControls(); return true }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                if (!fullscreen || e1 == null) return false
                val dx = e2.x - e1.x
                // A fling must travel at least 80dp horizontally and more than 1.3 times its
                // vertical travel: for example, dx 100 with dy 70 gives 91 and passes, while dy 80
                // gives 104 and is rejected.
                if (abs(dx) < dp(80) || abs(dx) < abs(e2.y - e1.y) * 1.3f) return false
                // Swiping left (negative dx) moves to the next channel and swiping right to the
                // previous one.
                changeChannel(if (dx < 0) 1 else -1)
                return true
            }
        })
        // This transparent top layer consumes every touch so the detector sees complete gestures;
        // the views beneath it get no touches.
        val touch = View(this).apply { setOnTouchListener { _, event -> gesture.onTouchEvent(event); true } }
        playerFrame.addView(touch, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The 220dp height is only a starting value; updateLayout replaces these layout params.
        root.addView(playerFrame, LinearLayout.LayoutParams(MATCH_PARENT, dp(220)))

        videoButtons = AppUi.row(this)
        action(videoButtons, "❮", "Önceki kanal") { changeChannel(-1) }
        playButton = action(videoButtons, "▶", "Oynat/duraklat") { togglePlay() }
        action(videoButtons, "❯", "Sonraki kanal") { changeChannel(1) }
        recordButton = action(videoButtons, "●", "Kaydı başlat/durdur") { toggleRecording() }
        fullButton = action(videoButtons, "⛶", "Tam ekran") { toggleFull() }
        root.addView(videoButtons, LinearLayout.LayoutParams(MATCH_PARENT, dp(58)))
        info = AppUi.label(this, "Bir kanal seçin", 13f, AppUi.sub(this))
        root.addView(info)
        bufferProgress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progress = 0; visibility = View.GONE
            progressTintList = ColorStateList.valueOf(AppUi.red)
            progressBackgroundTintList = ColorStateList.valueOf(AppUi.border(this@ChannelsActivity))
            contentDescription = "Yayının ilk 5 saniyelik önbellek hedefi"
        }
        root.addView(bufferProgress, LinearLayout.LayoutParams(MATCH_PARENT, dp(5)).apply { setMargins(dp(13), 0, dp(13), dp(2)) })
        filterRow = AppUi.row(this)
        action(filterRow, "📺", "TV sekmesi") { changeKind("tv") }; action(filterRow, "📻", "Radyo sekmesi") { changeKind("radio") }
        action(filterRow, "★", "Sadece favoriler") { favorites = !favorites; showStations() }; action(filterRow, "☷", "Kategori seç") { showCategory() }
        action(filterRow, "⚙", "Ayarlar") { startActivity(Intent(this, SettingsActivity::class.java)) }
        root.addView(filterRow)
        // Two-column grid that takes the remaining height through weight 1 below.
        list = RecyclerView(this).apply { layoutManager = GridLayoutManager(this@ChannelsActivity, 2); clipToPadding = false }
        adapter = StationAdapter(); list.adapter = adapter
        root.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    }

    private fun updateLayout() {
        header.isGone = fullscreen; siteNav.isGone = fullscreen; info.isGone = fullscreen
        // The thin buffer bar appears only in portrait while buffering; in full-screen, the
        // overlay meter shows progress.
        bufferProgress.visibility = if (!fullscreen && player.playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
        filterRow.isGone = fullscreen; list.isGone = fullscreen
        // In portrait, the height is 16:9 of the screen width clamped to 180–310dp; for example, a
        // width of 1080px at density 3 gives 607px, which lies between 540 and 930.
        playerFrame.layoutParams = if (fullscreen) LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f) else LinearLayout.LayoutParams(MATCH_PARENT, (resources.displayMetrics.widthPixels * 9 / 16).coerceIn(dp(180), dp(310)))
        fullButton.text = if (fullscreen) "⇤" else "⛶"
        // In full-screen, the buttons auto-hide; in portrait, they stay visible and any pending
        // hide is cancelled.
        if (fullscreen) revealControls() else { hideJob?.cancel(); videoButtons.visibility = View.VISIBLE }
    }

    /**
     * Each call cancels the previous timer, so the buttons hide 3 seconds after the last
     * interaction, and only in full-screen.
     */
    private fun revealControls() { hideJob?.cancel(); videoButtons.visibility = View.VISIBLE; if (fullscreen) hideJob = lifecycleScope.launch { delay(3000); videoButtons.visibility = View.GONE } }
    /**
     * Only requests the orientation; the layout switch happens when onConfigurationChanged
     * receives the new orientation.
     */
    private fun toggleFull() { requestedOrientation = if (fullscreen) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); fullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE; updateLayout() }
    /**
     * Flips the stored light flag, detaches the player from the old PlayerView and rebuilds the
     * screen, then restores what the rebuild reset: the cover, layout, info text, button labels,
     * list and buffer display. Playback itself continues.
     */
    private fun changeTheme() { getSharedPreferences("sivas_ui", MODE_PRIVATE).edit().putBoolean("light", !AppUi.light(this)).apply(); playerView.player = null; buildScreen(); selected?.let { radioCover.visibility = if (it.type == "radio") View.VISIBLE else View.GONE; radioCover.text = "♫ ${it.name}" }; fullscreen = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE; updateLayout(); info.text = selected?.let { "Yayında: ${it.name}" } ?: "Bir kanal seçin"; playButton.text = if (player.isPlaying) "Ⅱ" else "▶"; recordButton.text = if (RecordService.isRecording) "■" else "●"; showStations(); if (player.playbackState == Player.STATE_BUFFERING) beginBufferDisplay() }
    /**
     * On failure, the previous stations list stays in place and only the info text reports the
     * error.
     */
    private fun loadChannels() { lifecycleScope.launch { try { stations = NewsRepository.channels(applicationContext); showStations() } catch (e: Exception) { info.text = "Kanal listesi alınamadı: ${AppUi.errorString(e)}" } } }
    private fun changeKind(next: String) { kind = next; favorites = false; category = null; showStations() }
    /**
     * Sorts the current tab's stations through PersonalPrefs, then keeps favorites only when that
     * mode is on and matches the category when one is set.
     */
    private fun visible() = PersonalPrefs.sorted(this, stations, kind).filter { (!favorites || PersonalPrefs.favorites(this).contains(it.id)) && (category == null || PersonalPrefs.cat(this, it) == category) }
    /**
     * The adapter check lets the chrome callback call this before buildScreen has created the
     * list.
     */
    private fun showStations() { chromeNav?.select?.invoke("media"); if (::adapter.isInitialized) adapter.update(visible()) }
    /**
     * Index 0 is the "all" entry and maps to null; the other entries are distinct category names
     * of the current tab in sorted order.
     */
    private fun showCategory() { val all = listOf("Tüm kategoriler") + stations.filter { it.type == kind }.map { PersonalPrefs.cat(this, it) }.distinct().sorted(); AlertDialog.Builder(this).setTitle("Kategori").setItems(all.toTypedArray()) { _, n -> category = if (n == 0) null else all[n]; showStations(); list.scrollToPosition(0) }.show() }
    private fun select(ch: Channel) {
        // Bumping the generation first makes the loops of the previous channel exit even if they
        // outlive the cancellation.
        playGeneration++
        cancelPending()
        retryAttempt = 0
        selected = ch
        radioCover.visibility = if (ch.type == "radio") View.VISIBLE else View.GONE
        radioCover.text = "♫ ${ch.name}"
        wantsPlayback = ch.url.isNotBlank()
        // A blank URL stops any playing stream and leaves the channel selected but silent.
        if (!wantsPlayback) { player.stop(); info.text = "Yayın adresi girilmemiş"; return }
        startMedia()
    }
    /**
     * Polls every 450ms while the same channel is still buffering; it shows a percentage from
     * StreamBufferMeter once data arrives, or the spinner while nothing is buffered yet.
     */
    private fun beginBufferDisplay() {
        bufferDisplayJob?.cancel()
        if (!wantsPlayback || !::info.isInitialized || !::bufferProgress.isInitialized) return
        loadingOverlay.visibility = View.VISIBLE; loadingHeadline.text = "KANAL YÜKLENİYOR"; loadingDetail.text = "Yayına bağlanılıyor, lütfen bekleyin…"; loadingSpinner.visibility = View.VISIBLE; loadingMeter.visibility = View.GONE; val generation = playGeneration
        bufferDisplayJob = lifecycleScope.launch {
            while (wantsPlayback && generation == playGeneration && player.playbackState == Player.STATE_BUFFERING) {
                val buffered = player.totalBufferedDuration.coerceAtLeast(0L)
                if (buffered > 0) { val percent = StreamBufferMeter.percent(buffered); info.text = "Yayın hazırlanıyor · önbellek hedefi %$percent"; loadingHeadline.text = "KANAL YÜKLENİYOR"; loadingDetail.text = "İlk 5 saniyelik önbellek: %$percent"; loadingSpinner.visibility = View.GONE; loadingMeter.visibility = View.VISIBLE; loadingMeter.progress = percent; bufferProgress.progress = percent; if (!fullscreen) bufferProgress.visibility = View.VISIBLE }
                else { info.text = "Yayına bağlanılıyor…"; loadingDetail.text = "Yayın aranıyor, lütfen bekleyin…"; loadingSpinner.visibility = View.VISIBLE; loadingMeter.visibility = View.GONE; bufferProgress.progress = 0; bufferProgress.visibility = View.GONE }
                delay(450)
            }
        }
    }
    internal fun startMedia() {
        val ch = selected ?: return
        if (!wantsPlayback) return
        // Only http and https addresses are passed to the player; other schemes just show a
        // message.
        if (!ch.url.startsWith("http://") && !ch.url.startsWith("https://")) { info.text = "Geçersiz yayın adresi"; return }
        player.stop()
        if (::loadingOverlay.isInitialized) { loadingOverlay.visibility = View.VISIBLE; loadingHeadline.text = "KANAL YÜKLENİYOR"; loadingDetail.text = "${ch.name} yayını hazırlanıyor…"; loadingSpinner.visibility = View.VISIBLE; loadingMeter.visibility = View.GONE }
        // The format is guessed from the path without its query: for example,
        // ".../Live.M3U8?token=x" becomes "live.m3u8" and is tagged as HLS; other extensions get
        // no MIME type.
        val url = ch.url.substringBefore('?').lowercase(Locale.ROOT)
        val item = MediaItem.Builder().setUri(ch.url)
        when {
            url.endsWith(".m3u8") -> item.setMimeType("application/x-mpegURL")
            url.endsWith(".mpd") -> item.setMimeType("application/dash+xml")
            url.endsWith(".ism/manifest") -> item.setMimeType("application/vnd.ms-sstr+xml")
        }
        player.setMediaItem(item.build()); player.prepare(); player.play()
    }
    // Önbellek 45 saniye boyunca ilerlemezse yeniden bağlan
    private fun watchBuffer() {
        bufferJob?.cancel(); if (!wantsPlayback) return; val generation = playGeneration
        bufferJob = lifecycleScope.launch {
            var seconds = 0L; var lastBuffered = player.totalBufferedDuration.coerceAtLeast(0)
            while (wantsPlayback && generation == playGeneration && player.playbackState == Player.STATE_BUFFERING) { delay(5_000); val buffered = player.totalBufferedDuration.coerceAtLeast(0); seconds = if (buffered > lastBuffered + 250) 0L else seconds + 5_000; lastBuffered = buffered; if (seconds >= 45_000 && wantsPlayback && generation == playGeneration && player.playbackState == Player.STATE_BUFFERING) { reconnectSoon(); return@launch } }
        }
    }
    private fun reconnectSoon() {
        // Does nothing after a pause or stop, or when auto-retry is turned off in preferences.
        if (!wantsPlayback || !reconnect) return
        if (retryJob?.isActive == true) return
        // The delay doubles from 2 seconds with the shift capped at 4: attempts 0–4 give 2, 4, 8,
        // 16 and 30 seconds, since 32 is capped, and later attempts stay at 30.
        val delayMs = (2_000L shl retryAttempt.coerceIn(0, 4)).coerceAtMost(30_000L)
        retryAttempt++
        val generation = playGeneration
        retryJob = lifecycleScope.launch { reconnectSoonWork(delayMs, generation) }
    }
    /**
     * Stops the retry and both buffer loops but leaves hideJob running, so the control visibility
     * is unaffected.
     */
    private fun cancelPending() { retryJob?.cancel(); retryJob = null; bufferJob?.cancel(); bufferJob = null; bufferDisplayJob?.cancel(); bufferDisplayJob = null; if (::bufferProgress.isInitialized) bufferProgress.visibility = View.GONE }
    /**
     * When the selected channel belongs to the other tab, it cycles through all stations of that
     * type and ignores filters. Wrapping works both ways: with 5 items, index 4 plus 1 gives 0 and
     * index 0 minus 1 gives 4; an unknown selection starts at the first item.
     */
    private fun changeChannel(step: Int) { val all = if (selected?.type == kind) visible() else PersonalPrefs.sorted(this, stations, selected?.type ?: kind); if (all.isEmpty()) return; val index = all.indexOfFirst { it.id == selected?.id }; select(all[if (index < 0) 0 else (index + step + all.size) % all.size]) }
    /**
     * With nothing selected, it starts the first channel. Pausing clears wantsPlayback so retries
     * stop; resuming rebuilds the media after an error or when idle, and otherwise just resumes.
     */
    private fun togglePlay() { if (selected == null) { changeChannel(1); return }; if (wantsPlayback) { wantsPlayback = false; cancelPending(); player.pause(); playButton.text = "▶" } else { wantsPlayback = true; if (player.playerError != null) startMedia() else if (player.playbackState == Player.STATE_IDLE) startMedia() else player.play(); playButton.text = "Ⅱ" } }
    private fun toggleRecording() {
        // Relies on the static RecordService.isRecording flag; the button label is set right away
        // and does not wait for the service to confirm.
        if (RecordService.isRecording) {
            startService(Intent(this, RecordService::class.java).setAction("sd_record_stop"))
            recordButton.text = "●"; return
        }
        val ch = selected ?: run { AppUi.toast(this, "Önce bir yayın seçin"); return }
        if (!ch.url.startsWith("https://") && !ch.url.startsWith("http://")) { AppUi.toast(this, "HTTP(S) yayın adresi gerekli"); return }
        try {
            ContextCompat.startForegroundService(this, Intent(this, RecordService::class.java).setAction("sd_record_start").putExtra("url", ch.url).putExtra("name", ch.name).putExtra("type", ch.type))
            recordButton.text = "■"; AppUi.toast(this, "Kayıt başlatılıyor · İndirilenler/DraleMex")
        } catch (e: Exception) { AppUi.toast(this, AppUi.errorString(e)) }
    }
    override fun onResume() { super.onResume(); chromeNav?.select?.invoke("media") }
    /**
     * In full-screen, back returns to portrait instead of leaving the screen.
     */
    override fun onBackPressed() { if (fullscreen) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else super.onBackPressed() }
    /**
     * Clearing wantsPlayback before pausing keeps listener callbacks from scheduling reconnects
     * while the screen is in the background.
     */
    override fun onStop() { wantsPlayback = false; cancelPending(); player.pause(); super.onStop() }
    /**
     * The player is detached from the view before release, then released once.
     */
    override fun onDestroy() { cancelPending(); hideJob?.cancel(); playerView.player = null; player.release(); super.onDestroy() }

    private inner class StationAdapter : RecyclerView.Adapter<StationHolder>() {
        private var items = listOf<Channel>()
        /**
         * Every update rebinds the whole grid; there is no item diffing.
         */
        fun update(newItems: List<Channel>) { items = newItems; notifyDataSetChanged() }
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StationHolder { val tv = AppUi.label(this@ChannelsActivity, "", 14f, AppUi.text(this@ChannelsActivity), true).apply { gravity = Gravity.CENTER; minHeight = dp(76); maxLines = 2; layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) } }; return StationHolder(tv) }
        /**
         * Favorites get a star prefix and the border colour follows status (online green, offline
         * red, otherwise grey). A tap starts the channel, and a long press toggles the favorite
         * and refreshes the list.
         */
        override fun onBindViewHolder(holder: StationHolder, position: Int) { val ch = items[position]; holder.view.text = "${if (PersonalPrefs.favorites(this@ChannelsActivity).contains(ch.id)) "★ " else ""}${ch.name}"; val accent = when (ch.status) { "online" -> Color.rgb(35, 170, 104); "offline" -> Color.rgb(213, 34, 58); else -> Color.GRAY }; holder.view.background = AppUi.shape(AppUi.panel(this@ChannelsActivity), 12f, accent); holder.view.setOnClickListener { select(ch) }; holder.view.setOnLongClickListener { PersonalPrefs.toggleFavorite(this@ChannelsActivity, ch.id); showStations(); true } }
    }
    private class StationHolder(val view: TextView) : RecyclerView.ViewHolder(view)
}
