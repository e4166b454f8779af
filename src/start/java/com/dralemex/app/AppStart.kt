package com.dralemex.app

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/**
 * The app's start on this machine (the README's start command), not a test: starts the stub
 * server, launches the manifest's launcher activity under Robolectric with sivas.server pointing
 * at it, lets the feed load and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        val server = StubServer().start()
        System.setProperty("sivas.server", server.url)
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        val screen = activity.findViewById<android.view.View>(android.R.id.content)
        waitUntil { screen.texts().any { it == "GÜNCEL HABERLER" || it == "Tekrar dene" } && screen.texts().none { it.endsWith("--°") } }
        println("== ${activity.javaClass.simpleName} (stub server ${server.url})")
        screen.all().forEach { v -> (v as? android.widget.TextView)?.text?.takeIf { it.isNotBlank() }?.let { println(it) } ?: v.contentDescription?.takeIf { v is android.widget.ImageView }?.let { println("[$it]") } }
        server.stop()
    }
}
