/*
 * Holds one news post: text, date, image, link, categories and optional media lists.
 */
package com.dralemex.app

data class Article(
    val id: Int,
    val title: String,
    val excerpt: String,
    val content: String,
    val date: String,
    val image: String,
    val url: String,
    val categories: List<NewsCategory>,
    val commentsOpen: Boolean,
    val images: List<String> = emptyList(),
    val videos: List<String> = emptyList()
)
