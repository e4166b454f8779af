/*
 * Builds a wa.me link to a fixed number with a prefilled message, and opens it from an activity.
 */
package com.dralemex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri

object WhatsAppContact {
    const val NUMBER = "905550000000"

    fun url(message: String): Uri = Uri.Builder()
        .scheme("https")
        .authority("wa.me")
        .appendPath(NUMBER)
        .appendQueryParameter("text", message.take(2_800))
        .build()

    fun open(activity: Activity, message: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, url(message)))
        } catch (e: Exception) {
            AppUi.toast(activity, "WhatsApp bağlantısı açılamadı.")
        }
    }
}
