/*
 * Hosts a library of five arcade games and one game screen, swapping both in and out of the same
 * `area` container below the app chrome. `showLibrary` builds tappable cards, and a card's tap
 * calls `launch`. `launch` creates a fresh `ArcadeEngine`, switches to fullscreen and stacks a top
 * bar, a `BoardView` and mode-specific controls. `BoardView` drives the engine from `onDraw`: each
 * frame ticks it with a clamped delta, plays its queued sound events, draws the current mode and
 * re-posts itself while play continues. Score changes flow back through a posted `onScore`
 * callback that updates the label and stores a per-mode best in `SharedPreferences`. Both screens
 * call `stopCurrentGame` before replacing views, so the old board stops animating and its late
 * callbacks are ignored.
 */
package com.dralemex.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Klasik oyun salonu: sayfa açık kalır, tüm animasyon tek rahatsız etmeyen Canvas'ta çizilir. */
class GamesActivity : ComponentActivity() {
    /**
     * Binds a mode to its cover drawable, a description and an accent colour; the accent tints the
     * card's play label.
     */
    private data class Entry(val mode: ArcadeEngine.Mode, val image: Int, val note: String, val accent: Int)
    /**
     * One particle explosion: its centre in view pixels, its start time from `System.nanoTime()`
     * and its colour. `drawBursts` expands it and drops it after half a second.
     */
    private data class Burst(val x: Float, val y: Float, val startedNs: Long, val color: Int)

    /**
     * Lazy, so the preferences file opens on the first record lookup or save, after the activity
     * has a context. Keys have the form "best_" plus the mode name.
     */
    private val scores: SharedPreferences by lazy { getSharedPreferences("sivas_arcade_scores", Context.MODE_PRIVATE) }
    /**
     * Order matters: `showLibrary` renders index 0 as the large card and lays out indices 1–2 and
     * 3–4 as two-card rows, so adding or removing entries changes those `subList` bounds.
     */
    private val entries = listOf(
        Entry(ArcadeEngine.Mode.JUMP, R.drawable.game_runner_cover, "Küçük koşucu, geniş engel araları, 8 seviyede hızlanan parkur", 0xFFFFB85D.toInt()),
        Entry(ArcadeEngine.Mode.SNAKE, R.drawable.game_snake_cover, "Parlayan yılan, hızlanan tempo ve puan avı", 0xFF5DDCAF.toInt()),
        Entry(ArcadeEngine.Mode.BALLOONS, R.drawable.game_balloons_cover, "Balonları patlat, seri yap, hayatları koru", 0xFFFF8EB2.toInt()),
        Entry(ArcadeEngine.Mode.BLOCKS, R.drawable.game_blocks_cover, "Blokları döndür, gölgeyle hizala, satır temizle", 0xFF9AA6FF.toInt()),
        Entry(ArcadeEngine.Mode.RACE, R.drawable.game_race_cover, "Üç şeritli yolda yalnızca sağa/sola geçerek araçlardan kaç", 0xFF71C7FF.toInt()),
    )

    /**
     * Returns 0 for a mode with no stored record. It uses the same key format as the write in
     * `launch`.
     */
    private fun best(mode: ArcadeEngine.Mode) = scores.getInt("best_${mode.name}", 0)

    private lateinit var sound: ArcadeSound
    private lateinit var root: LinearLayout
    private var chrome: AppUi.Chrome? = null
    private var scoreText: TextView? = null
    /**
     * Non-null only while a game screen is shown. The posted score callback compares against it by
     * identity, so reports from a replaced board are dropped.
     */
    private var board: BoardView? = null
    private var game: ArcadeEngine? = null      // library iken null; oyun açılınca navigasyon görünmez.

    private val navy = Color.rgb(11, 19, 34)
    private val slate = Color.rgb(28, 43, 65)
    private val soft = Color.rgb(159, 181, 204)
    private lateinit var area: LinearLayout

    /**
     * `root` holds the chrome that `AppUi` adds plus `area`, which takes all remaining height
     * (height 0, weight 1). The chrome's callback returns to the library.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sound = ArcadeSound(this)
        root = AppUi.column(this)
        chrome = AppUi.chrome(this, root, "games") { showLibrary() }
        area = AppUi.column(this).apply { setBackgroundColor(navy) }
        root.addView(area, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        showLibrary()
    }

    private fun dp(value: Int) = AppUi.dp(this, value)

    private fun v(t: String, s: Float = 15f, c: Int = Color.WHITE, b: Boolean = false) =
        AppUi.label(this, t, s, c, b)

    /**
     * Clearing `active` stops the old board from ticking and re-posting frames. Nulling `board`
     * makes that board's already posted score reports fail the `board === this` check. Nulling
     * `scoreText` stops label updates.
     */
    private fun stopCurrentGame() {
        board?.active = false; board = null; game = null; scoreText = null
    }

    /**
     * Does nothing when no chrome exists. Hides or shows the banner and menu together with the
     * system bars; while hidden, a swipe brings the bars back only transiently.
     */
    private fun setFullscreen(enabled: Boolean) {
        val c = chrome ?: return
        c.banner.visibility = if (enabled) View.GONE else View.VISIBLE
        c.menu.visibility = if (enabled) View.GONE else View.VISIBLE
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (enabled) hide(WindowInsetsCompat.Type.systemBars()) else show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Stops any running game and leaves fullscreen before clearing `area`, then rebuilds every
     * card. Rebuilding means the record shown on each card is re-read each time the library
     * appears.
     */
    private fun showLibrary() {
        stopCurrentGame(); setFullscreen(false); area.removeAllViews()
        val scroll = ScrollView(this).apply { isFillViewport = true; clipToPadding = false }
        val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(16), dp(12), dp(26)) }
        scroll.addView(wrap); area.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        wrap.addView(v("Oyunlar", 23f, Color.WHITE, true), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
        wrap.addView(gameCard(entries[0], true), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
        // Pairs entries 1–2 and 3–4 into horizontal rows; each card gets weight 1, so the two
        // share the row width equally.
        listOf(entries.subList(1, 3), entries.subList(3, 5)).forEach { pair ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            pair.forEach { item ->
                row.addView(gameCard(item, false), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { setMargins(dp(3), dp(3), dp(3), dp(6)) })
            }
            if (pair.size == 1) row.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
            wrap.addView(row)
        }
        wrap.addView(v("Sesler ve oyun kontrolleri oyun ekranında değiştirilebilir.", 12f, soft))
    }

    /**
     * The `large` flag sets a 162 dp rather than 94 dp image, a bigger title and the description
     * line, which appears only on the large card. The record is read once, when the card is built.
     */
    private fun gameCard(item: Entry, large: Boolean) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; background = AppUi.shape(slate, 18f)
        setPadding(dp(6), dp(6), dp(6), dp(8)); isClickable = true; isFocusable = true
        contentDescription = item.mode.title + " oyununu başlat"; setOnClickListener { launch(item.mode) }
        addView(ImageView(this@GamesActivity).apply {
            setImageResource(item.image); scaleType = ImageView.ScaleType.CENTER_CROP
            background = AppUi.shape(navy, 13f); clipToOutline = true
            contentDescription = item.mode.title + " oyun görseli"
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(if (large) 162 else 94)))
        addView(v(item.mode.title, if (large) 21f else 15f, Color.WHITE, true))
        if (large) addView(v(item.note, 12f, soft))
        addView(v("REKOR " + best(item.mode), 11f, 0xFFFFCE7B.toInt(), true))
        addView(v("▶  OYNA", 13f, item.accent, true).apply { gravity = Gravity.END })
    }

    /**
     * Always stops the previous game first; the restart button also calls this, which creates a
     * new engine and a new board instead of resetting the old ones. The seed is the nanosecond
     * clock truncated to `Int`, so successive launches differ.
     */
    private fun launch(mode: ArcadeEngine.Mode) {
        stopCurrentGame()
        val current = ArcadeEngine(mode, System.nanoTime().toInt())
        game = current; setFullscreen(true); area.removeAllViews()
        val stage = FrameLayout(this).apply { setBackgroundColor(navy) }
        area.addView(stage, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // Snake and blocks labels show only the score; the other modes also show lives.
        val boardView = BoardView(current) { score, lives, over ->
            scoreText?.text = if (mode == ArcadeEngine.Mode.SNAKE || mode == ArcadeEngine.Mode.BLOCKS) {
                "PUAN " + score
            } else "PUAN " + score + "   ♥ " + lives
            // A record is saved only once the game is over and only when it beats the stored one.
            // For example, with best 40, an ending score of 55 stores 55, while 30 stores nothing.
            if (over && score > best(mode)) scores.edit().putInt("best_" + mode.name, score).apply()
        }
        board = boardView
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        stage.addView(column, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Geri dönüş, puan ve ses düğmeleri aynı üst satırda.
        val topBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; orientation = LinearLayout.HORIZONTAL
            background = AppUi.shape(0xDC08182C.toInt(), 13f); setPadding(dp(4), dp(4), dp(6), dp(4))
        }
        topBar.addView(v("← Sayfaya Dön", 13f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; background = AppUi.shape(0xFF21465B.toInt(), 12f)
            contentDescription = "Oyun listesini göster"; setOnClickListener { showLibrary() }
        }, LinearLayout.LayoutParams(dp(132), dp(46)))
        // Starts at "PUAN 0" and is overwritten after the first frame, because `BoardView` begins
        // with `lastScore` at -1 and so always reports once.
        val scoreLabel = v("PUAN 0", 14f, 0xFFFFCB7D.toInt(), true).apply {
            gravity = Gravity.CENTER; setPadding(2, 0, 2, 0); maxLines = 1
        }
        scoreText = scoreLabel
        topBar.addView(scoreLabel, LinearLayout.LayoutParams(0, dp(46), 1f))
        // The label reads `sound.enabled` when the screen is built, and each tap flips the flag
        // and rewrites the label to match.
        topBar.addView(v(if (sound.enabled) "♫ Açık" else "♫ Kapalı", 12f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; contentDescription = "Oyun seslerini aç veya kapat"
            background = AppUi.shape(0xFF29475C.toInt(), 12f); setOnClickListener { sound.enabled = !sound.enabled; text = if (sound.enabled) "♫ Açık" else "♫ Kapalı" }
        }, LinearLayout.LayoutParams(dp(75), dp(46)))
        column.addView(topBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(8), dp(8), dp(8), 0) })
        column.addView(boardView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = AppUi.shape(0xC908182C.toInt(), 13f)
            setPadding(dp(5), dp(4), dp(5), dp(5))
        }
        // Oyuna göre değişen kısa yönerge.
        controls.addView(v(
            when (mode) {
                ArcadeEngine.Mode.JUMP -> "Dokun veya ZIPLA: engellerden kaç"
                ArcadeEngine.Mode.SNAKE -> "Kaydır veya okları kullan: yemleri topla"
                ArcadeEngine.Mode.BALLOONS -> "Balonlara dokun: kaçırmadan patlat"
                ArcadeEngine.Mode.BLOCKS -> "Kaydır, döndür ve tam satır oluştur"
                ArcadeEngine.Mode.RACE -> "Sola / sağa geç; araçlara çarpmadan ilerle"
            }, 11f, soft
        ).apply { gravity = Gravity.CENTER; setPadding(0, 2, 0, 5) })

        val actionRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each button runs its action and then invalidates the board. The invalidation is needed
        // to redraw when paused or over, because `onDraw` stops re-posting frames in those states.
        fun control(text: String, byTouch: () -> Unit) {
            actionRow.addView(v(text, 17f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER; background = AppUi.shape(0xFF26425E.toInt(), 13f)
                setOnClickListener { byTouch(); boardView.invalidate() }
            }, LinearLayout.LayoutParams(0, dp(50), 1f).apply { setMargins(dp(3), 0, dp(3), 0) })
        }
        when (mode) {
            ArcadeEngine.Mode.JUMP -> control("▲ ZIPLA") { current.jump() }
            // Direction codes are 0 up, 1 right, 2 down, 3 left, the same mapping the swipe
            // handler in `onTouchEvent` uses.
            ArcadeEngine.Mode.SNAKE -> { control("↑") { current.turn(0) }; control("←") { current.turn(3) }; control("↓") { current.turn(2) }; control("→") { current.turn(1) } }
            // This button only triggers a redraw; balloons are popped by touching the board, where
            // `onTouchEvent` passes the touch position to `engine.pop`.
            ArcadeEngine.Mode.BALLOONS -> control("● BALONA DOKUN") {}
            ArcadeEngine.Mode.BLOCKS -> { control("←") { current.move(-1) }; control("↻") { current.rotate() }; control("→") { current.move(1) }; control("⇩") { current.hardDrop() } }
            ArcadeEngine.Mode.RACE -> { control("◀ SOLA GEÇ") { current.raceSteer(-1) }; control("SAĞA GEÇ ▶") { current.raceSteer(1) } }
        }
        controls.addView(actionRow)

        val appOptions = LinearLayout(this).apply { gravity = Gravity.CENTER }
        // A `lateinit` local, so the click listener can refer to the button it is attached to.
        // After toggling, the label follows `current.paused`, and the invalidate restarts the
        // frame loop when resuming.
        lateinit var pauseButton: TextView
        pauseButton = v("Ⅱ Duraklat", 13f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            setOnClickListener { current.togglePause(); pauseButton.text = if (current.paused) "▶ Devam" else "Ⅱ Duraklat"; boardView.invalidate() }
        }
        appOptions.addView(pauseButton, LinearLayout.LayoutParams(0, dp(38), 1f))
        appOptions.addView(v("↻ Yeniden başlat", 13f, 0xFF91EAF0.toInt(), true).apply {
            gravity = Gravity.CENTER; setOnClickListener { launch(mode) }
        }, LinearLayout.LayoutParams(0, dp(38), 1f))
        controls.addView(appOptions)
        column.addView(controls, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(7), 0, dp(7), dp(6)) })
    }

    /**
     * Re-hides the system bars whenever focus returns during a game, for example after a transient
     * swipe-reveal or a dialog.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && game != null) setFullscreen(true)
    }
    /** Arkaplana geçildiğinde hiçbir animasyon/ses döngüsü arka planda kalmaz. */
    override fun onPause() { super.onPause(); board?.active = false }
    /**
     * The invalidate restarts the frame loop that stopped while inactive. The long gap since the
     * last frame is harmless because `onDraw` caps the delta at 0.05 s.
     */
    override fun onResume() { super.onResume(); board?.active = true; board?.invalidate() }
    /**
     * During a game, back returns to the library instead of leaving the activity.
     */
    @Deprecated("Android back gesture") override fun onBackPressed() { if (game != null) showLibrary() else super.onBackPressed() }
    /**
     * Stops the board before closing the sound player, so a frame already queued does not tick the
     * engine again.
     */
    override fun onDestroy() { board?.active = false; sound.close(); super.onDestroy() }

    /**
     * An inner class so it can reach the activity's `assets`, `sound` and `board` field. It owns
     * per-frame timing, touch gesture state and the burst particles for one engine.
     */
    private inner class BoardView(
        val engine: ArcadeEngine,
        val onScore: (Int, Int, Boolean) -> Unit,
    ) : View(this@GamesActivity) {
        /**
         * Gates both engine ticking and frame re-posting. It is cleared by `stopCurrentGame`,
         * `onPause` and detachment from the window.
         */
        var active = true
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        /**
         * Timestamp of the previous frame; `onDraw` derives the delta from it.
         */
        private var frameNs = System.nanoTime()
        /**
         * The -1 starting values guarantee the first frame differs and so reports the initial
         * score and lives.
         */
        private var downX = 0f; private var downY = 0f; private var lastScore = -1; private var lastLives = -1; private var lastOver = false
        /**
         * Bitmaps load only for the mode that uses them. Missing or undecodable files are dropped
         * by `mapNotNull`, so a list can be shorter than requested, and the drawing code falls
         * back to plain rounded shapes.
         */
        private val runners = if (engine.mode == ArcadeEngine.Mode.JUMP) (0..5).mapNotNull { load("runner_$it.png") } else emptyList()
        private val obstacles = if (engine.mode == ArcadeEngine.Mode.JUMP) (0..2).mapNotNull { load("obstacle_$it.png") } else emptyList()
        private val raceCars = if (engine.mode == ArcadeEngine.Mode.RACE) listOf("red", "blue", "silver").mapNotNull { load("race_car_$it.png") } else emptyList()
        private val particles = ArrayList<Burst>()
        /**
         * Index 0 is transparent and is never drawn, because cells are painted only when their
         * value is above 0. Board values and `pieceColor` index this array directly.
         */
        private val palette = intArrayOf(0x00000000, 0xFF49B5ED.toInt(), 0xFFF1598B.toInt(), 0xFF4DD3A8.toInt(), 0xFFFFB75A.toInt(), 0xFF997BF3.toInt())

        /**
         * Any exception while opening or decoding the asset becomes null, and `decodeStream`
         * itself can also yield null.
         */
        private fun load(name: String): Bitmap? = runCatching {
            assets.open("arcade/$name").use { BitmapFactory.decodeStream(it) }
        }.getOrNull()

        /**
         * Each helper clears the shader first, because the background and balloon gradients leave
         * one set on the shared paint, which would otherwise override the colour.
         */
        private fun rounded(c: Canvas, l: Float, t: Float, r: Float, b: Float, color: Int, radius: Float = 10f) {
            paint.shader = null; paint.color = color; paint.style = Paint.Style.FILL
            c.drawRoundRect(RectF(l, t, r, b), radius, radius, paint)
        }

        /**
         * Restores FILL style afterwards, because the direct `drawCircle` and `drawOval` calls
         * elsewhere use the shared paint without setting the style.
         */
        private fun line(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float) {
            paint.shader = null; paint.color = color; paint.strokeWidth = width; paint.style = Paint.Style.STROKE
            c.drawLine(x1, y1, x2, y2, paint); paint.style = Paint.Style.FILL
        }

        /**
         * Scales the whole bitmap into the given rectangle. White colour gives full opacity with
         * no tint.
         */
        private fun picture(c: Canvas, bitmap: Bitmap, l: Float, t: Float, r: Float, b: Float) {
            paint.shader = null; paint.color = Color.WHITE
            c.drawBitmap(bitmap, null, RectF(l, t, r, b), paint)
        }

        /**
         * Each call advances the game and schedules the next one, so the frame loop runs through
         * invalidation rather than a separate thread.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if (width == 0 || height == 0) return
            // The delta is in seconds, clamped to 0–0.05. A normal 16.7 ms frame gives about
            // 0.0167, while a 3 s gap after resuming counts as only 0.05, so the engine cannot
            // leap ahead.
            val now = System.nanoTime(); val dt = ((now - frameNs) / 1_000_000_000f).coerceIn(0f, 0.05f); frameNs = now
            // When inactive, the current state is still drawn but time does not advance.
            if (active) engine.tick(dt)
            // Bekleyen oyun olaylarının seslerini çal.
            engine.takeEvents().forEach { sound.play(it) }
            // Clipping keeps drawing that runs past the view edges, such as wrapped scenery or the
            // balloon sway, inside the view.
            canvas.save(); canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())
            paint.color = Color.WHITE
            paint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), 0xFF0A1E36.toInt(), 0xFF20395E.toInt(), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint); paint.shader = null

            when (engine.mode) {
                ArcadeEngine.Mode.JUMP -> drawRunner(canvas)
                ArcadeEngine.Mode.SNAKE -> drawSnake(canvas)
                ArcadeEngine.Mode.BALLOONS -> drawBalloons(canvas)
                ArcadeEngine.Mode.BLOCKS -> drawBlocks(canvas)
                ArcadeEngine.Mode.RACE -> drawRace(canvas)
            }
            drawBursts(canvas, now)
            // A paused or finished game gets a centred dark panel with a title and a hint. Text
            // sizes are scaled by `scaledDensity`.
            if (engine.gameOver || engine.paused) {
                rounded(canvas, width * 0.05f, height * 0.38f, width * 0.95f, height * 0.61f, 0xE5081429.toInt(), 20f)
                paint.color = Color.WHITE; paint.shader = null; paint.textAlign = Paint.Align.CENTER; paint.textSize = 24f * resources.displayMetrics.scaledDensity
                canvas.drawText(if (engine.gameOver) "OYUN BİTTİ" else "DURAKLATILDI", width * 0.5f, height * 0.48f, paint)
                paint.textSize = 13f * resources.displayMetrics.scaledDensity
                canvas.drawText(if (engine.gameOver) "Yeniden başlat veya oyunlara dön" else "Devam etmek için düğmeye bas", width * 0.5f, height * 0.54f, paint)
            }
            canvas.restore()
            // Reports only when score, lives or the game-over flag changed. The report is posted
            // to run after the draw pass, and the `board === this` check discards it if this view
            // was replaced in the meantime.
            if (lastScore != engine.score || lastLives != engine.lives || lastOver != engine.gameOver) {
                lastScore = engine.score; lastLives = engine.lives; lastOver = engine.gameOver
                post { if (active && board === this) onScore(engine.score, engine.lives, engine.gameOver) }
            }
            // Keeps animating while the game runs, or while bursts are still fading. Once paused
            // or over with no particles the loop stops, until a button, a touch or `onResume`
            // invalidates again.
            if (active && (!engine.gameOver && !engine.paused || particles.isNotEmpty())) postInvalidateOnAnimation()
        }

        /**
         * Draws scrolling buildings, ground, lane marks, the player with a shadow, the hurdles and
         * a level/score badge. Vertical positions come from `ground`, 77% of the view height.
         */
        private fun drawRunner(c: Canvas) {
            val w = width.toFloat(); val h = height.toFloat(); val ground = h * 0.77f
            val shift = (engine.runningTime * 18f) % 100f
            for (i in 0 until 12) {
                // The double modulo wraps negative values back into range, so buildings cycle
                // across `w + 130` px and land from -60 to `w + 70`. For example, with w = 1000
                // and shift 50, -70 becomes 1060 and finally 1000.
                val cx = ((i * 105f - shift * 1.4f) % (w + 130f) + (w + 130f)) % (w + 130f) - 60f
                // `i * 31 % 80` gives each building a different top offset between 0 and 79 px
                // below 44% of the height.
                val ty = h * 0.44f + (i * 31 % 80)
                rounded(c, cx, ty, cx + 65f, ground, 0xFF18314C.toInt(), 2f)
                // Windows step 14 px across 4 columns and 24 px down 5 rows. Every third window by
                // index sum is lit.
                for (wx in 0 until 4) for (wy in 0 until 5) rounded(c, cx + 8 + wx * 14f, ty + 12 + wy * 24f, cx + 12 + wx * 14f, ty + 18 + wy * 24f, if ((i + wx + wy) % 3 == 0) 0xAAEACF85.toInt() else 0xFF263F57.toInt(), 1f)
            }
            rounded(c, 0f, ground, w, h, 0xFF303D48.toInt(), 2f)
            rounded(c, 0f, ground, w, ground + 7f, 0xFFF4C45A.toInt(), 1f)
            // Road dashes scroll at 90 px per unit of running time, faster than the buildings,
            // which gives a parallax effect.
            for (i in -2..7) { val lx = ((i * 100f - engine.runningTime * 90f) % (w + 140f) + (w + 140f)) % (w + 140f) - 60f; rounded(c, lx, h * 0.91f, lx + 53f, h * 0.919f, 0xFFF3D08D.toInt(), 4f) }
            paint.color = 0x55050C14; paint.shader = null
            // The shadow narrows as the player rises, but never below 45% of its ground width. At
            // playerY 0 the half-width is 0.085·w; at playerY 1 the factor 0.4 is raised to 0.45.
            val shadow = (w * 0.085f) * (1f - engine.playerY * 0.6f).coerceAtLeast(0.45f)
            c.drawOval(RectF(w * 0.235f - shadow, ground - 7f, w * 0.235f + shadow, ground + 2f), paint)
            if (runners.isNotEmpty()) {
                // Steps through four running frames at 11 frames per unit of running time.
                val cycle = ((engine.runningTime * 11).toInt() % 4).coerceIn(0, 3)
                // The airborne frame, index 5, is used only when all six images loaded; otherwise
                // the running frame is clamped to the last available one.
                val frame = if (engine.playerY > 0.025f && runners.size > 5) 5 else cycle.coerceAtMost(runners.lastIndex)
                val bmp = runners[frame]
                // Target height divided by 341 gives one factor applied to both bitmap dimensions,
                // so the sprite keeps its aspect ratio.
                val scale = (h * RunnerBalance.CHARACTER_HEIGHT_FRACTION) / 341f
                val drawH = bmp.height * scale; val drawW = bmp.width * scale
                picture(c, bmp, w * 0.24f - drawW * 0.5f, ground - drawH - engine.playerY * h * RunnerBalance.JUMP_DRAW_SCALE, w * 0.24f + drawW * 0.5f, ground - engine.playerY * h * RunnerBalance.JUMP_DRAW_SCALE)
            } else rounded(c, w * 0.19f, ground - h * RunnerBalance.CHARACTER_HEIGHT_FRACTION - engine.playerY * h * RunnerBalance.JUMP_DRAW_SCALE, w * 0.29f, ground - engine.playerY * h * RunnerBalance.JUMP_DRAW_SCALE, 0xFFD73D51.toInt(), 18f)

            // Hurdle position and size are fractions of the view width and height. Hurdles left of
            // -0.4 are skipped, and `kind` picks the obstacle image, falling back to an orange
            // block when that image is missing.
            for (o in engine.hurdles) {
                if (o.x < -0.4f) continue
                val eh = o.height * h; val ew = o.width * w
                rounded(c, o.x * w + 4f, ground - 4f, o.x * w + ew, ground + 2f, 0x66070C13, 5f)
                val bmp = obstacles.getOrNull(o.kind)
                if (bmp != null) picture(c, bmp, o.x * w, ground - eh, o.x * w + ew, ground)
                else rounded(c, o.x * w, ground - eh, o.x * w + ew, ground, 0xFFF0A355.toInt())
            }
            rounded(c, w * 0.025f, h * 0.03f, w * 0.3f, h * 0.107f, 0xAA06152A.toInt(), 13f)
            paint.color = Color.WHITE; paint.shader = null; paint.textSize = 15f * resources.displayMetrics.scaledDensity; paint.textAlign = Paint.Align.LEFT
            c.drawText("SEVİYE " + engine.jumpLevel + "  ·  " + engine.score + " PUAN", w * 0.055f, h * 0.084f, paint)
        }

        private fun drawRace(c: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            // Yol kenarı zemini: dikey gradyan.
            paint.shader = LinearGradient(0f, 0f, 0f, h, 0xFF1A574E.toInt(), 0xFF123D43.toInt(), Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, h, paint); paint.shader = null

            // The road spans 78% of the width, from 11% to 89%, and is split into three equal
            // lanes.
            val left = w * 0.11f; val right = w * 0.89f; val laneW = (right - left) / 3f
            rounded(c, left, 0f, right, h, 0xFF303744.toInt(), 2f)
            rounded(c, left - 8f, 0f, left, h, 0xFFF3C76B.toInt(), 0f)
            rounded(c, right, 0f, right + 8f, h, 0xFFF3C76B.toInt(), 0f)
            for (i in 1..2) {
                val x = left + laneW * i
                // The dashes shift by the race distance modulo the 95 px dash period, so they
                // scroll smoothly. The loop starts one dash above the top, so no gap appears
                // there; for h = 950 it runs y from -1 through 12.
                val dash = 95f; val offset = (engine.raceDistance * 3f) % dash
                var y = -1
                while (y <= (h / dash).toInt() + 2) {
                    val yy = y * dash + offset
                    rounded(c, x - 3f, yy, x + 3f, yy + 46f, 0xC9E5EAF2.toInt(), 3f); y++
                }
            }
            // Car height is 15% of the view height, capped at 168 px. Width is 69% of a lane, but
            // no more than 63% of the car height.
            val carH = (h * 0.15f).coerceAtMost(168f); val carW = (laneW * 0.69f).coerceAtMost(carH * 0.63f)
            fun drawCar(lane: Int, z: Float, index: Int, alpha: Int) {
                // `z` is the car's vertical centre as a fraction of the view height, and `lane`
                // selects the lane centre.
                val cx = left + laneW * (lane + 0.5f); val top = z * h - carH / 2f; val bottom = z * h + carH / 2f
                paint.color = 0x85000000.toInt(); paint.alpha = 0x85 * alpha / 255; paint.shader = null
                c.drawOval(RectF(cx - carW * 0.54f, top + carH * 0.14f, cx + carW * 0.54f, bottom + carH * 0.06f), paint)
                val bmp = raceCars.getOrNull(index)
                if (bmp != null) { paint.alpha = alpha; picture(c, bmp, cx - carW * 0.5f, top, cx + carW * 0.5f, bottom) }
                else rounded(c, cx - carW * 0.5f, top, cx + carW * 0.5f, bottom, 0xFFCF4454.toInt(), 12f)
                paint.alpha = 255
            }
            // Rivals use bitmap index 1 or 2 from their style, leaving index 0 for the player.
            // They are drawn first so the player's car stays on top.
            for (rival in engine.rivals) drawCar(rival.lane, rival.y, rival.style % 2 + 1, 255)
            drawCar(engine.raceLane, RaceBalance.PLAYER_Y, 0, 255)
            rounded(c, w * 0.15f, h * 0.02f, w * 0.83f, h * 0.095f, 0xC5081526.toInt(), 14f)
            paint.color = Color.WHITE; paint.textSize = 14f * resources.displayMetrics.scaledDensity; paint.textAlign = Paint.Align.CENTER; paint.shader = null
            c.drawText("${engine.raceSpeed.toInt()} km/sa  ·  ${engine.raceDistance.toInt()} m", w * 0.5f, h * 0.068f, paint)
        }

        private fun drawSnake(c: Canvas) {
            // Fits an 18×24 grid with at least 15 px margin per side, then centres it. On a
            // 1080×1700 view the cell is min(58.3, 69.6) = 58.3 px.
            val cell = minOf((width - 30f) / 18f, (height - 30f) / 24f)
            val ox = (width - cell * 18f) / 2f; val oy = (height - cell * 24f) / 2f
            rounded(c, ox, oy, ox + cell * 18f, oy + cell * 24f, 0xFF092C33.toInt(), 16f)
            for (x in 0..18) line(c, ox + x * cell, oy, ox + x * cell, oy + cell * 24f, 0x2631C5AD, 1f)
            for (y in 0..24) line(c, ox, oy + y * cell, ox + cell * 18f, oy + y * cell, 0x2631C5AD, 1f)
            // The head, at index 0, is lighter and gets two eye dots; every segment gets a
            // translucent highlight.
            engine.snake.forEachIndexed { index, point ->
                val x = ox + point.x * cell + 1f; val y = oy + point.y * cell + 1f
                rounded(c, x + 1f, y + 1f, x + cell - 1f, y + cell - 1f, if (index == 0) 0xFF92F59B.toInt() else 0xFF27B98D.toInt(), cell * 0.34f)
                rounded(c, x + cell * 0.18f, y + cell * 0.12f, x + cell * 0.71f, y + cell * 0.33f, 0x555CFFCB, cell * 0.2f)
                if (index == 0) { paint.color = 0xFF123D33.toInt(); paint.shader = null; c.drawCircle(x + cell * 0.68f, y + cell * 0.37f, cell * 0.055f, paint); c.drawCircle(x + cell * 0.68f, y + cell * 0.67f, cell * 0.055f, paint) }
            }
            // Food is drawn at its cell centre as a translucent halo, a solid core and a small
            // leaf.
            val food = engine.food; val fx = ox + (food.x + 0.5f) * cell; val fy = oy + (food.y + 0.5f) * cell
            paint.color = 0x99FF445E.toInt(); paint.shader = null; c.drawCircle(fx, fy, cell * 0.55f, paint)
            paint.color = 0xFFFF6075.toInt(); c.drawCircle(fx, fy, cell * 0.36f, paint)
            paint.color = 0xFF3EEE9A.toInt(); c.drawOval(RectF(fx + cell * 0.04f, fy - cell * 0.53f, fx + cell * 0.3f, fy - cell * 0.34f), paint)
        }

        private fun drawBalloons(c: Canvas) {
            val balloonColors = intArrayOf(0xFFFF658B.toInt(), 0xFFFFC85E.toInt(), 0xFF61DDF0.toInt(), 0xFFB291FF.toInt())
            // Hafif dalgalanan arka plan noktaları.
            for (i in 0 until 13) {
                val x = width * (i + 0.5f) / 13f; val y = height * 0.13f + sin(i * 1.7f + engine.runningTime) * 10f
                paint.color = 0x2844E8FF; paint.shader = null; c.drawCircle(x, y, 9f, paint)
            }
            for (balloon in engine.balloons) {
                // Balloon position and radius are fractions of the view size, with each balloon
                // swaying up to 5 px sideways in its own phase. The body oval is 1.18 times taller
                // than it is wide.
                val bx = balloon.x * width + sin(engine.runningTime * 2.8f + balloon.x * 10f) * 5f
                val by = balloon.y * height; val radius = balloon.r * width
                // Colour codes start at 1 and wrap through four colours: code 1 maps to index 0,
                // and code 5 also maps to index 0.
                paint.color = balloonColors[(balloon.color - 1) % balloonColors.size]
                paint.shader = RadialGradient(bx - radius * 0.25f, by - radius * 0.32f, radius * 1.45f, intArrayOf(Color.WHITE, paint.color, 0xFF5D2B5A.toInt()), floatArrayOf(0f, 0.39f, 1f), Shader.TileMode.CLAMP)
                c.drawOval(RectF(bx - radius, by - radius * 1.18f, bx + radius, by + radius * 1.18f), paint)
                paint.shader = null; line(c, bx, by + radius * 1.2f, bx + sin(engine.runningTime * 3f + balloon.x * 8).toFloat() * radius * 0.33f, by + radius * 2.1f, 0xBFE4E5F1.toInt(), 2f)
                paint.color = 0x77FFFFFF; c.drawOval(RectF(bx - radius * 0.55f, by - radius * 0.83f, bx - radius * 0.13f, by - radius * 0.34f), paint)
            }
            rounded(c, 14f, height * 0.025f, width * 0.43f, height * 0.11f, 0xAA060F25.toInt(), 13f)
            paint.color = Color.WHITE; paint.textSize = 16f * resources.displayMetrics.scaledDensity; paint.textAlign = Paint.Align.LEFT
            c.drawText("PATLAT · " + engine.score, 24f, height * 0.078f, paint)
        }

        /**
         * Ghost cells get a faint fill plus top and bottom lines only; solid cells get a top gloss
         * band and a darker lower band.
         */
        private fun block(c: Canvas, left: Float, top: Float, size: Float, color: Int, ghost: Boolean = false) {
            rounded(c, left + 1f, top + 1f, left + size - 1f, top + size - 1f, if (ghost) 0x227A90BB else color, 6f)
            if (!ghost) {
                rounded(c, left + 4f, top + 4f, left + size - 4f, top + size * 0.21f, 0x66FFFFFF, 4f)
                rounded(c, left + size * 0.18f, top + size * 0.65f, left + size * 0.88f, top + size * 0.91f, 0x4407066C, 3f)
            } else { line(c, left + 3f, top + 3f, left + size - 3f, top + 3f, 0xAA7A90BB.toInt(), 2f); line(c, left + 3f, top + size - 3f, left + size - 3f, top + size - 3f, 0xAA7A90BB.toInt(), 2f) }
        }

        private fun drawBlocks(c: Canvas) {
            // Fits a 10×20 board with margins and centres it; every empty cell gets a dark tile
            // before any coloured block is drawn.
            val size = minOf((width - 35f) / 10f, (height - 26f) / 20f)
            val left = (width - size * 10f) / 2f; val top = (height - size * 20f) / 2f
            rounded(c, left - 8f, top - 8f, left + 10f * size + 8f, top + 20f * size + 8f, 0xFF0A122B.toInt(), 15f)
            for (y in 0 until 20) for (x in 0 until 10) {
                val cx = left + x * size; val cy = top + y * size
                rounded(c, cx + 1f, cy + 1f, cx + size - 1f, cy + size - 1f, 0xFF192443.toInt(), 3f)
                val value = engine.board[y][x]
                if (value > 0) block(c, cx, cy, size, palette[value])
            }
            if (!engine.gameOver) {
                // The ghost marks where the piece would land and is drawn before the live piece,
                // so the piece covers it where they overlap.
                val ghostY = engine.ghostPieceY()
                for (cell in engine.piece) {
                    val gx = engine.pieceX + cell.x; val gy = ghostY + cell.y
                    // The bounds check skips cells that are outside the board, such as parts of a
                    // piece still above the top row.
                    if (gx in 0..9 && gy in 0..19) block(c, left + gx * size, top + gy * size, size, 0, ghost = true)
                }
                for (cell in engine.piece) {
                    val bx = engine.pieceX + cell.x; val by = engine.pieceY + cell.y
                    if (bx in 0..9 && by in 0..19) block(c, left + bx * size, top + by * size, size, palette[engine.pieceColor])
                }
            }
        }

        /**
         * Removes bursts older than 0.5 s. For the rest, it draws 12 dots evenly around the centre
         * that move out at 170 px/s and shrink from 5 px to 0; at 0.25 s the dots sit 42.5 px out
         * with a 2.5 px radius.
         */
        private fun drawBursts(c: Canvas, now: Long) {
            val iterator = particles.iterator()
            while (iterator.hasNext()) {
                val burst = iterator.next(); val elapsed = (now - burst.startedNs) / 1_000_000_000f
                if (elapsed > 0.5f) { iterator.remove(); continue }
                for (index in 0 until 12) {
                    val angle = index * 6.2831853f / 12f
                    val distance = elapsed * 170f
                    val x = burst.x + cos(angle) * distance; val y = burst.y + sin(angle) * distance
                    paint.color = burst.color; paint.shader = null; c.drawCircle(x, y, (1f - elapsed / 0.5f) * 5f, paint)
                }
            }
        }

        /**
         * Gestures are measured from DOWN to UP. Returning true on DOWN is what makes the view
         * receive the UP event.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; return true }
                MotionEvent.ACTION_UP -> {
                    val dx = event.x - downX; val dy = event.y - downY
                    when (engine.mode) {
                        ArcadeEngine.Mode.JUMP -> engine.jump()
                        // Swipes under 23 px on both axes are ignored; otherwise the longer axis
                        // picks the direction, with the same codes the snake buttons use.
                        ArcadeEngine.Mode.SNAKE -> if (abs(dx) > 23f || abs(dy) > 23f) engine.turn(if (abs(dx) > abs(dy)) (if (dx > 0) 1 else 3) else if (dy > 0) 2 else 0)
                        // The touch point is normalised to 0–1 before hit testing, and a burst is
                        // added only when a balloon was actually popped.
                        ArcadeEngine.Mode.BALLOONS -> if (engine.pop(event.x / width, event.y / height)) particles.add(Burst(event.x, event.y, System.nanoTime(), 0xFFFFD968.toInt()))
                        ArcadeEngine.Mode.BLOCKS -> when {
                            // A horizontal swipe over 32 px moves the piece and a downward swipe
                            // hard-drops it. An upward swipe or a short tap rotates; for example,
                            // dx 50 and dy 10 moves one column right.
                            abs(dx) > 32f || abs(dy) > 32f -> if (abs(dx) > abs(dy)) engine.move(if (dx > 0) 1 else -1) else if (dy > 0) engine.hardDrop() else engine.rotate()
                            else -> engine.rotate()
                        }
                        // Only a horizontal drag over 26 px steers; taps and vertical drags do
                        // nothing.
                        ArcadeEngine.Mode.RACE -> if (abs(dx) > 26f) engine.raceSteer(if (dx > 0) 1 else -1)
                    }
                    // Redraws at once so the input shows even while the loop is stopped, and
                    // reports the click for accessibility services.
                    invalidate(); performClick(); return true
                }
            }
            return true
        }

        override fun performClick(): Boolean { super.performClick(); return true }
        /**
         * Detaching stops the loop, so a view removed by `area.removeAllViews()` cannot keep
         * ticking its engine.
         */
        override fun onDetachedFromWindow() { active = false; super.onDetachedFromWindow() }
    }
}
