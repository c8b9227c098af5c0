/*
 * Tests the CueAlarm plugin end to end. Arming sets an alarm clock CUE_LEAD_MS before the
 * workout's end. Firing that alarm runs CueAlarmReceiver, which records the fire time, stops
 * WorkoutCueService, makes sure the notification channel exists, plays one beep, and keeps its
 * broadcast open until the beep ends. RefusingAlarmClock makes the alarm clock throw, so arming
 * must use an elapsed-time alarm instead. The other tests cover an end that falls inside the lead,
 * cancel, and a missing end time.
 */
package app.training.mobile

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowBroadcastReceiver
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** An AlarmManager that refuses the alarm clock, as the platform does without the exact-alarm permission. */
@Implements(AlarmManager::class)
class RefusingAlarmClock : ShadowAlarmManager() {
    /**
     * Every setAlarmClock call throws, so in tests that use this shadow, arming can only succeed
     * through another kind of alarm.
     */
    @Implementation
    override fun setAlarmClock(info: AlarmManager.AlarmClockInfo, operation: PendingIntent) =
        throw SecurityException("exact alarms not permitted")
}

class CueAlarmPluginTest : BridgeTest() {
    private val alarms get() = activity.getSystemService(AlarmManager::class.java)!!
    private fun outcome() = call("CueAlarm", "getOutcome").getJSONObject("data")

    @Test
    fun armedAlarmFiresAndPlaysTheFinalCue() {
        // Ten seconds is more than the lead, so the trigger is exactly endsAt minus CUE_LEAD_MS
        // and is not moved to now.
        val endsAt = System.currentTimeMillis() + 10_000
        assertTrue(call("CueAlarm", "arm", """{"endsAtMs":$endsAt,"body":"Last interval"}""").getBoolean("success"))
        assertEquals(endsAt - CueAlarm.CUE_LEAD_MS, alarms.nextAlarmClock.triggerTime)
        val armed = outcome()
        assertEquals(endsAt, armed.getLong("expectedMs"))
        // firedMs stays 0 until the alarm has fired.
        assertEquals(0L, armed.getLong("firedMs"))

        var played = 0
        // The provider is asked for each media source set, so played counts beeps. The 300 ms
        // duration is what the 400 ms idle below must outlast.
        ShadowMediaPlayer.setMediaInfoProvider { played++; ShadowMediaPlayer.MediaInfo(300, 0) }
        shadowOf(alarms).fireAlarm(shadowOf(alarms).scheduledAlarms.single())
        // Idling the main looper delivers the alarm's broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle()

        val app = shadowOf(activity.application)
        val receiver = app.registeredReceivers.single { it.broadcastReceiver is CueAlarmReceiver }.broadcastReceiver
        // This future completes when the receiver finishes its broadcast, which lets the test see
        // the broadcast held open during the beep.
        val finished = Shadow.extract<ShadowBroadcastPendingResult>(
            Shadow.extract<ShadowBroadcastReceiver>(receiver).originalPendingResult).future
        assertTrue(outcome().getLong("firedMs") > 0)
        assertEquals(WorkoutCueService::class.java.name, app.nextStoppedService.component!!.className)
        assertNotNull(activity.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(WorkoutCueService.CHANNEL_ID))
        assertEquals(1, played)
        // Right after delivery, the beep is still playing, so the broadcast must not be finished
        // yet.
        assertFalse(finished.isDone)
        // The beep ends long before the receiver's 5 s safety timeout: its completion releases the broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(finished.isDone)
    }

    @Test
    fun anEndWithinTheLeadFiresNowAndCancelClearsIt() {
        // The end is 1 s away, inside the lead. The trigger is therefore set to the current time,
        // which must fall between the clock readings taken before and after arm.
        val before = System.currentTimeMillis()
        call("CueAlarm", "arm", """{"endsAtMs":${before + 1000}}""")
        val trigger = alarms.nextAlarmClock.triggerTime
        assertTrue(trigger >= before && trigger <= System.currentTimeMillis())

        assertTrue(call("CueAlarm", "cancel").getBoolean("success"))
        assertNull(alarms.nextAlarmClock)
        // cancel also clears the stored expected time back to 0.
        assertEquals(0L, outcome().getLong("expectedMs"))
    }

    @Test
    @Config(shadows = [RefusingAlarmClock::class])
    fun aRefusedAlarmClockFallsBackToAnElapsedAlarm() {
        call("CueAlarm", "arm", """{"endsAtMs":${System.currentTimeMillis() + 10_000}}""")
        val alarm = shadowOf(alarms).scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertTrue(alarm.allowWhileIdle)
        // For an end 10 s ahead, a window of 6 to 7 s accepts a lead of 3 to 4 s plus the time the
        // call takes.
        assertTrue(alarm.triggerAtTime - SystemClock.elapsedRealtime() in 6_000..7_000)
    }

    @Test
    fun armWithoutEndIsRejected() {
        val answer = call("CueAlarm", "arm", """{"body":"x"}""")
        assertFalse(answer.getBoolean("success"))
        assertEquals("Missing 'endsAtMs' argument", answer.getJSONObject("error").getString("message"))
        // A rejected arm leaves no alarm scheduled.
        assertNull(alarms.nextAlarmClock)
    }
}
