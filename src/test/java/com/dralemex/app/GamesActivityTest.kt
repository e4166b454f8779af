/*
 * Walks GamesActivity from MainActivity's "Oyun" entry through all five ArcadeEngine modes,
 * starting each from its card and driving it with on-screen buttons, board touches and the back
 * key. Engine state is read by reflection from the private "game" field, which is null once a game
 * is left. frames() advances the main looper 100 ms so posted frame work runs. render() draws the
 * decor view into a bitmap, because Robolectric lays out but never draws, and the test draws
 * before checking sounds and score text. One activity instance carries all the games, so best
 * scores can be checked on the cards at the end.
 */
package com.dralemex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.SoundPool
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.dralemex.app.ArcadeEngine.Mode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GamesActivityTest {
    private lateinit var act: GamesActivity
    private val root get() = act.findViewById<View>(android.R.id.content)
    /**
     * Only fields declared directly on the receiver's class are found. An inherited or misspelled
     * name throws NoSuchFieldException.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
    private val engine get() = act.field("game") as ArcadeEngine?
    private fun jumpSounds() = shadowOf(act.field("sound")!!.field("pool") as SoundPool).getResourcePlaybacks(R.raw.game_jump).size
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun tap(text: String) { root.byText(text).performClick(); frames() }
    private fun card(mode: Mode) = root.all().first { it.contentDescription == mode.title + " oyununu başlat" }
    /**
     * Starting a game takes one card click plus a frame pass. The engine must then exist and
     * report the chosen mode, or the !! throws.
     */
    private fun start(mode: Mode): ArcadeEngine { card(mode).performClick(); frames(); return engine!!.also { assertEquals(mode, it.mode) } }
    private fun board() = root.all().first { it.javaClass.simpleName == "BoardView" }
    /** Centre colour of each picture that the board loaded from assets/arcade. */
    private fun art(name: String) = (board().field(name) as List<*>).map { (it as Bitmap).run { getPixel(width / 2, height / 2) } }
    private fun score() = root.texts().first { it.startsWith("PUAN") }
    /** Robolectric lays views out but never draws them; a frame is drawn here as the host would. */
    private fun render() { act.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }; frames() }

    @Test fun oyunMenuOpensFiveGamesWhoseControlsDriveTheEngineAndKeepTheBest() {
        Stub.server
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(android.R.id.content).all().first { it.contentDescription == "Oyun" }.performClick()
        act = Robolectric.buildActivity(GamesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        Mode.values().forEach { assertTrue(card(it).texts().containsAll(listOf(it.title, "REKOR 0"))) }

        var e = start(Mode.JUMP)
        assertEquals(listOf(List(6) { 0xFF4FC3F7.toInt() }, List(3) { 0xFFFF7A2F.toInt() }), listOf(art("runners"), art("obstacles")))
        // One jump followed by a 0.05 s tick must lift playerY above 0.
        tap("▲ ZIPLA"); e.tick(.05f); assertTrue(e.playerY > 0f)
        render(); assertEquals(1, jumpSounds())
        // While paused, a drawn frame must leave runningTime unchanged.
        tap("Ⅱ Duraklat"); assertTrue(e.paused); val t = e.runningTime; render(); assertEquals(t, e.runningTime)
        tap("▶ Devam"); assertFalse(e.paused)
        val prefs = act.getSharedPreferences("sivas_arcade", 0)
        // The sound button stores sound_enabled in the sivas_arcade preferences, and its label
        // switches between "♫ Açık" and "♫ Kapalı".
        tap("♫ Açık"); assertFalse(prefs.getBoolean("sound_enabled", true))
        // Restart replaces the engine object instead of resetting it. The next jump leaves the
        // count at 1 because sound was turned off above.
        tap("↻ Yeniden başlat"); assertNotSame(e, engine); assertEquals(0f, engine!!.playerY)
        tap("▲ ZIPLA"); render(); assertTrue(engine!!.playerY > 0f); assertEquals(1, jumpSounds())
        tap("♫ Kapalı"); assertTrue(prefs.getBoolean("sound_enabled", false))
        tap("← Sayfaya Dön"); assertNull(engine)

        e = start(Mode.SNAKE)
        // Four 0.06 s ticks move the head to Cell(8, 11) after ↑. After ← it reaches Cell(7, 11),
        // one column left.
        tap("↑"); repeat(4) { e.tick(.06f) }; assertEquals(ArcadeEngine.Cell(8, 11), e.snake.first())
        tap("←"); repeat(4) { e.tick(.06f) }; assertEquals(ArcadeEngine.Cell(7, 11), e.snake.first())
        tap("← Sayfaya Dön")

        e = start(Mode.BALLOONS)
        repeat(30) { e.tick(.06f) }
        val board = board()
        val b = e.balloons.first(); val count = e.balloons.size
        // Balloon positions are fractions of the board, so they are scaled by its width and
        // height. DOWN followed by UP at that point makes one tap, worth 10 points.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { board.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, b.x * board.width, b.y * board.height, 0)) }
        render()
        assertEquals(10, e.score); assertEquals(count - 1, e.balloons.size); assertEquals("PUAN 10   ♥ 3", score())
        tap("← Sayfaya Dön")

        e = start(Mode.BLOCKS)
        // Pieces are dropped until the current one is not the 2×2 square, because rotating a
        // square keeps its cells and the ↻ check below would fail.
        while (e.piece.toSet() == setOf(ArcadeEngine.Cell(0, 0), ArcadeEngine.Cell(1, 0), ArcadeEngine.Cell(0, 1), ArcadeEngine.Cell(1, 1))) tap("⇩")
        // One ← takes pieceX to 2, so the piece started at 3; two → then reach 4.
        tap("←"); assertEquals(2, e.pieceX); tap("→"); tap("→"); assertEquals(4, e.pieceX)
        val piece = e.piece; tap("↻"); assertNotEquals(piece, e.piece)
        // Up to 60 drops fill the well. The guard stops tapping once the game is over.
        repeat(60) { if (!e.gameOver) tap("⇩") }
        render()
        assertTrue(e.gameOver); assertTrue(e.score > 0); assertEquals("PUAN " + e.score, score())
        val best = e.score
        tap("← Sayfaya Dön")

        e = start(Mode.RACE)
        assertEquals(listOf(0xFFE53935, 0xFF3D7BFF, 0xFFC5CBD3).map { it.toInt() }, art("raceCars"))
        tap("◀ SOLA GEÇ"); assertEquals(0, e.raceLane); tap("SAĞA GEÇ ▶"); tap("SAĞA GEÇ ▶"); assertEquals(2, e.raceLane)
        // A full back-key press during a game leaves the game, so the field becomes null, but the
        // activity does not finish.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { act.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        frames(); assertNull(engine); assertFalse(act.isFinishing)
        // The blocks best score, kept in best before leaving, must show on its card as "REKOR n".
        assertTrue(card(Mode.BLOCKS).texts().contains("REKOR $best"))
    }
}
