package app.training.mobile

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

// One-shot playback of the final cue sound.
object CueAudioPlayer {
  /**
   * Plays one cue, then calls [onComplete] exactly once, after playback
   * finishes or has failed. It is never called twice.
   *
   * The cue is played with alarm usage and sonification content type.
   */
  fun playFinalCue(context: Context, onComplete: (() -> Unit)? = null) {
    // The flag guards every exit path. The completion listener, the error listener and each catch
    // block can all reach finishOnce, but only the first call runs onComplete.
    var finished = false
    fun finishOnce() {
      if (finished) return
      finished = true
      // An exception thrown by the callback is swallowed, so it cannot escape into a release path
      // or a listener.
      try { onComplete?.invoke() } catch (e: Exception) {}
    }
    val mp = MediaPlayer()
    try {
      mp.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      )
      val afd = context.resources.openRawResourceFd(R.raw.cue_beep)
      if (afd == null) {
        try { mp.release() } catch (e: Exception) {}
        finishOnce()
        return
      }
      // use closes the descriptor once setDataSource returns or throws.
      afd.use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
    } catch (e: Exception) {
      try { mp.release() } catch (e2: Exception) {}
      finishOnce()
      return
    }
    try {
      // Listeners go on before prepare and start, so a later completion or error releases the
      // player and ends the call.
      mp.setOnCompletionListener {
        try { it.release() } catch (e: Exception) {}
        finishOnce()
      }
      mp.setOnErrorListener { player, _, _ ->
        try { player.release() } catch (e: Exception) {}
        finishOnce()
        true
      }
      mp.prepare()
      mp.start()
    } catch (e: Exception) {
      try { mp.release() } catch (e2: Exception) {}
      finishOnce()
    }
  }
}
