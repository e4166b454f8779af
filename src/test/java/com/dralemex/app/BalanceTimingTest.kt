/*
 * Pins the pure balance and timing functions at their boundaries: RunnerBalance levels, speed,
 * clear gap and spawn check; RaceBalance's hit window; and QuizTiming's deadline conversion,
 * countdown and progress.
 */
package com.dralemex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BalanceTimingTest {
    @Test fun runnerLevelsSpeedAndSpawnGapAreBoundedPerLevel() {
        // Levels step every 18 s of running time, starting at 1, clamped to 1 below zero and to 8
        // at the top.
        assertEquals(listOf(1, 1, 1, 2, 7, 8, 8), listOf(-5f, 0f, 17.9f, 18f, 125.9f, 126f, 900f).map(RunnerBalance::level))
        assertEquals(.62f, RunnerBalance.speed(0), 1e-5f); assertEquals(.74f, RunnerBalance.speed(2), 1e-5f); assertEquals(1.46f, RunnerBalance.speed(12), 1e-5f)
        assertEquals(.96f, RunnerBalance.minimumClearGap(1), 1e-5f); assertEquals(1.135f, RunnerBalance.minimumClearGap(9), 1e-5f)
        assertTrue(RunnerBalance.canSpawn(0f, .15f, 1)); assertFalse(RunnerBalance.canSpawn(.02f, .15f, 1))
        assertFalse(RunnerBalance.canSpawn(0f, .15f, 8)); assertTrue(RunnerBalance.canSpawn(-.2f, .15f, 8))
    }

    @Test fun raceHitsOnlyInPlayerLaneWithinOverlap() {
        // A hit needs the rival in the player's lane with its position between .66 and .86.
        assertEquals(listOf(false, true, true, true, false), listOf(.64f, .66f, .76f, .86f, .87f).map { RaceBalance.hits(1, it, 1) })
        assertFalse(RaceBalance.hits(0, .76f, 1)); assertFalse(RaceBalance.hits(2, .76f, 1))
    }

    @Test fun quizDeadlineCountdownAndProgress() {
        // now + deadline − server time − half the round trip, rounded down: 1000 + 6000 − 200 =
        // 6800.
        assertEquals(6800L, QuizTiming.dueAt(1000, 4000, 10000, 400))
        assertEquals(6800L, QuizTiming.dueAt(1000, 4000, 10000, 401))
        assertEquals(7000L, QuizTiming.dueAt(1000, 4000, 10000))
        // A negative round trip counts as zero, and a deadline already past gives now.
        assertEquals(7000L, QuizTiming.dueAt(1000, 4000, 10000, -400))
        assertEquals(1000L, QuizTiming.dueAt(1000, 12000, 10000, 400))
        // Remaining seconds round up, so 1 ms left shows 1.
        assertEquals(listOf(0, 0, 1, 1, 2, 15), listOf(9000L, 5000L, 4999L, 4000L, 3999L, -10000L).map { QuizTiming.remainingSeconds(it, 5000) })
        // Percent of the full seconds still left, clamped to 0..100; 0 when seconds are zero or
        // less.
        assertEquals(listOf(100, 50, 0, 100), listOf(0L, 7500L, 20000L, -9000L).map { QuizTiming.progress(it, 15000, 15) })
        assertEquals(0, QuizTiming.progress(0, 15000, 0)); assertEquals(0, QuizTiming.progress(0, 15000, -3))
        assertEquals(33, QuizTiming.progress(2000, 3000, 3))
    }
}
