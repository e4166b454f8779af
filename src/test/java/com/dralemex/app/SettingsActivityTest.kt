/*
 * Exercises SettingsActivity under Robolectric with Stub.server and WorkManager's test setup. It
 * covers the news alert switch with its permission request and scheduled work, the ringtone picker
 * and the theme switch. It also covers the channel editor's ordering, favourites, category
 * overrides, search and paging. The last test calls PersonalPrefs directly to pin down stored
 * order, favourites and overrides, corrupt stored JSON included.
 */
package com.dralemex.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val ui = app.getSharedPreferences("sivas_ui", 0)

    @Before fun setUp() {
        Stub.server
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }
    @After fun tearDown() = WorkManagerTestInitHelper.closeWorkDatabase()

    private fun root(a: Activity): View = a.findViewById(android.R.id.content)
    /**
     * single() fails the test if the description is missing or repeated.
     */
    private fun toggle(a: Activity, title: String) = root(a).all().filterIsInstance<Switch>().single { it.contentDescription == title }
    private fun openSettings(): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        root(main).byText("Ayar").performClick()
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test fun alertsSoundAndThemeSettingsTakeEffect() {
        val s = openSettings()
        toggle(s, "Yeni haber bildirimi").performClick()
        val ask = shadowOf(s).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The shadow grant comes first, then the result is delivered as the system dialog would.
        s.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Yeni haber bildirimleri açıldı" }
        // Turning alerts on stores the newest id, 101, and enqueues the unique sivas-new-posts
        // work.
        assertEquals(101, ui.getInt("news_last_id", 0))
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("sivas-new-posts").get().single().state)
        assertTrue(toggle(s, "Yeni haber bildirimi").isChecked)

        root(s).byText("Seç").performClick()
        val picker = shadowOf(s).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
        val tone = Uri.parse("content://media/internal/audio/media/7")
        // The uri returned through receiveResult is stored as news_sound.
        shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
        assertEquals(tone.toString(), ui.getString("news_sound", null))

        val light = AppUi.light(s)
        toggle(s, "Aydınlık tema").performClick()
        // The switch flips whatever theme AppUi.light reported before the tap.
        assertEquals(!light, ui.getBoolean("light", true))
    }

    private fun editor(): Activity = openSettings().also { s ->
        waitUntil { "4 televizyon · 4 radyo · 0 favori" in root(s).texts() }
        root(s).byText("Kanalları düzenle  ▼").performClick()
    }
    /**
     * Keeps only known channel names in screen order, so the result reads as the editor's current
     * list.
     */
    private fun names(s: Activity) = root(s).texts().filter { t -> t in setOf("Sivas Kent TV", "Kızılırmak TV", "Cumhuriyet Üniversitesi TV", "Divriği TV", "Sivas FM", "Yıldız Radyo", "Kangal Radyo", "Zara FM") }
    private fun tap(s: Activity, description: String) = root(s).all().first { it.contentDescription == description }.performClick()
    private fun category(s: Activity, channel: String) = (root(s).all().first { it.contentDescription == "$channel kategorisini değiştir" } as TextView).text.toString()

    @Test fun channelEditorOrdersFavoursRecategorisesAndSearches() {
        val s = editor()
        assertEquals(listOf("Sivas Kent TV", "Kızılırmak TV", "Cumhuriyet Üniversitesi TV", "Divriği TV"), names(s))
        // Moving the first row up and the last row down change nothing; the next two taps give the
        // order asserted below, stored by id as tv2, tv1, tv4, tv3.
        tap(s, "Sivas Kent TV yukarı"); tap(s, "Divriği TV aşağı")
        tap(s, "Sivas Kent TV aşağı"); tap(s, "Divriği TV yukarı")
        assertEquals(listOf("Kızılırmak TV", "Sivas Kent TV", "Divriği TV", "Cumhuriyet Üniversitesi TV"), names(s))
        assertEquals(listOf("tv2", "tv1", "tv4", "tv3"), PersonalPrefs.order(s, "tv"))
        tap(s, "Divriği TV favori")
        assertEquals(setOf("tv4"), PersonalPrefs.favorites(s))
        assertTrue(root(s).all().any { it.contentDescription == "Divriği TV favori" && (it as TextView).text == "★" })

        tap(s, "Divriği TV kategorisini değiştir")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8)
        assertEquals("Spor", category(s, "Divriği TV"))
        tap(s, "Divriği TV kategorisini değiştir")
        val options = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items
        assertEquals(listOf("Haber", "Çocuk", "Ulusal", "Yerel", "Müzik", "Belgesel", "Dini", "Yabancı", "Spor", "Diğer", "Eğitim", "Türkü", "Yeni kategori…", "Sunucu kategorisine dön"), options.map { it.toString() })
        // options.size - 2 is the new-category entry, which opens a naming dialog; the typed name
        // is trimmed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(options.size - 2)
        val named = ShadowAlertDialog.getLatestAlertDialog()
        named.window!!.decorView.all().filterIsInstance<EditText>().single().setText("  Belediye  ")
        named.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the positive button queued before the label is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Belediye", category(s, "Divriği TV"))
        tap(s, "Divriği TV kategorisini değiştir")
        // options was read before the custom category existed; adding it lengthens the list by
        // one, so index options.size is now the last entry, which returns to the server category,
        // Yerel.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(options.size)
        assertEquals("Yerel", category(s, "Divriği TV"))

        root(s).byText("↺ Sunucu sıralamasına dön").performClick()
        assertEquals(listOf("Sivas Kent TV", "Kızılırmak TV", "Cumhuriyet Üniversitesi TV", "Divriği TV"), names(s))
        root(s).byText("♫ Radyo").performClick()
        assertEquals(listOf("Sivas FM", "Yıldız Radyo", "Kangal Radyo", "Zara FM"), names(s))
        // The search matches fm against FM names regardless of case and only within the radio tab,
        // so tv finds nothing there.
        root(s).all().filterIsInstance<EditText>().single().setText("fm")
        assertEquals(listOf("Sivas FM", "Zara FM"), names(s))
        root(s).all().filterIsInstance<EditText>().single().setText("tv")
        assertTrue("Bu isimde kanal bulunamadı." in root(s).texts())
    }

    @Test fun editorShowsThirtyRowsAndMoreOnScroll() {
        val list = JSONArray((1..45).map { JSONObject().put("id", "k$it").put("name", "Kanal $it").put("stream_url", "http://x/$it.m3u8").put("type", "tv") })
        // Seeds the cached server answer with 45 TV channels.
        app.getSharedPreferences("bun_server_cache", 0).edit().putString("last_json", JSONObject().put("status_source", "https://channels.example/kanal/").put("channels", list).toString()).commit()
        val server = System.getProperty("sivas.server")
        // The server does not answer while Settings opens, so the 45 counted channels come from
        // the cache; finally restores the property.
        System.setProperty("sivas.server", "http://127.0.0.1:9")
        val s = try {
            openSettings().also { s -> waitUntil { "45 televizyon · 0 radyo · 0 favori" in root(s).texts() } }
        } finally { System.setProperty("sivas.server", server) }
        root(s).byText("Kanalları düzenle  ▼").performClick()
        fun rows() = root(s).texts().count { it.matches(Regex("Kanal \\d+")) }
        // The editor first shows 30 rows and a hint naming the other 15.
        assertEquals(30, rows())
        assertTrue("15 kayıt daha · Aşağı kaydırın" in root(s).texts())
        val scroller = root(s).all().filterIsInstance<ScrollView>().single()
        // Once the content is over 1000 dp taller than the viewport, scrolling to its bottom
        // brings in the rest.
        waitUntil { scroller.getChildAt(0).height - scroller.height > AppUi.dp(s, 1000) }
        scroller.scrollTo(0, scroller.getChildAt(0).height)
        waitUntil { rows() == 45 }
    }

    @Test fun personalPrefsRules() {
        val tv = listOf("a", "b", "c", "d").map { Channel(it, it, "", "tv", if (it == "d") "" else "Yerel", "online") }
        val all = tv + Channel("r", "r", "", "radio", "Müzik", "online")
        // The order names an unknown id x and repeats c; sorting puts a then c first, then the
        // unlisted b and d in their given order.
        PersonalPrefs.updateOrder(app, "tv", listOf("c", "x", "a", "c"))
        assertEquals(listOf("a", "c", "b", "d"), PersonalPrefs.sorted(app, all, "tv").map { it.id })
        assertEquals(listOf("r"), PersonalPrefs.sorted(app, all, "radio").map { it.id })
        // Corrupt stored JSON reads back as an empty order and no overrides instead of throwing.
        app.getSharedPreferences("bun_personal_v1", 0).edit().putString("order_tv", "{bozuk").putString("categories", "[").commit()
        assertEquals(emptyList<String>(), PersonalPrefs.order(app, "tv"))
        assertEquals(emptyMap<String, String>(), PersonalPrefs.categoryOverrides(app))
        // toggleFavorite returns the new state: a on, b on, then a off, leaving only b.
        assertEquals(true, PersonalPrefs.toggleFavorite(app, "a"))
        assertEquals(true, PersonalPrefs.toggleFavorite(app, "b"))
        assertEquals(false, PersonalPrefs.toggleFavorite(app, "a"))
        assertEquals(setOf("b"), PersonalPrefs.favorites(app))
        PersonalPrefs.overrideCategory(app, "a", "Spor"); PersonalPrefs.overrideCategory(app, "b", "Haber")
        // A blank category clears a's override, so a shows its own Yerel, b its override, and d,
        // with an empty category, Diğer.
        PersonalPrefs.overrideCategory(app, "a", " ")
        assertEquals(listOf("Yerel", "Haber", "Diğer"), listOf(tv[0], tv[1], tv[3]).map { PersonalPrefs.cat(app, it) })
    }
}
