/*
 * Holds one channel entry as id, name, url, type, category and status strings.
 */
package com.dralemex.app

data class Channel(
    val id: String,
    val name: String,
    val url: String,
    val type: String,
    val category: String,
    val status: String
)
