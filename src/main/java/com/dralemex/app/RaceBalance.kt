/*
 * A hit needs the same lane and a vertical distance of at most 0.105 from PLAYER_Y.
 */
package com.dralemex.app

object RaceBalance {
    const val PLAYER_Y = 0.76f
    const val HALF_OVERLAP = 0.105f

    fun hits(opponentLane: Int, opponentY: Float, playerLane: Int): Boolean =
        opponentLane == playerLane && kotlin.math.abs(opponentY - PLAYER_Y) <= HALF_OVERLAP
}
