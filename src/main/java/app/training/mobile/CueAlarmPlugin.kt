/*
 * Passes the web layer's calls on to CueAlarm and CueOutcomeStore. arm hands on the end time and
 * the notification body, cancel clears the alarm, and getOutcome returns the stored expected and
 * fired times.
 */
package app.training.mobile

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** Lets the web layer arm and cancel the final cue of a workout, and read whether it fired. */
@CapacitorPlugin(name = "CueAlarm")
class CueAlarmPlugin : Plugin() {

    @PluginMethod
    fun arm(call: PluginCall) {
        val endsAtMs = call.getLong("endsAtMs")
        // Without an end time, nothing is scheduled. The call is rejected and returns before
        // CueAlarm is reached.
        if (endsAtMs == null) {
            call.reject("Missing 'endsAtMs' argument")
            return
        }
        // If body is absent, it falls back to the default given here, so the !! does not throw.
        CueAlarm.arm(context, endsAtMs, call.getString("body", "")!!)
        call.resolve()
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        CueAlarm.cancel(context)
        call.resolve()
    }

    @PluginMethod
    fun getOutcome(call: PluginCall) {
        call.resolve(JSObject().apply {
            put("expectedMs", CueOutcomeStore.expectedMs(context))
            put("firedMs", CueOutcomeStore.firedMs(context))
        })
    }
}
