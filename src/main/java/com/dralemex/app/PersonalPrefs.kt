package com.dralemex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Personal layer: favourites, per-list manual order, user category overrides. */
object PersonalPrefs {
    private const val PREF = "bun_personal_v1"
    private fun prefs(c: Context) = c.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * The set from getStringSet must not be modified, so callers get a copy.
     */
    fun favorites(c: Context): Set<String> =
        prefs(c).getStringSet("favorites", emptySet())?.toSet() ?: emptySet()

    fun toggleFavorite(c: Context, id: String): Boolean {
        // Returns true when the id is now a favourite.
        val s = favorites(c).toMutableSet(); val on = if (id in s) { s.remove(id); false } else { s.add(id); true }
        prefs(c).edit().putStringSet("favorites", s).apply(); return on
    }

    /** Manual order for a list kind; empty when none is saved or it cannot be read. */
    fun order(c: Context, kind: String): List<String> =
        runCatching { val a = JSONArray(prefs(c).getString("order_$kind", "[]"));
            (0 until a.length()).map { a.getString(it) } }.getOrDefault(emptyList())

    fun updateOrder(c: Context, kind: String, ids: List<String>) {
        prefs(c).edit().putString("order_$kind", JSONArray(ids).toString()).apply()
    }

    fun categoryOverrides(c: Context): Map<String, String> =
        runCatching { val o = JSONObject(prefs(c).getString("categories", "{}"));
            // Any parse error yields an empty map.
            o.keys().asSequence().associateWith { o.getString(it) } }.getOrDefault(emptyMap())

    fun overrideCategory(c: Context, id: String, category: String) {
        val o = JSONObject(categoryOverrides(c))
        // A blank category removes the override, so the published category applies again.
        if (category.isBlank()) o.remove(id) else o.put(id, category)
        prefs(c).edit().putString("categories", o.toString()).apply()
    }

    /** Effective category = user override, else the published one, else "Diğer". */
    fun cat(c: Context, ch: Channel): String = categoryOverrides(c)[ch.id] ?: ch.category.ifBlank { "Diğer" }

    /** Apply a saved manual order to a kind's list (new items keep catalogue order at the end). */
    fun sorted(c: Context, items: List<Channel>, kind: String): List<Channel> {
        // If an id appears twice in the saved order, its later position wins.
        val rank = order(c, kind).withIndex().associate { it.value to it.index }
        // Other kinds are dropped. Unranked items sort last, and the stable sort keeps them in
        // catalogue order.
        return items.filter { it.type == kind }.sortedBy { rank[it.id] ?: Int.MAX_VALUE }
    }
}
