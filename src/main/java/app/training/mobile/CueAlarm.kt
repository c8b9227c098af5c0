/*
 * Records the expected workout end in CueOutcomeStore, then schedules a broadcast to
 * CueAlarmReceiver a fixed lead time before that end. `cancel` clears the store and cancels the
 * same broadcast. Arm and cancel build their PendingIntent through one helper, so the system
 * treats them as the same intent.
 */
package app.training.mobile

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Schedules the cue alarm shortly before a workout ends. Uses `setAlarmClock` and falls
 * back to an elapsed-realtime while-idle alarm if that fails.
 */
object CueAlarm {
    const val ACTION_FIRE = "app.training.mobile.action.CUE_FIRE"
    const val EXTRA_BODY = "body"

    // How long before the workout end the cue fires.
    const val CUE_LEAD_MS = 3000L

    private const val SHOW_REQUEST_ID = 7012
    private const val REQUEST_ID = 7011

    fun arm(context: Context, endsAtMs: Long, body: String) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        // Record the expected end before arming.
        CueOutcomeStore.arm(context, endsAtMs)

        // Clamped to now so a late or near end still fires. With an end 10000 ms away the trigger
        // is 7000 ms from now; with an end 2000 ms away it fires immediately.
        val triggerAt = (endsAtMs - CUE_LEAD_MS).coerceAtLeast(System.currentTimeMillis())
        val pi = pendingIntent(context, body)

        try {
            val info = AlarmManager.AlarmClockInfo(triggerAt, showPendingIntent(context))
            am.setAlarmClock(info, pi)
        } catch (_: Exception) {
            // Fallback when the alarm clock can't be set.
            armFallback(am, context, triggerAt, pi)
        }
    }

    private fun armFallback(am: AlarmManager, context: Context, triggerAt: Long, pi: PendingIntent) {
        // Converts the wall-clock trigger into an elapsed-realtime offset. A trigger 7000 ms ahead
        // becomes `elapsedRealtime() + 7000`, which wall-clock changes cannot shift.
        val triggerElapsed = SystemClock.elapsedRealtime() + (triggerAt - System.currentTimeMillis())
        try {
            try {
                // Exact alarms can throw SecurityException when the app lacks exact-alarm
                // permission; that case drops to an inexact while-idle alarm.
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerElapsed, pi)
            } catch (_: SecurityException) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerElapsed, pi)
            }
        } catch (_: Exception) {
            // best effort
        }
    }

    fun cancel(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Forget the recorded expected end.
        CueOutcomeStore.clear(context)
        // The extras are left out because PendingIntent matching ignores them. The same request
        // code, component and action still match the armed alarm.
        val pi = pendingIntent(context, null)
        try {
            am.cancel(pi)
            pi.cancel()
        } catch (_: Exception) {
            // best-effort cancel
        }
    }

    private fun showPendingIntent(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            SHOW_REQUEST_ID,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * The single fixed request code means only one cue alarm exists at a time. FLAG_UPDATE_CURRENT
     * replaces the body extra when the alarm is re-armed.
     */
    private fun pendingIntent(context: Context, body: String?): PendingIntent {
        val intent = Intent(context, CueAlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            if (body != null) putExtra(EXTRA_BODY, body)
        }
        return PendingIntent.getBroadcast(
            context,
            REQUEST_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
