package com.dralemex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The stub server (stubs/), started once per test class loader, with the app pointed at it. */
object Stub {
    val server: StubServer by lazy { StubServer().start().also { System.setProperty("sivas.server", it.url) } }
}

/** Runs the main looper (and its clock) until [done] holds; the app's calls finish on IO threads. */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Every view under this one, depth first. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }
/** The first TextView whose text is [text]. */
fun View.byText(text: String): TextView = all().filterIsInstance<TextView>().first { it.text.toString() == text }
