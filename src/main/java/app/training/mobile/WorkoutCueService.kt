package app.training.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/** The workout cue service; CueAlarmReceiver stops it before the final cue plays. */
class WorkoutCueService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "workout_cues"
        private const val CHANNEL_NAME = "Workout cues"

        /** Creates the notification channel once; later calls find it and do nothing. */
        fun ensureChannel(context: Context) {
            // Channels exist from Android 8 (O) on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
