/*
 * The level rises every 18 seconds, capped at 8, which raises both speed and the gap required
 * before spawning; e.g. 40 seconds gives level 3, speed 0.86 and gap 1.01.
 */
package com.dralemex.app

object RunnerBalance {
    const val SPAWN_X = 1.12f
    const val CHARACTER_HEIGHT_FRACTION = 0.205f
    const val JUMP_DRAW_SCALE = 0.49f

    fun level(seconds: Float): Int = ((seconds.coerceAtLeast(0f) / 18f).toInt() + 1).coerceIn(1, 8)
    fun speed(level: Int): Float = 0.62f + ((level.coerceIn(1, 8) - 1) * 0.12f)
    fun minimumClearGap(level: Int): Float =
        0.96f + ((level.coerceIn(1, 8) - 1) * 0.025f)

    fun canSpawn(lastX: Float, lastWidth: Float, level: Int): Boolean =
        SPAWN_X - (lastX + lastWidth) >= minimumClearGap(level)
}
