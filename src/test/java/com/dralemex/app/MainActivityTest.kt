/*
 * Starts MainActivity against the stub server and checks the home header, the five menu entries in
 * order, and that the news heading eventually appears.
 */
package com.dralemex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startsWithHeaderAndFiveEntryMenu() {
        Stub.server
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<android.view.View>(android.R.id.content)
        assertTrue(root.all().any { it.contentDescription == "Sivas Duysun ana sayfa" })
        // Entries are matched by content description, and their texts must equal those
        // descriptions in this exact order.
        assertEquals(listOf("Menü", "Medya", "Yarışma", "Oyun", "Ayar"), root.all().filter { it.contentDescription in setOf("Menü", "Medya", "Yarışma", "Oyun", "Ayar") }.map { (it as android.widget.TextView).text.toString() })
        waitUntil { "GÜNCEL HABERLER" in root.texts() }
    }
}
