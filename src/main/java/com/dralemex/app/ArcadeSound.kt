/*
 * Plays short game sound effects for engine events through one SoundPool and keeps a sound on/off
 * switch in shared preferences. The constructor loads every clip up front and maps each event to
 * its sample id. play looks up that id and plays it only while sound is enabled. close releases
 * the pool, so it belongs at the end of the owner's lifetime.
 */
package com.dralemex.app

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.SoundPool

/**
 * Basit oyun sesleri. Ses dosyalarını (res/raw) SoundPool ile çalıyoruz:
 * zıplama, çarpma, bitiş, puan, patlama, hareket, bırakma ve temizleme.
 *
 * Ses açık/kapalı kalıcı: SharedPreferences'ta tutuyoruz (sound_enabled).
 */
class ArcadeSound(context: Context) {
    private val prefs = context.getSharedPreferences("sivas_arcade", Context.MODE_PRIVATE)
    /**
     * At most five sounds overlap, tagged as game-usage sonification audio.
     */
    private val pool = SoundPool.Builder()
        .setMaxStreams(5)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    /**
     * SCORE and EAT share game_coin, MOVE and ROTATE share game_move, and HIT and DROP share
     * game_hit, yet each is loaded separately, so the pool holds ten samples.
     */
    private val ids: Map<ArcadeEngine.Event, Int> = mapOf(
        ArcadeEngine.Event.JUMP to pool.load(context, R.raw.game_jump, 1),
        ArcadeEngine.Event.HIT to pool.load(context, R.raw.game_hit, 1),
        ArcadeEngine.Event.GAME_OVER to pool.load(context, R.raw.game_over, 1),
        ArcadeEngine.Event.SCORE to pool.load(context, R.raw.game_coin, 1),
        ArcadeEngine.Event.POP to pool.load(context, R.raw.game_pop, 1),
        ArcadeEngine.Event.EAT to pool.load(context, R.raw.game_coin, 1),
        ArcadeEngine.Event.MOVE to pool.load(context, R.raw.game_move, 1),
        ArcadeEngine.Event.ROTATE to pool.load(context, R.raw.game_move, 1),
        ArcadeEngine.Event.DROP to pool.load(context, R.raw.game_hit, 1),
        ArcadeEngine.Event.CLEAR to pool.load(context, R.raw.game_clear, 1)
    )

    /**
     * Read from preferences on every access and true when never set; the setter writes
     * asynchronously through apply.
     */
    var enabled: Boolean
        get() = prefs.getBoolean("sound_enabled", true)
        set(value) = prefs.edit().putBoolean("sound_enabled", value).apply()

    fun play(event: ArcadeEngine.Event) {
        if (!enabled) return
        // Events missing from the map play nothing.
        val id = ids[event] ?: return
        // Both channels at 0.7 volume, priority 1, no loop, normal rate.
        pool.play(id, 0.7f, 0.7f, 1, 0, 1f)
    }

    fun close() {
        pool.release()
    }
}
