/*
 * Runs one of five arcade games, chosen at construction, by advancing it in tick with a clamped
 * time step and taking input through mode-specific methods. Those input methods do nothing for
 * another mode, while paused or after game over. Score, lives, gameOver and runningTime are
 * shared, and whichever game is active updates them; each game also keeps its own fields. Cues are
 * queued as Events and handed out once by takeEvents. All randomness comes from one seeded Random,
 * so the same seed, calls and deltas replay the same game.
 */
package com.dralemex.app

import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random

class ArcadeEngine(val mode: Mode, seed: Int = 2026) {
    enum class Mode(val title:String) {JUMP("Engel Atlama"), SNAKE("Yılan"), BALLOONS("Balon Patlatma"), BLOCKS("Blok Ustası"), RACE("Araba Yarışı")}
    data class Cell(val x:Int,val y:Int)
    data class Hurdle(var x:Float,val width:Float,val height:Float,val kind:Int=0)
    data class Rival(val lane:Int,var y:Float,val style:Int,val drift:Float)
    data class Balloon(var x:Float,var y:Float,val r:Float,val speed:Float,val color:Int)

    private val rng = Random(seed)
    var score=0; private set
    var lives=3; private set
    var gameOver=false; private set
    var paused=false; private set
    var runningTime=0f; private set

    // Jump
    var playerY=0f; private set
    private var playerSpeed=0f
    val jumpLevel:Int get() = RunnerBalance.level(runningTime)
    val jumpSpeed:Float get() = RunnerBalance.speed(jumpLevel)
    val hurdles=mutableListOf<Hurdle>()
    private var jumpSpawn=0f

    // Snake
    val snake=mutableListOf(Cell(8,12),Cell(7,12),Cell(6,12)); var food=Cell(11,12); private set
    /**
     * Direction codes: 0 up (y-1), 1 right, 2 down, 3 left. turn only sets nextDirection, which is
     * applied at the next snake step.
     */
    private var direction=1; private var nextDirection=1; private var snakeClock=0f

    // Balloons
    val balloons=mutableListOf<Balloon>(); private var balloonSpawn=0f

    // Blocks
    val board=Array(20){IntArray(10)}; var piece=listOf<Cell>(); private set
    var pieceX=3; private set; var pieceY=0; private set
    var pieceColor=1; private set
    private var dropClock=0f

    // Race traffic
    val rivals = mutableListOf<Rival>(); var raceLane = 1; private set
    var raceDistance = 0f; private set
    var raceSpeed = 95f; private set
    private var raceSpawn = 0f; private var raceSafeTime = 0f

    private val events = mutableListOf<Event>()
    enum class Event { JUMP, HIT, GAME_OVER, SCORE, POP, EAT, MOVE, ROTATE, DROP, CLEAR }

    /**
     * shapes[0] is the 2×2 square that rotate leaves unchanged.
     */
    private val shapes = listOf(
        listOf(Cell(0,0),Cell(1,0),Cell(0,1),Cell(1,1)), listOf(Cell(0,0),Cell(1,0),Cell(2,0),Cell(3,0)),
        listOf(Cell(1,0),Cell(0,1),Cell(1,1),Cell(2,1)), listOf(Cell(0,0),Cell(1,0),Cell(1,1),Cell(2,1)),
        listOf(Cell(1,0),Cell(2,0),Cell(0,1),Cell(1,1)), listOf(Cell(0,0),Cell(0,1),Cell(1,1),Cell(2,1)))

    init {
        if(mode==Mode.SNAKE) placeFood()
        if(mode==Mode.BLOCKS) spawnPiece()
    }

    /**
     * Copies before clearing so each event reaches the caller exactly once.
     */
    fun takeEvents():List<Event>{ val r=events.toList(); events.clear(); return r }
    fun togglePause(){ if(!gameOver) paused=!paused }

    fun tick(delta:Float){
        if(paused || gameOver) return
        // A 0.5 s stall advances the game only 0.06 s, so objects cannot jump past a collision;
        // negative deltas become 0.
        val dt=delta.coerceIn(0f,.06f)
        runningTime+=dt
        // Block drop interval is max(0.12, 0.72 - score/1200): score 300 gives 0.47 s, and the
        // floor is reached at score 720.
        when(mode){Mode.JUMP->tickJump(dt);Mode.SNAKE->tickSnake(dt);Mode.BALLOONS->tickBalloons(dt);Mode.BLOCKS->{dropClock+=dt; val interval=max(.12f,.72f-score/1200f); if(dropClock>=interval){dropClock=0f; drop()}};Mode.RACE->tickRace(dt)}
    }

    /**
     * Only from the ground and not already moving; launch speed 2.5 against gravity 3.8 peaks near
     * 2.5²/(2·3.8) ≈ 0.82.
     */
    fun jump(){ if(mode==Mode.JUMP && !gameOver && !paused && playerY<=.001f && playerSpeed<=0f){ playerSpeed=2.5f; events+=Event.JUMP } }
    private fun tickJump(dt:Float){
        playerY=max(0f,playerY+playerSpeed*dt); playerSpeed-=3.8f*dt; if(playerY==0f)playerSpeed=0f
        jumpSpawn+=dt
        val last = hurdles.lastOrNull()
        // jumpSpawn keeps growing past 1.25 s until RunnerBalance allows a spawn after the last
        // hurdle, so a blocked spawn happens on the first permitted tick.
        if(jumpSpawn>=1.25f && (last == null || RunnerBalance.canSpawn(last.x,last.width,jumpLevel))){
            jumpSpawn=0f
            val kind = rng.nextInt(3)
            val width = floatArrayOf(.15f,.14f,.18f)[kind]
            hurdles+=Hurdle(RunnerBalance.SPAWN_X,width,.115f+rng.nextFloat()*.032f,kind)
        }
        val xStep=jumpSpeed
        hurdles.forEach{
            it.x-=xStep*dt
            // The player spans x 0.215..0.265 and is hit below 90% of hurdle height. A hit hurdle
            // is parked at x=-3, outside the scoring window below, so it is removed without
            // points.
            if(it.x+it.width>.215f && it.x<.265f && playerY<it.height*.9f){
                it.x=-3f; lives--; if(lives<=0){gameOver=true;events+=Event.GAME_OVER}else events+=Event.HIT
            }
        }
        // Each hurdle leaving between -0.5 and -0.12 scores 5.
        val gone=hurdles.count{it.x < -.12f && it.x > -.5f}
        score+=gone*5; if(gone>0)events+=Event.SCORE
        hurdles.removeAll{it.x < -.12f}
    }

    /**
     * MOVE is queued only when the lane really changed, so steering into a wall is silent.
     */
    fun raceSteer(step:Int){ if(mode==Mode.RACE && !paused && !gameOver){ val old=raceLane; raceLane=(raceLane+step).coerceIn(0,2); if(raceLane!=old) events+=Event.MOVE } }
    private fun tickRace(dt:Float){
        // Speed grows 1.1 per second from 105 and caps at 220 after about 104.5 s; dividing by 3.6
        // turns it into distance per second.
        raceSpeed=(105f+runningTime*1.1f).coerceAtMost(220f)
        raceDistance+=raceSpeed/3.6f*dt
        raceSafeTime=(raceSafeTime-dt).coerceAtLeast(0f)
        raceSpawn+=dt
        // The spawn interval falls from 1.65 s to its 0.72 s floor at runningTime 223.2 s.
        val interval=max(.72f,1.65f-runningTime/240f)
        if(raceSpawn>=interval){
            raceSpawn=0f
            val lane=rng.nextInt(3)
            // A lane whose newest rival is still above y 0.30 is skipped until the next interval,
            // so cars do not stack.
            if(rivals.none{it.lane==lane && it.y<.30f}) rivals+=Rival(lane,-.23f,rng.nextInt(3),.25f+rng.nextFloat()*.2f)
        }
        // At speed 105 this is 0.28 + 40/220 ≈ 0.46, minus 0.05..0.09 from each rival's drift.
        val closingSpeed=.28f+(raceSpeed-65f)/220f
        for(rival in rivals){
            rival.y+=(closingSpeed - rival.drift*.2f)*dt
            if(raceSafeTime<=0f && RaceBalance.hits(rival.lane,rival.y,raceLane)){
                // 1.25 s of immunity follows a hit; the rival is pushed beyond 1.13, so it is
                // removed this tick and included in the passed count.
                lives--; raceSafeTime=1.25f; rival.y=1.18f
                events+=if(lives<=0)Event.GAME_OVER else Event.HIT
                if(lives<=0){gameOver=true; break}
            }
        }
        val passed=rivals.count{it.y>1.13f}
        if(passed>0){score+=passed*20; events+=Event.SCORE}
        rivals.removeAll{it.y>1.13f}
    }

    /**
     * Reversal is checked against the current direction, not the pending one.
     */
    fun turn(dir:Int){ if(mode==Mode.SNAKE && dir in 0..3 && !gameOver && !paused){if((dir+2)%4!=direction)nextDirection=dir}}
    private fun tickSnake(dt:Float){
        // Step interval 0.20 - score/1500 reaches its 0.075 s floor at score 187.5.
        snakeClock+=dt; val step=max(.075f,.20f-score/1500f); if(snakeClock<step)return
        snakeClock=0f; direction=nextDirection; val h=snake.first()
        val n=when(direction){0->Cell(h.x,h.y-1);1->Cell(h.x+1,h.y);2->Cell(h.x,h.y+1);else->Cell(h.x-1,h.y)}
        // Grid is 18 wide by 24 tall; the tail is excluded because it moves away on this step.
        if(n.x !in 0..17 || n.y !in 0..23 || n in snake.dropLast(1)){gameOver=true;events+=Event.GAME_OVER;return}
        snake.add(0,n); if(n==food){score+=10; events+=Event.EAT; placeFood()} else snake.removeAt(snake.lastIndex)
    }
    private fun placeFood(){
        // All 432 cells minus the body; a full board ends the game.
        val free=(0..17).flatMap{x->(0..23).map{y->Cell(x,y)}}.filterNot{it in snake}
        if(free.isEmpty()){gameOver=true;events+=Event.GAME_OVER;return}
        food=free[rng.nextInt(free.size)]
    }

    private fun tickBalloons(dt:Float){
        balloonSpawn+=dt
        // Radius 0.045..0.07, with x chosen so the balloon stays within 0..1; it starts at y 1.12
        // and is lost once fully past y 0.
        if(balloonSpawn>.55f){balloonSpawn=0f;val r=.045f+rng.nextFloat()*.025f;balloons+=Balloon(r+rng.nextFloat()*(1-2*r),1.12f,r,.20f+rng.nextFloat()*.22f,rng.nextInt(4)+1)}
        val it=balloons.iterator(); while(it.hasNext()){val b=it.next(); b.y -= b.speed*dt; if(b.y+b.r<0){it.remove();lives--;if(lives<=0){gameOver=true;events+=Event.GAME_OVER;break}else events+=Event.HIT}}
    }
    fun pop(x:Float,y:Float):Boolean{
        if(mode!=Mode.BALLOONS || gameOver || paused)return false
        // Square hit box of half-width 1.2r; the first match in list order is popped.
        val i=balloons.indexOfFirst{abs(it.x-x)<it.r*1.2f && abs(it.y-y)<it.r*1.2f}
        if(i<0)return false
        balloons.removeAt(i);score+=10;events+=Event.POP;return true
    }

    /**
     * If the new piece overlaps the stack at column 3, row 0, the game ends.
     */
    private fun spawnPiece(){piece=shapes[rng.nextInt(shapes.size)];pieceX=3;pieceY=0;pieceColor=rng.nextInt(5)+1; if(!fits(piece,pieceX,pieceY)){gameOver=true;events+=Event.GAME_OVER}}
    private fun fits(cells:List<Cell>,x:Int,y:Int)=cells.all{val bx=x+it.x;val by=y+it.y;bx in 0..9&&by in 0..19&&board[by][bx]==0}
    fun move(dx:Int){ if(mode==Mode.BLOCKS && !gameOver && !paused && dx in -1..1 && fits(piece,pieceX+dx,pieceY)){pieceX+=dx;events+=Event.MOVE}}
    /**
     * Maps (x,y) to (2-y,x), a quarter turn inside a 3×3 box. The square cannot be centred in that
     * box, so it is left as it is. If the rotated piece does not fit, it tries one column left,
     * then one right.
     */
    fun rotate(){ if(mode!=Mode.BLOCKS||gameOver||paused)return; val r=if(piece==shapes[0])piece else piece.map{Cell(2-it.y,it.x)}; if(fits(r,pieceX,pieceY)){piece=r;events+=Event.ROTATE} else if(fits(r,pieceX-1,pieceY)){piece=r;pieceX--;events+=Event.ROTATE} else if(fits(r,pieceX+1,pieceY)){piece=r;pieceX++;events+=Event.ROTATE}}
    /**
     * Each row fallen scores 1, then the piece locks at once.
     */
    fun hardDrop(){if(mode!=Mode.BLOCKS||gameOver||paused)return; while(fits(piece,pieceX,pieceY+1)){pieceY++;score++};events+=Event.DROP;lockPiece()}

    /**
     * Landing row for drawing the drop preview.
     */
    fun ghostPieceY(): Int { if(mode!=Mode.BLOCKS||gameOver)return pieceY; var y=pieceY; while(fits(piece,pieceX,y+1))y++;return y }
    private fun drop(){if(fits(piece,pieceX,pieceY+1))pieceY++ else lockPiece()}
    /**
     * Full rows shift everything above down one, and y is not decremented, so the shifted row is
     * rechecked. Score adds lines²·100+10: two lines give 410, four give 1610, none give 10.
     */
    private fun lockPiece(){piece.forEach{val x=pieceX+it.x;val y=pieceY+it.y;if(y in 0..19&&x in 0..9)board[y][x]=pieceColor};var lines=0;var y=19;while(y>=0){if(board[y].all{it!=0}){lines++;for(k in y downTo 1)board[k]=board[k-1].copyOf();board[0]=IntArray(10)}else y--};score+=lines*lines*100+10;if(lines>0)events+=Event.CLEAR;spawnPiece()}
}
