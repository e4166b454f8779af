/*
 * Holds one news category with its id, name and count.
 */
package com.dralemex.app

data class NewsCategory(
    val id: Int,
    val name: String,
    val count: Int
)
