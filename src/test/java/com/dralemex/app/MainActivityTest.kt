package com.dralemex.app

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startsWithHeaderAndFiveEntryMenu() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val chrome = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        val menu = chrome.getChildAt(1) as android.view.ViewGroup
        assertEquals(listOf("Menü", "Medya", "Yarışma", "Oyun", "Ayar"), (0 until menu.childCount).map { (menu.getChildAt(it) as TextView).text.toString() })
    }
}
