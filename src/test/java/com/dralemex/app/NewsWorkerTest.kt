/*
 * Runs NewsWorker under Robolectric against Stub.server, whose newest article these tests expect
 * to have id 101. Each case seeds the sivas_ui preferences the worker reads (notify flag, last
 * seen id, sound). It then runs the worker directly or through WorkManager's test driver and
 * checks the posted notifications and whether news_last_id moved.
 */
package com.dralemex.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsWorkerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("sivas_ui", 0)
    /**
     * A getter, so each check sees the notifications posted up to that moment.
     */
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun setUp() {
        // Read only for its side effect, so the Stub object is initialised before any worker
        // contacts the server.
        Stub.server
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }
    @After fun tearDown() = WorkManagerTestInitHelper.closeWorkDatabase()

    private fun run(notify: Boolean, lastId: Int): Result {
        // commit() writes synchronously, so the worker built on the next line already sees these
        // values.
        prefs.edit().putBoolean("news_notify", notify).putInt("news_last_id", lastId).commit()
        return runBlocking { TestListenableWorkerBuilder<NewsWorker>(app).build().doWork() }
    }

    @Test fun scheduledWorkerPostsOneNotificationOpeningTheNewerArticle() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().putInt("news_last_id", 100).commit()
        NewsWorker.setEnabled(app, true)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sivas-new-posts").get().single()
        // Marking all constraints met is what lets the test driver run the enqueued unique work.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        waitUntil { notes.isNotEmpty() && prefs.getInt("news_last_id", 0) == 101 }
        val note = notes.single()
        assertEquals("Sivas Duysun · Yeni haber", note.extras.getString("android.title"))
        val open = shadowOf(note.contentIntent).savedIntent
        assertEquals(ArticleActivity::class.java.name, open.component!!.className)
        assertEquals(101, open.getIntExtra("post_id", 0))
    }

    @Test fun notifiesOnlyWhenOnNewerAndPermitted() {
        // With notifications off the worker still succeeds but leaves the last id at 100.
        assertEquals(Result.success(), run(notify = false, lastId = 100))
        assertEquals(100, prefs.getInt("news_last_id", 0))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // From a last id of 0 the id advances to 101, yet the empty check below shows nothing was
        // posted.
        assertEquals(Result.success(), run(notify = true, lastId = 0))
        assertEquals(101, prefs.getInt("news_last_id", 0))
        run(notify = true, lastId = 101)
        assertTrue(notes.isEmpty())
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Without the permission the id still advances to 101 but no notification appears.
        run(notify = true, lastId = 100)
        assertEquals(101, prefs.getInt("news_last_id", 0))
        assertTrue(notes.isEmpty())
    }

    @Test fun silentSoundUsesItsOwnSoundlessChannelAndServerErrorRetries() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().putString("news_sound", "silent").commit()
        run(notify = true, lastId = 100)
        // The silent setting uses a channel whose sound is null.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(notes.single().channelId)
        assertNull(channel.sound)
        val server = System.getProperty("sivas.server")
        System.setProperty("sivas.server", "http://127.0.0.1:9")
        // With the server property pointed at a local port that does not answer, the worker asks
        // for a retry and the last id stays 100; finally restores the property for later tests.
        try { assertEquals(Result.retry(), run(notify = true, lastId = 100)) } finally { System.setProperty("sivas.server", server) }
        assertEquals(100, prefs.getInt("news_last_id", 0))
    }
}
