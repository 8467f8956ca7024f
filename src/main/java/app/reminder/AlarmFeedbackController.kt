/*
 * Plays a looping alarm sound and a repeating vibration, and keeps both in fields so that stopAll
 * can end them later. start always calls stopAll first, so at most one player and one vibration
 * are held at a time, and both methods share the object's lock.
 */
package app.reminder

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/**
 * The ringing itself: the default alarm sound looping on the alarm stream, and a repeating
 * vibration. MomoRingAlarmService starts it; stopAll ends both.
 */
object AlarmFeedbackController {
  /**
   * Waveform timings in ms are off 0, on 800, off 600, so the device buzzes 800 ms in every 1400
   * ms.
   */
  private val pattern = longArrayOf(0, 800, 600)

  /**
   * Set only once playback has begun, so it stays null when the sound failed.
   */
  internal var player: MediaPlayer? = null
    private set
  private var vibrator: Vibrator? = null

  @Synchronized
  fun start(context: Context) {
    // Releases any earlier player and vibration, so a second start does not leave the first sound
    // running.
    stopAll()
    // Without a default alarm sound, the default ringtone plays instead.
    val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
      ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    val mediaPlayer = MediaPlayer()
    try {
      mediaPlayer.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
      mediaPlayer.setDataSource(context, uri)
      mediaPlayer.isLooping = true
      // Synchronous prepare, so a missing or unreadable source throws here and lands in the catch.
      mediaPlayer.prepare()
      mediaPlayer.start()
      player = mediaPlayer
    } catch (error: Exception) {
      // The vibration still runs when the sound cannot play.
      mediaPlayer.release()
      Log.w("MomoRing", "feedback sound failed uri=$uri error=${error.javaClass.simpleName}:${error.message}")
    }
    // If there is no vibrator service, no vibration starts and the field stays null.
    vibrator = context.getSystemService(Vibrator::class.java)?.apply {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Repeat index 0 loops the pattern until cancel is called.
        vibrate(VibrationEffect.createWaveform(pattern, 0))
      } else {
        @Suppress("DEPRECATION")
        vibrate(pattern, 0)
      }
    }
  }

  @Synchronized
  fun stopAll() {
    player?.run {
      stop()
      release()
    }
    player = null
    vibrator?.cancel()
    vibrator = null
  }
}
