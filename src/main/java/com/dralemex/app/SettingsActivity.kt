/*
 * Builds a settings screen in code and keeps it in step with shared preferences and a few state
 * fields. Each change goes through render(), which clears the content column and rebuilds every
 * section from the stored values. The channel list loads asynchronously in onCreate, and a second
 * render fills in its counts and the editor. Turning news alerts on may first go through the
 * runtime permission launcher and then through enableNewsAlerts(). The channel editor shows rows
 * in pages of 30, and the scroll listener asks for the next page through the loadNextChannels
 * callback that drawRows sets.
 */
package com.dralemex.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class SettingsActivity : ComponentActivity() {
    /**
     * Column inside the scroller that render() empties and refills on every rebuild.
     */
    private lateinit var content: LinearLayout
    private lateinit var scroller: ScrollView
    /**
     * Stays empty until NewsRepository.channels returns, so the counts read zero and the editor
     * finds no rows until then.
     */
    private var all: List<Channel> = emptyList()
    /**
     * Selected editor tab, either "tv" or "radio", which is passed to PersonalPrefs for sorting,
     * reordering and resetting.
     */
    private var kind = "tv"
    private var query = ""
    /**
     * Number of matching rows drawn. It grows by 30 per page and goes back to 30 when the tab or
     * the search text changes.
     */
    private var visibleLimit = 30
    /**
     * Shows or hides the channel editor and also gates the scroll listener, so scrolling loads
     * rows only while the editor is open.
     */
    private var isEditingChannels = false
    /**
     * Set by drawRows only while more matches remain. render() clears it first so a closure from a
     * discarded editor is never called.
     */
    private var loadNextChannels: (() -> Unit)? = null

    /**
     * Turns alerts on if the permission is granted and off otherwise. Either way it re-renders so
     * the switch shows the stored state rather than the user's tap; when granted, enableNewsAlerts
     * renders again once its coroutine finishes.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            enableNewsAlerts()
        } else {
            NewsWorker.setEnabled(this, false)
            AppUi.toast(this, "Bildirim izni verilmedi; diğer özellikler çalışmaya devam eder.")
        }
        render()
    }
    private val notificationSoundPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // API 33 and later use the typed getParcelableExtra, and older versions use the
            // deprecated one. A null URI, which the picker returns for its silent entry, is stored
            // as "silent". A cancelled picker leaves the preference unchanged.
            val uri = if (Build.VERSION.SDK_INT >= 33) result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
            else @Suppress("DEPRECATION") result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            getSharedPreferences("sivas_ui", MODE_PRIVATE).edit()
                .putString("news_sound", uri?.toString() ?: "silent").apply()
            render()
        }
    }

    /**
     * Builds the fixed frame once, with a header, a weighted scroller and the content column.
     * Everything inside content comes from render().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = AppUi.column(this)
        AppUi.chrome(this, page, "settings")
        page.addView(AppUi.label(this, "AYARLAR", 16f, AppUi.text(this), true))
        scroller = ScrollView(this)
        scroller.clipToPadding = false
        // Loads more channels when the editor is scrolled close to its bottom.
        scroller.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (!isEditingChannels) return@setOnScrollChangeListener
            // Pixels left below the visible area, found as child height minus viewport height
            // minus scroll offset. For example, 3000 - 1000 - 1900 leaves 100 px; when that is
            // within AppUi.dp(this, 150), the next page loads.
            val bottomGap = (scroller.getChildAt(0)?.height ?: 0) - scroller.height - scrollY
            if (bottomGap <= AppUi.dp(this, 150)) loadNextChannels?.invoke()
        }
        content = AppUi.column(this)
        scroller.addView(content)
        page.addView(scroller, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(page)
        // First pass with an empty channel list so the screen appears at once; the coroutine
        // renders again after loading. A failed load only shows a toast and keeps the list empty.
        render()
        lifecycleScope.launch {
            try {
                all = NewsRepository.channels(applicationContext)
                render()
            } catch (error: Exception) {
                AppUi.toast(this@SettingsActivity, AppUi.errorString(error))
            }
        }
    }

    /**
     * Stores the latest article id under news_last_id before enabling the worker. A null result
     * stores nothing, and a failed fetch is ignored so that alerts are still turned on.
     */
    private fun enableNewsAlerts() {
        lifecycleScope.launch {
            try {
                NewsRepository.latest()?.let {
                    getSharedPreferences("sivas_ui", MODE_PRIVATE).edit().putInt("news_last_id", it.id).apply()
                }
            } catch (error: Exception) {
                // Alerts are enabled even when the latest article could not be fetched.
            }
            NewsWorker.setEnabled(this@SettingsActivity, true)
            AppUi.toast(this@SettingsActivity, "Yeni haber bildirimleri açıldı")
            render()
        }
    }

    /**
     * Card with a bold title and a smaller subtitle. Callers append their own rows below these two
     * labels.
     */
    private fun section(title: String, subtitle: String): LinearLayout {
        val card = AppUi.card(this)
        card.addView(AppUi.label(this, title, 17f, AppUi.text(this), true))
        card.addView(AppUi.label(this, subtitle, 12f, AppUi.sub(this)))
        return card
    }

    /**
     * The labels take the remaining width through weight 1 and the switch has a fixed size. The
     * listener is attached after isChecked is set, so the initial value does not call action.
     */
    private fun switchRow(title: String, subtitle: String, checked: Boolean, action: (Boolean) -> Unit): LinearLayout {
        val row = AppUi.row(this)
        val labels = LinearLayout(this)
        labels.orientation = LinearLayout.VERTICAL
        labels.addView(AppUi.label(this, title, 14f, AppUi.text(this), true))
        labels.addView(AppUi.label(this, subtitle, 12f, AppUi.sub(this)))
        row.addView(labels, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        val toggle = Switch(this)
        toggle.isChecked = checked
        toggle.contentDescription = title
        toggle.setOnCheckedChangeListener { _, value -> action(value) }
        row.addView(toggle, LinearLayout.LayoutParams(AppUi.dp(this, 58), AppUi.dp(this, 52)))
        return row
    }

    /**
     * Holds "default", "silent" or a ringtone URI string, and falls back to "default" when the key
     * is missing.
     */
    private fun currentSoundPref(): String =
        getSharedPreferences("sivas_ui", MODE_PRIVATE).getString("news_sound", "default") ?: "default"

    /**
     * For a URI, a null title or a thrown lookup falls back to "Özel ses".
     */
    private fun currentSoundName(): String {
        val value = currentSoundPref()
        return when {
            value == "default" -> "Sistem varsayılanı"
            value == "silent" -> "Sessiz"
            else -> runCatching { RingtoneManager.getRingtone(this, Uri.parse(value))?.getTitle(this) }
                .getOrNull() ?: "Özel ses"
        }
    }

    private fun chooseSound() {
        // Maps the stored value to the picker's preselected URI: the system notification default,
        // nothing for silent, or the saved URI.
        val existing = when (val current = currentSoundPref()) {
            "default" -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            "silent" -> null
            else -> Uri.parse(current)
        }
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Bildirim sesi seçin")
        }
        // The result comes back through notificationSoundPicker, which saves the choice and
        // re-renders.
        notificationSoundPicker.launch(intent)
    }

    /**
     * Full rebuild. Every setting callback calls it, so the screen state lives in preferences and
     * fields, never in the old views.
     */
    private fun render() {
        loadNextChannels = null
        content.removeAllViews()
        content.addView(
            AppUi.label(this, "KİŞİSELLEŞTİRME", 12f, AppUi.accentText(this), true),
            AppUi.pad(this, 8, 6)
        )

        val appearance = section("Görünüm", "Uygulamanın renklerini ve okuma görünümünü seçin.")
        appearance.addView(
            switchRow("Aydınlık tema", "Varsayılan beyaz görünüm", AppUi.light(this)) {
                getSharedPreferences("sivas_ui", MODE_PRIVATE).edit().putBoolean("light", it).apply()
                // The preference is written before recreate() so that the theme is read from it
                // when the activity is built again.
                recreate()
            }
        )
        content.addView(appearance, AppUi.pad(this, 12, 5))

        val notifications = section("Bildirimler", "Haberler yayınlandığında haberdar olun.")
        // The switch reflects the stored news_notify flag, not the permission state.
        val enabled = getSharedPreferences("sivas_ui", MODE_PRIVATE).getBoolean("news_notify", false)
        notifications.addView(
            switchRow("Yeni haber bildirimi", "Arka planda yaklaşık 15 dakikalık aralıklarla kontrol edilir.", enabled) { wanted ->
                if (!wanted) {
                    NewsWorker.setEnabled(this, false)
                    render()
                    return@switchRow
                }
                // The notification permission is requested at runtime only on API 33 and later;
                // below that, or when it is already granted, alerts are enabled directly.
                if (Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    enableNewsAlerts()
                }
            }
        )
        val soundRow = AppUi.row(this)
        val soundLabels = LinearLayout(this)
        soundLabels.orientation = LinearLayout.VERTICAL
        soundLabels.addView(AppUi.label(this, "Bildirim sesi", 14f, AppUi.text(this), true))
        soundLabels.addView(AppUi.label(this, currentSoundName(), 12f, AppUi.sub(this)))
        soundRow.addView(soundLabels, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        soundRow.addView(AppUi.label(this, "Seç", 13f, AppUi.accentText(this), true).apply {
            gravity = Gravity.CENTER
            background = AppUi.shape(AppUi.redSoft(this@SettingsActivity), 12f)
            setOnClickListener { chooseSound() }
        }, LinearLayout.LayoutParams(AppUi.dp(this, 86), AppUi.dp(this, 42)))
        notifications.addView(soundRow)
        content.addView(notifications, AppUi.pad(this, 12, 5))

        val channelsSection = section("Kanal tercihleri", "Favorilerinizi, kanal sırasını ve kişisel kategorileri yönetin.")
        // These counts come from all, so they read zero until the channel load finishes.
        channelsSection.addView(
            AppUi.label(
                this,
                "${all.count { it.type == "tv" }} televizyon · ${all.count { it.type == "radio" }} radyo · ${PersonalPrefs.favorites(this).size} favori",
                12f,
                AppUi.sub(this)
            )
        )
        channelsSection.addView(
            AppUi.label(
                this,
                if (isEditingChannels) "Kanal düzenlemeyi kapat  ▲" else "Kanalları düzenle  ▼",
                14f,
                AppUi.accentText(this),
                true
            ).apply {
                gravity = Gravity.CENTER
                background = AppUi.shape(AppUi.redSoft(this@SettingsActivity), 12f)
                setOnClickListener {
                    // Flips the editor and rebuilds; the editor is inserted after this section by
                    // the check below.
                    isEditingChannels = !isEditingChannels
                    render()
                }
            },
            LinearLayout.LayoutParams(MATCH_PARENT, AppUi.dp(this, 48))
        )
        content.addView(channelsSection, AppUi.pad(this, 12, 5))

        if (isEditingChannels) renderChannelEditor()
        content.addView(
            AppUi.label(this, "Değişiklikler yalnızca bu telefona kaydedilir. Haber ve kanal sunucusundaki ortak liste değiştirilmez.", 12f, AppUi.sub(this)),
            AppUi.pad(this, 12, 8)
        )
    }

    private fun renderChannelEditor() {
        val card = section("Kanal listem", "Yukarı/aşağı ile sırala, yıldızla favorile, kategoriye dokunarak değiştir.")
        val tabs = AppUi.row(this)
        listOf("📺 TV" to "tv", "♫ Radyo" to "radio").forEach { (caption, value) ->
            tabs.addView(AppUi.label(this, caption, 14f, if (kind == value) AppUi.accentText(this) else AppUi.sub(this), true).apply {
                gravity = Gravity.CENTER
                background = AppUi.shape(if (kind == value) AppUi.redSoft(this@SettingsActivity) else AppUi.bg(this@SettingsActivity), 12f)
                // Switching tabs clears the search and the page size, then does a full rebuild so
                // the tab colours update.
                setOnClickListener { kind = value; query = ""; visibleLimit = 30; render() }
            }, LinearLayout.LayoutParams(0, AppUi.dp(this, 48), 1f).apply { setMargins(AppUi.dp(this@SettingsActivity, 3), 0, AppUi.dp(this@SettingsActivity, 3), 0) })
        }
        card.addView(tabs)

        val search = AppUi.input(this, "Kanal adına göre ara")
        // The query is set before the TextWatcher is attached, so restoring it does not trigger an
        // extra redraw.
        search.setText(query)
        card.addView(search, AppUi.pad(this, 0, 6))

        val results = LinearLayout(this)
        results.orientation = LinearLayout.VERTICAL
        card.addView(results)
        // Re-entry guard for the page loader. It is local to this editor build, so each render
        // starts with a fresh flag.
        var loadingMore = false

        // Redraws only the result rows and fetches the personal order again on each call, so
        // reorders show at once without rebuilding the search field.
        fun drawRows() {
            results.removeAllViews()
            val sorted = PersonalPrefs.sorted(this, all, kind)
            // An empty query matches every channel, because contains("") is always true.
            val matches = sorted.filter { it.name.contains(query, ignoreCase = true) }
            if (matches.isEmpty()) results.addView(AppUi.label(this, "Bu isimde kanal bulunamadı.", 13f, AppUi.sub(this)))
            matches.take(visibleLimit).forEach { channel ->
                val row = AppUi.row(this)
                row.addView(AppUi.label(this, channel.name, 13f, AppUi.text(this), true).apply {
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, AppUi.dp(this, 61), 2f))
                row.addView(AppUi.label(this, PersonalPrefs.cat(this, channel), 11f, AppUi.accentText(this)).apply {
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                    contentDescription = "${channel.name} kategorisini değiştir"
                    setOnClickListener { editCategory(channel) }
                }, LinearLayout.LayoutParams(0, AppUi.dp(this, 61), 1.2f))
                listOf("↑" to -1, "↓" to 1).forEach { (caption, direction) ->
                    row.addView(AppUi.label(this, caption, 19f, AppUi.text(this), true).apply {
                        gravity = Gravity.CENTER
                        contentDescription = "${channel.name} ${if (direction < 0) "yukarı" else "aşağı"}"
                        setOnClickListener {
                            // The move works on the full sorted list, not just the filtered
                            // matches. For ids [a,b,c], moving c up gives from=2 and to=1;
                            // removing c and inserting it at 1 gives [a,c,b].
                            val ids = sorted.map { it.id }.toMutableList()
                            val from = ids.indexOf(channel.id); val to = from + direction
                            // Moving the first row up or the last row down gives a target outside
                            // the indices, so nothing happens.
                            if (from >= 0 && to in ids.indices) {
                                ids.add(to, ids.removeAt(from))
                                PersonalPrefs.updateOrder(this@SettingsActivity, kind, ids)
                                drawRows()
                            }
                        }
                    }, LinearLayout.LayoutParams(AppUi.dp(this, 40), AppUi.dp(this, 52)))
                }
                val favorite = PersonalPrefs.favorites(this).contains(channel.id)
                row.addView(AppUi.label(this, if (favorite) "★" else "☆", 21f, AppUi.accentText(this), true).apply {
                    gravity = Gravity.CENTER; contentDescription = "${channel.name} favori"
                    // A favourite change does a full render so that the favourite count in the
                    // section above also updates.
                    setOnClickListener { PersonalPrefs.toggleFavorite(this@SettingsActivity, channel.id); render() }
                }, LinearLayout.LayoutParams(AppUi.dp(this, 40), AppUi.dp(this, 52)))
                results.addView(row)
                results.addView(View(this).apply { setBackgroundColor(AppUi.border(this@SettingsActivity)) }, LinearLayout.LayoutParams(MATCH_PARENT, AppUi.dp(this, 1)))
            }
            // With 75 matches, the limit goes 30 to 60 to 75, because coerceAtMost stops at the
            // match count. The label first shows 45 more.
            if (visibleLimit < matches.size) {
                loadNextChannels = {
                    if (!loadingMore) {
                        loadingMore = true
                        visibleLimit = (visibleLimit + 30).coerceAtMost(matches.size)
                        // drawRows replaces this callback with one built from the new match list,
                        // or clears it when everything is shown.
                        drawRows()
                        loadingMore = false
                    }
                }
                results.addView(
                    AppUi.label(this, "${matches.size - visibleLimit} kayıt daha · Aşağı kaydırın", 13f, AppUi.accentText(this), true)
                        .apply { setOnClickListener { loadNextChannels?.invoke() } }
                )
            } else {
                loadNextChannels = null
            }
        }

        // Each keystroke resets the page to 30 and redraws only the rows, so the search field
        // keeps its text and focus.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                query = value.toString()
                visibleLimit = 30
                drawRows()
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        drawRows()
        card.addView(AppUi.label(this, "↺ Sunucu sıralamasına dön", 13f, AppUi.accentText(this), true).apply {
            // Stores an empty order list for the current tab, which this label offers as going
            // back to the server order, then rebuilds.
            setOnClickListener { PersonalPrefs.updateOrder(this@SettingsActivity, kind, emptyList()); render() }
        })
        content.addView(card, AppUi.pad(this, 12, 5))
    }

    private fun editCategory(channel: Channel) {
        val defaults = listOf("Haber", "Çocuk", "Ulusal", "Yerel", "Müzik", "Belgesel", "Dini", "Yabancı", "Spor", "Diğer")
        // Adds each channel's current category, so custom names that are already in use appear as
        // choices.
        val dynamic = all.map { PersonalPrefs.cat(this, it) }
        // distinct() removes duplicates but keeps first-seen order, so the defaults stay on top.
        val options = (defaults + dynamic).distinct()
        val labels = (options + "Yeni kategori…" + "Sunucu kategorisine dön").toTypedArray()
        AlertDialog.Builder(this).setTitle(channel.name).setItems(labels) { _, picked ->
            when {
                // The item index maps onto options first. With 12 options, index 12 is the
                // new-category entry and index 13 resets to the server category.
                picked < options.size -> {
                    PersonalPrefs.overrideCategory(this, channel.id, options[picked]); render()
                }
                picked == options.size -> {
                    // The name is trimmed and cut to 80 characters. A blank entry stores "", the
                    // same value the reset entry stores.
                    val input = AppUi.input(this, "Kategori adı")
                    AlertDialog.Builder(this).setTitle("Yeni kategori").setView(input)
                        .setPositiveButton("Kaydet") { _, _ -> PersonalPrefs.overrideCategory(this, channel.id, input.text.toString().trim().take(80)); render() }
                        .setNegativeButton("İptal", null).show()
                }
                else -> { PersonalPrefs.overrideCategory(this, channel.id, ""); render() }
            }
        }.show()
    }
}
