/*
 * Checks for a newly published article in the background while the "news_notify" preference is on,
 * and posts one notification when the newest article's id differs from the last one stored.
 * setEnabled writes that flag and schedules or cancels a single unique periodic job. Each doWork
 * run reads the flag, fetches the newest article, stores its id in "news_last_id" and passes new
 * ones to showNews. showNews builds a channel for the chosen sound and an intent that opens
 * ArticleActivity.
 */
package com.dralemex.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Her 15 dk'da yeni yayınlanan haber varsa tek bildirim atar (açıksa). Garanti aralık Android'in işidir. */
class NewsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("sivas_ui", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("news_notify", false)) return Result.success()
        // If the fetch throws, WorkManager is asked to retry later; a null result ends the run as
        // success with nothing stored.
        val latest = try { NewsRepository.latest() } catch (e: Exception) { return Result.retry() } ?: return Result.success()
        return try {
            val seen = prefs.getInt("news_last_id", 0)
            // The id is stored before the comparison, so a retry after an exception in showNews
            // reads a matching id and does not announce the same article again.
            prefs.edit().putInt("news_last_id", latest.id).apply()
            // seen==0 → ilk kurulum: baseline kur, yığılmış eski haber bildirimi atma.
            if (seen != 0 && seen != latest.id) showNews(latest)
            Result.success()
        } catch (e: Exception) { Result.retry() }
    }

    private fun showNews(post: Article) {
        // On API 33 and above without the notification permission this returns silently, and since
        // the id is already stored, this article is never announced later.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(applicationContext,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // Yeni-haber sesi kullanıcı seçimiyle: sabit bildirim kanalına gömülemez → seçime özel kanal.
        val pref = applicationContext.getSharedPreferences("sivas_ui", Context.MODE_PRIVATE)
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        // "default" maps to the system notification tone and "silent" to no sound; any other value
        // is parsed as a sound URI.
        val soundPref = pref.getString("news_sound", "default") ?: "default"
        val sound = when (soundPref) {
            "default" -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            "silent" -> null
            else -> Uri.parse(soundPref)
        }
        // Kanal sesi değiştirilemez (OS kuralı) — her ses seçimi için ayrı kanal kimliği.
        val channelId = "sivas_news_" + soundPref.hashCode().toString().replace('-', 'n')
        val ch = NotificationChannel(channelId, "Yeni haberler", NotificationManager.IMPORTANCE_DEFAULT)
        ch.description = "Sivas Duysun yeni yayımlanan haberleri"
        ch.setSound(sound, if (sound != null) AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build() else null)
        nm.createNotificationChannel(ch)
        val open = Intent(applicationContext, ArticleActivity::class.java).putExtra("post_id", post.id)
        // The post id serves as both the request code and the notification id, so each article
        // gets its own PendingIntent and notification slot.
        val pi = PendingIntent.getActivity(applicationContext, post.id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val note = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Sivas Duysun · Yeni haber")
            .setContentText(AppUi.plain(post.title))
            .setStyle(NotificationCompat.BigTextStyle().bigText(AppUi.plain(post.title)))
            .setAutoCancel(true).setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT).build()
        nm.notify(post.id, note)
    }

    companion object {
        /** Ayar açılıp kapandığında çağrılır: periyodik işi kurar ya da iptal eder. */
        fun setEnabled(context: Context, enabled: Boolean) {
            // The flag is written first because doWork checks it on every run.
            context.getSharedPreferences("sivas_ui", Context.MODE_PRIVATE).edit().putBoolean("news_notify", enabled).apply()
            val wm = WorkManager.getInstance(context)
            if (!enabled) { wm.cancelUniqueWork("sivas-new-posts"); return }
            // Runs wait for a connected network; 15 minutes is the shortest period WorkManager
            // allows.
            val req = PeriodicWorkRequest.Builder(NewsWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already scheduled job untouched, so calling this again with true does
            // not reset its timing.
            wm.enqueueUniquePeriodicWork("sivas-new-posts", ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
