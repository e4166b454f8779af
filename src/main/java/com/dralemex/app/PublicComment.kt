package com.dralemex.app

/** Herkese açık yorum. */
data class PublicComment(val name: String, val content: String, val date: String)
