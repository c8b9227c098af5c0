package app.training.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/** Plays the final cue when the cue alarm fires. */
class CueAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive past onReceive's return. finish() must be called
        // exactly once to release it.
        val pending = goAsync()
        val appCtx = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        var finished = false

        // Both the playback callback and the timeout may call this; the flag makes only the first
        // one count.
        fun finishOnce() {
            if (finished) return
            finished = true
            try {
                // Drops the pending timeout once finished early, so it does nothing later.
                main.removeCallbacksAndMessages(null)
            } catch (_: Exception) {
            }
            try {
                pending.finish()
            } catch (_: Exception) {
            }
        }

        try {
            // Record that the alarm fired, and when, before any further work.
            CueOutcomeStore.markFired(appCtx, System.currentTimeMillis())

            // Make sure the notification channel exists.
            WorkoutCueService.ensureChannel(appCtx)

            // Stop the workout cue service.
            try {
                // Stopping the service before the final cue keeps the two from playing at once.
                appCtx.stopService(Intent(appCtx, WorkoutCueService::class.java))
            } catch (_: Exception) {
                // best-effort
            }

            // Play the final cue; completion posts the finish to the main thread.
            CueAudioPlayer.playFinalCue(appCtx) {
                // Posting to the main looper runs finishOnce on the same thread as the timeout, so
                // the flag is never touched concurrently.
                main.post { finishOnce() }
            }
            // Safety: never hold the async receiver forever.
            main.postDelayed({ finishOnce() }, FINISH_TIMEOUT_MS)
        } catch (_: Exception) {
            // Still release the receiver.
            finishOnce()
        }
    }

    companion object {
        private const val FINISH_TIMEOUT_MS = 5000L
    }
}
