/*
 * Produces all game audio. Three sine-wave beeps are synthesized into WAV files in the cache
 * folder and loaded into a SoundPool for short effects, and MediaPlayer instances play looping
 * music from the assets "music" folder. Construction builds the pool, creates the beeps and starts
 * a repeating coroutine timer, all in that order. Callers start and stop music and fire effects
 * through the public methods. release() frees both players and the pool and cancels the timer,
 * after which the play calls do nothing.
 */
package com.renvomex.snake2thesequel.audio

import android.content.Context
import android.media.MediaPlayer
import android.media.SoundPool
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the two music players, the sound pool and the timer job, each nulled or cancelled by
 * release().
 */
class AudioManager(private val context: Context) {
    private val TAG = "AudioManager"
    private var backgroundMusicPlayer: MediaPlayer? = null
    private var creditsMusicPlayer: MediaPlayer? = null
    private var soundPool: SoundPool? = null
    private var adJob: Job? = null
    
    // Sound effect IDs
    private var eatSoundId = 0
    private var gameOverSoundId = 0
    private var levelUpSoundId = 0
    
    /**
     * The pool must exist before createAudioFiles runs, because createBeepSound loads into it and
     * returns 0 when soundPool is null.
     */
    init {
        initializeSoundPool()
        createAudioFiles()
        startAdTimer()
    }
    
    /**
     * At most five effect streams can sound at the same time.
     */
    private fun initializeSoundPool() {
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .build()
    }
    
    /**
     * Any exception stops the sequence, so ids for the beeps not yet created stay 0.
     */
    private fun createAudioFiles() {
        try {
            eatSoundId = createBeepSound(800, 100) // High pitched beep
            gameOverSoundId = createBeepSound(200, 500) // Low pitched beep
            levelUpSoundId = createBeepSound(1000, 300) // Higher pitched beep
            
            Log.d(TAG, "Audio files created successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error creating audio files", e)
        }
    }
    
    /**
     * Writes a tone of [frequency] Hz lasting [duration] ms as a 16-bit PCM mono WAV sine in the
     * cache folder, loads it into the sound pool and returns the pool's id.
     */
    private fun createBeepSound(frequency: Int, duration: Int): Int {
        // For the eat beep (800 Hz, 100 ms), samples = 22050 * 100 / 1000 = 2205, giving 4410 data
        // bytes after the 44-byte header, so the buffer is 4454 bytes.
        val sampleRate = 22050
        val samples = sampleRate * duration / 1000
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The header declares mono 16-bit PCM with a byte rate of 44100 and a block align of 2,
        // and the RIFF size is the 36 header bytes after that field plus the data length.
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) {
            // The amplitude is scaled to 0.8 of Short.MAX_VALUE, so peaks reach about 26213.
            wav.putShort((sin(2 * PI * frequency * i / sampleRate) * 0.8 * Short.MAX_VALUE).toInt().toShort())
        }
        // The frequency and duration in the name keep the three beeps in separate files, and
        // re-running the code overwrites them.
        val file = File(context.cacheDir, "beep_${frequency}_$duration.wav")
        file.writeBytes(wav.array())
        // SoundPool loads asynchronously, so the returned id plays only after loading has
        // finished.
        return soundPool?.load(file.path, 1) ?: 0
    }
    
    private fun startAdTimer() {
        // Play ad every 43.6 seconds
        adJob = CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                delay(43600L) // 43.6 seconds in milliseconds
                playAd()
            }
        }
    }
    
    /**
     * It only writes a debug log line.
     */
    private fun playAd() {
        try {
            Log.d(TAG, "Playing ad (placeholder)")
        } catch (e: Exception) {
            Log.e(TAG, "Error playing ad", e)
        }
    }
    
    fun playBackgroundMusic(isLooping: Boolean = true) {
        try {
            // Releasing any current player first ensures only one background player is held at a
            // time.
            stopBackgroundMusic()
            
            // Use the first music file from assets
            val assetManager = context.assets
            try {
                val musicFiles = assetManager.list("music")
                // Only the first name returned by the asset listing is used, and a missing or
                // empty folder just logs at debug level.
                if (musicFiles != null && musicFiles.isNotEmpty()) {
                    val musicFile = musicFiles[0]
                    val afd = assetManager.openFd("music/$musicFile")
                    val player = MediaPlayer().apply {
                        setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        this.isLooping = isLooping
                        setVolume(0.5f, 0.5f) // 50% volume for background music
                        prepare()
                        start()
                    }
                    backgroundMusicPlayer = player
                    afd.close()
                    Log.d(TAG, "Background music started: $musicFile")
                } else {
                    Log.d(TAG, "No music files found in assets/music folder")
                }
            } catch (e: Exception) {
                Log.d(TAG, "Music folder not found or empty, using placeholder")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error playing background music", e)
        }
    }
    
    fun playCreditsMusic() {
        try {
            stopCreditsMusic()
            
            // Use the second music file from assets for credits
            val assetManager = context.assets
            try {
                val musicFiles = assetManager.list("music")
                // Credits need at least two files in the folder, because index 1 is played, always
                // looping at 40% volume.
                if (musicFiles != null && musicFiles.size > 1) {
                    val musicFile = musicFiles[1] // Use second file for credits
                    val afd = assetManager.openFd("music/$musicFile")
                    val player = MediaPlayer().apply {
                        setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        isLooping = true
                        setVolume(0.4f, 0.4f) // 40% volume for credits
                        prepare()
                        start()
                    }
                    creditsMusicPlayer = player
                    afd.close()
                    Log.d(TAG, "Credits music started: $musicFile")
                } else {
                    Log.d(TAG, "Credits music not found, using placeholder")
                }
            } catch (e: Exception) {
                Log.d(TAG, "Credits music not available, using placeholder")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error playing credits music", e)
        }
    }
    
    fun playEatSound() {
        try {
            // The arguments are the left and right volume, priority 1, no repeat (loop 0) and
            // normal rate.
            soundPool?.play(eatSoundId, 0.8f, 0.8f, 1, 0, 1.0f)
            Log.d(TAG, "Eat sound played")
        } catch (e: Exception) {
            Log.e(TAG, "Error playing eat sound", e)
        }
    }
    
    fun playGameOverSound() {
        try {
            soundPool?.play(gameOverSoundId, 1.0f, 1.0f, 1, 0, 1.0f)
            Log.d(TAG, "Game over sound played")
        } catch (e: Exception) {
            Log.e(TAG, "Error playing game over sound", e)
        }
    }
    
    fun playLevelUpSound() {
        try {
            soundPool?.play(levelUpSoundId, 0.9f, 0.9f, 1, 0, 1.0f)
            Log.d(TAG, "Level up sound played")
        } catch (e: Exception) {
            Log.e(TAG, "Error playing level up sound", e)
        }
    }
    
    fun stopBackgroundMusic() {
        // The player is stopped only while it is playing, but it is always released and the field
        // is cleared, so a repeated call does nothing.
        backgroundMusicPlayer?.let { player ->
            if (player.isPlaying) {
                player.stop()
            }
            player.release()
        }
        backgroundMusicPlayer = null
    }
    
    fun stopCreditsMusic() {
        creditsMusicPlayer?.let { player ->
            if (player.isPlaying) {
                player.stop()
            }
            player.release()
        }
        creditsMusicPlayer = null
    }
    
    fun pauseBackgroundMusic() {
        // Both pause and resume act only when a background player exists; resume restarts a paused
        // player from its current position.
        backgroundMusicPlayer?.pause()
    }
    
    fun resumeBackgroundMusic() {
        backgroundMusicPlayer?.start()
    }
    
    fun setBackgroundMusicVolume(volume: Float) {
        // MediaPlayer takes values from 0.0 to 1.0 and applies the same value to both channels.
        backgroundMusicPlayer?.setVolume(volume, volume)
    }
    
    fun release() {
        // The method stops the music, releases the pool and then cancels the timer, and nothing
        // re-creates these objects afterwards.
        stopBackgroundMusic()
        stopCreditsMusic()
        soundPool?.release()
        soundPool = null
        adJob?.cancel()
    }
}
