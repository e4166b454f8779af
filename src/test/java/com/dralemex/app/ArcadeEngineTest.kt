/*
 * Drives ArcadeEngine through its five modes with fixed tick steps, checking the state each tick
 * leaves: positions, score, lives, game-over and the queued events. Situations are set up by
 * editing the engine's public lists (hurdles, balloons, rivals, board) and then ticking a small
 * step, so each assertion pins one rule. Every takeEvents check expects only the events since the
 * previous call, so the queue is treated as drained on each read.
 */
package com.dralemex.app

import com.dralemex.app.ArcadeEngine.Balloon
import com.dralemex.app.ArcadeEngine.Cell
import com.dralemex.app.ArcadeEngine.Event
import com.dralemex.app.ArcadeEngine.Hurdle
import com.dralemex.app.ArcadeEngine.Mode
import com.dralemex.app.ArcadeEngine.Rival
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ArcadeEngineTest {
    /**
     * Ticks a fixed step a rounded number of times: run(1.3f) at .05 gives (26 + .5).toInt() = 26
     * ticks, and the .5 keeps a float quotient just under a whole number from losing a tick.
     */
    private fun ArcadeEngine.run(seconds: Float, step: Float = .05f) = repeat((seconds / step + .5f).toInt()) { tick(step) }

    /**
     * A second jump while airborne emits nothing; the arc peaks near .82 and lasts about 1.32 s,
     * counting the first .05 tick.
     */
    @Test fun jumpArcHurdleScoringHitsAndSpawnGap() {
        val e = ArcadeEngine(Mode.JUMP)
        e.jump(); e.tick(.05f); e.jump()
        assertEquals(listOf(Event.JUMP), e.takeEvents())
        var peak = 0f; var air = .05f
        while (e.playerY > 0f) { peak = maxOf(peak, e.playerY); e.tick(.01f); air += .01f }
        assertEquals(.82f, peak, .02f); assertEquals(1.32f, air, .05f)

        // A hurdle already behind the player is cleared on the next tick, scores 5 and is removed.
        e.hurdles.clear(); e.hurdles += Hurdle(-.1f, .15f, .12f); e.tick(.05f)
        assertEquals(5, e.score); assertTrue(e.hurdles.isEmpty()); assertEquals(listOf(Event.SCORE), e.takeEvents())
        // A hurdle at .2 reaches the grounded player within half a second, costing one of three
        // lives and scoring nothing.
        e.hurdles += Hurdle(.2f, .15f, .12f); e.tick(.01f); e.tick(.5f)
        assertEquals(2, e.lives); assertEquals(5, e.score); assertEquals(listOf(Event.HIT), e.takeEvents())
        // Jumping and ticking .2 s first puts the player in the air as the hurdle passes, so it
        // scores 5 instead of hitting.
        e.jump(); repeat(4) { e.tick(.05f) }
        e.hurdles += Hurdle(.2f, .15f, .12f); e.tick(.01f)
        while (e.playerY > 0f) e.tick(.05f)
        assertEquals(2, e.lives); assertEquals(10, e.score); assertEquals(listOf(Event.JUMP, Event.SCORE), e.takeEvents())
        // Two hurdles on one tick take both remaining lives, from 2 to 0, with a single HIT
        // followed by GAME_OVER.
        e.hurdles.clear(); repeat(2) { e.hurdles += Hurdle(.2f, .15f, .12f) }; e.tick(.01f)
        assertTrue(e.gameOver); assertEquals(0, e.lives); assertEquals(listOf(Event.HIT, Event.GAME_OVER), e.takeEvents())
        // After game over, tick no longer advances runningTime and jump emits nothing.
        val t = e.runningTime; e.tick(.05f); e.jump(); assertEquals(t, e.runningTime); assertTrue(e.takeEvents().isEmpty())

        // A zero-width hurdle at .9 stays alone for 1.3 s; within the next .2 s a second one
        // appears near SPAWN_X, and neither costs a life.
        val g = ArcadeEngine(Mode.JUMP)
        g.hurdles += Hurdle(.9f, .15f, 0f); g.run(1.3f)
        assertEquals(1, g.hurdles.size)
        g.run(.2f)
        assertEquals(2, g.hurdles.size); assertEquals(RunnerBalance.SPAWN_X, g.hurdles[1].x, .04f)
        assertEquals(3, g.lives)
    }

    @Test fun snakeTurnsEatsGrowsAndDiesOnWallsAndItself() {
        val e = ArcadeEngine(Mode.SNAKE)
        var dir = 1
        // Turns, then advances four .06 ticks, which is one cell. dir mirrors the engine's heading
        // and ignores a reverse turn, one where (d + 2) % 4 equals dir.
        fun go(d: Int) { e.turn(d); if ((d + 2) % 4 != dir) dir = d; repeat(4) { e.tick(.06f) } }
        // Steers toward the food, sidestepping when the direct way would be a reverse turn, until
        // the score changes; every step must leave the snake alive.
        fun eat() {
            val s = e.score
            while (e.score == s) {
                val h = e.snake.first(); val f = e.food
                val want = when { f.x > h.x -> 1; f.x < h.x -> 3; f.y > h.y -> 2; else -> 0 }
                go(if ((want + 2) % 4 == dir) (want + 1) % 4 else want); assertFalse(e.gameOver)
            }
        }
        // Turning left while heading right is refused, so after one step the head has moved from
        // (8, 12) to (9, 12).
        go(3); assertEquals(Cell(9, 12), e.snake.first())
        eat()
        // Food is worth 10 and grows the snake to 4 cells, and new food never lands on the body.
        assertEquals(10, e.score); assertEquals(4, e.snake.size); assertTrue(Event.EAT in e.takeEvents()); assertFalse(e.food in e.snake)
        // Four right turns trace a 2x2 loop; at 4 cells the head keeps following the vacated tail
        // without colliding.
        repeat(4) { go((dir + 1) % 4) }
        assertFalse(e.gameOver); assertEquals(4, e.snake.size)
        // At 5 cells, the same tight loop runs into the body within three turns.
        eat(); repeat(3) { go((dir + 1) % 4) }
        assertTrue(e.gameOver); assertTrue(Event.GAME_OVER in e.takeEvents())

        val w = ArcadeEngine(Mode.SNAKE)
        // Going up from row 12 takes 12 steps to reach row 0.
        w.turn(0); repeat(12) { repeat(4) { w.tick(.06f) } }
        assertEquals(Cell(8, 0), w.snake.first()); assertFalse(w.gameOver)
        // The next step would leave the grid, so the game ends with the head left at (8, 0).
        repeat(4) { w.tick(.06f) }
        assertTrue(w.gameOver); assertEquals(Cell(8, 0), w.snake.first())
    }

    @Test fun balloonsPopOnlyNearAndEscapesCostLives() {
        val e = ArcadeEngine(Mode.BALLOONS)
        // Within .6 s exactly one balloon has spawned, kept inside the side edges by its radius.
        e.run(.6f)
        val b = e.balloons.single()
        assertTrue(b.x >= b.r && b.x <= 1 - b.r); assertTrue(b.y < 1.12f)
        e.balloons.clear(); e.balloons += Balloon(.5f, .5f, .05f, 0f, 1)
        // With radius .05, a pop .061 from the centre misses and one at .059 hits, so the hit area
        // reaches a little beyond r.
        assertFalse(e.pop(.5f + .061f, .5f)); assertTrue(e.pop(.5f + .059f, .5f))
        assertEquals(10, e.score); assertTrue(e.balloons.isEmpty()); assertEquals(listOf(Event.POP), e.takeEvents())
        // A balloon placed at y −.04 escapes on the next tick and costs a life.
        e.balloons += Balloon(.5f, -.04f, .05f, 1f, 1); e.tick(.02f)
        assertEquals(2, e.lives); assertEquals(listOf(Event.HIT), e.takeEvents())
        // Three escaping at once take the last two lives, with one HIT before GAME_OVER.
        repeat(3) { e.balloons += Balloon(.5f, -.04f, .05f, 1f, 1) }; e.tick(.02f)
        assertTrue(e.gameOver); assertEquals(0, e.lives); assertEquals(listOf(Event.HIT, Event.GAME_OVER), e.takeEvents())
        // pop returns false after game over.
        e.balloons += Balloon(.5f, .5f, .05f, 0f, 1); assertFalse(e.pop(.5f, .5f))
    }

    @Test fun blocksMoveWithinWallsFallAndScoreDropsAndClearedLines() {
        val e = ArcadeEngine(Mode.BLOCKS)
        // Ten moves left bring the leftmost cell to column 0 and twelve moves right bring the
        // rightmost to column 9, so moves stop at the walls of a 10-wide board.
        repeat(10) { e.move(-1) }; assertEquals(0, e.pieceX + e.piece.minOf { it.x })
        repeat(12) { e.move(1) }; assertEquals(9, e.pieceX + e.piece.maxOf { it.x })
        // At the right wall, move(-2) changes nothing, so only single-column steps are accepted.
        val x = e.pieceX; e.move(-2); assertEquals(x, e.pieceX)
        // Gravity: 11 ticks of .06 (.66 s) leave pieceY at 0, and two more (.78 s total) lower the
        // piece one row.
        e.run(.66f, .06f); assertEquals(0, e.pieceY); e.run(.12f, .06f); assertEquals(1, e.pieceY)
        val seen = mutableSetOf<Int>()
        repeat(30) {
            if (seen.size == 2) return@repeat
            for (y in 0..19) e.board[y] = IntArray(10)
            e.takeEvents()
            // Fills every cell below where the piece will land, bottom on row 19, leaving only the
            // space it occupies. A row is then full exactly when every column is filled there.
            // lines counts those rows, and left counts the rows above them that stay partly
            // filled.
            val base = 19 - e.piece.maxOf { it.y }; val cols = e.piece.groupBy { e.pieceX + it.x }
            for (c in 0..9) for (r in base..19) if (cols[c]?.none { base + it.y >= r } ?: true) e.board[r][c] = 1
            val left = e.piece.groupBy { it.x }.values.maxOf { cs -> cs.minOf { it.y } }
            val lines = 20 - base - left; val before = e.score; val fall = base - e.pieceY
            e.hardDrop()
            // A hard drop scores 1 per row fallen, 10 for landing and 100 × lines²; for example,
            // falling 17 rows and clearing 2 lines gives 17 + 10 + 400 = 427.
            assertEquals(fall + lines * lines * 100 + 10, e.score - before)
            // Cleared rows vanish and the rows above shift down, so only the bottom left rows
            // still hold cells.
            assertEquals(List(20) { it >= 20 - left }, e.board.map { row -> row.any { it != 0 } })
            assertTrue(e.takeEvents().containsAll(listOf(Event.DROP, Event.CLEAR))); seen += lines
        }
        // Over up to 30 pieces, both a one-line and a two-line clear must occur.
        assertEquals(setOf(1, 2), seen)
        // Hard-dropping without clearing the board stacks pieces until the game ends.
        repeat(40) { if (!e.gameOver) e.hardDrop() }
        assertTrue(e.gameOver); assertTrue(Event.GAME_OVER in e.takeEvents())
        // After game over, hardDrop, move and rotate change nothing and emit nothing.
        val s = e.score; e.hardDrop(); e.move(1); e.rotate(); assertEquals(s, e.score); assertTrue(e.takeEvents().isEmpty())
        val sq = ArcadeEngine(Mode.BLOCKS); val square = setOf(Cell(0, 0), Cell(1, 0), Cell(0, 1), Cell(1, 1))
        // Draws pieces on a cleared board until the 2x2 square comes up.
        while (sq.piece.toSet() != square) { for (y in 0..19) sq.board[y] = IntArray(10); sq.hardDrop() }
        fun cells() = sq.piece.map { Cell(sq.pieceX + it.x, sq.pieceY + it.y) }.toSet()
        // Four rotations keep the square on the same board cells, so it rotates in place.
        val at = cells(); repeat(4) { sq.rotate(); assertEquals(at, cells()) }
    }

    @Test fun raceSteersWithinLanesAndCrashesGiveGraceThenGameOver() {
        val e = ArcadeEngine(Mode.RACE)
        e.raceSteer(-1); e.raceSteer(-1)
        // Steering stops at lane 0, and MOVE is emitted only when the lane actually changes.
        assertEquals(0, e.raceLane); assertEquals(listOf(Event.MOVE), e.takeEvents())
        // Three steps right stop at lane 2, so there are three lanes.
        repeat(3) { e.raceSteer(1) }; assertEquals(2, e.raceLane); e.raceSteer(-1)
        // Speed starts at 105 and grows by 1.1 per second of running.
        e.tick(.05f); assertEquals(105f + .05f * 1.1f, e.raceSpeed, .001f)
        // A rival at 1.12 has passed; the next tick removes it for 20 points, and no life is lost.
        e.rivals += Rival(0, 1.12f, 0, 0f); e.tick(.06f)
        assertEquals(20, e.score); assertTrue(e.rivals.isEmpty()); assertEquals(3, e.lives)
        e.takeEvents()
        // Of two rivals at .7, only the one in the player's lane 1 hits; it is removed, and the
        // lane-0 rival stays.
        e.rivals += Rival(1, .7f, 0, 0f); e.rivals += Rival(0, .7f, 0, 0f); e.tick(.01f)
        assertEquals(2, e.lives); assertTrue(Event.HIT in e.takeEvents()); assertEquals(listOf(0), e.rivals.map { it.lane })
        // Right after a hit, a rival in the player's lane costs no life for 1.1 s, but one life is
        // lost by 1.3 s.
        e.rivals.clear(); e.rivals += Rival(1, .7f, 0, 2.3f); e.run(1.1f)
        assertEquals(2, e.lives)
        e.run(.2f); assertEquals(1, e.lives)
        // After 1.3 s without rivals, a fresh hit at one life ends the game.
        e.rivals.clear(); e.run(1.3f); e.rivals += Rival(1, .7f, 0, 0f); e.tick(.01f)
        assertTrue(e.gameOver); assertEquals(0, e.lives); assertTrue(Event.GAME_OVER in e.takeEvents())
    }

    @Test fun pauseFreezesTimeAndControlsUntilResumedButNotAfterGameOver() {
        val e = ArcadeEngine(Mode.BLOCKS)
        // While paused, a second of ticks leaves runningTime at 0.
        e.togglePause(); e.run(1f)
        val x = e.pieceX; val p = e.piece
        e.move(-1); e.rotate(); e.hardDrop()
        // Controls used while paused change nothing, and no events are queued.
        assertTrue(e.paused); assertEquals(0f, e.runningTime); assertEquals(x, e.pieceX); assertEquals(p, e.piece); assertEquals(0, e.score)
        assertTrue(e.takeEvents().isEmpty())
        // After resuming, move and tick work again.
        e.togglePause(); e.move(-1); assertEquals(x - 1, e.pieceX); e.tick(.05f); assertEquals(.05f, e.runningTime)
        // A turn made while paused is lost: after resuming, the snake still goes right to (9, 12).
        val s = ArcadeEngine(Mode.SNAKE); s.togglePause(); s.turn(0); s.togglePause(); repeat(4) { s.tick(.06f) }
        assertEquals(Cell(9, 12), s.snake.first())
        // A jump while paused is dropped in the same way.
        val j = ArcadeEngine(Mode.JUMP); j.togglePause(); j.jump(); j.togglePause(); j.tick(.05f); assertEquals(0f, j.playerY)
        // Race steering is still accepted while paused.
        val r = ArcadeEngine(Mode.RACE); r.togglePause(); r.raceSteer(1); assertEquals(1, r.raceLane)
        // pop is refused while paused.
        val b = ArcadeEngine(Mode.BALLOONS); b.balloons += Balloon(.5f, .5f, .05f, 0f, 1); b.togglePause(); assertFalse(b.pop(.5f, .5f))
        repeat(60) { if (!e.gameOver) e.hardDrop() }
        // togglePause after game over does not pause.
        e.togglePause(); assertFalse(e.paused)
    }
}
