/*
 * Reports and requests microphone permission and adds a "blocked" state that the system check
 * alone cannot give. A stored asked-once flag is set whenever a request returns. currentStatus
 * combines that flag with the system rationale flag, and both check and the request callback
 * resolve with the result. openSettings opens the app's system details page, which is the way out
 * of the blocked state.
 */
package app.training.mobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

// Whether the permission was asked before is kept in Android SharedPreferences.
//
// Statuses:
//   'granted' — RECORD_AUDIO granted (system state)
//   'blocked' — asked before and the system no longer shows a rationale
//   'prompt'  — otherwise; request() can be called again.
@CapacitorPlugin(
    name = "MicPermission",
    permissions = [
        Permission(
            alias = MicPermissionPlugin.MIC_PERM_ALIAS,
            strings = ["android.permission.RECORD_AUDIO"]
        )
    ]
)
class MicPermissionPlugin : Plugin() {

    companion object {
        const val MIC_PERM_ALIAS = "microphone"
        private const val PREFS_NAME = "mic_permission_prefs"
        private const val KEY_ASKED_ONCE = "asked_once"
        private const val STATUS_GRANTED = "granted"
        private const val STATUS_BLOCKED = "blocked"
        private const val STATUS_PROMPT = "prompt"
    }

    @PluginMethod
    fun check(call: PluginCall) {
        call.resolve(JSObject().apply { put("status", currentStatus()) })
    }

    @PluginMethod
    fun request(call: PluginCall) {
        // The result of the system dialog comes back through micPermsCallback, not here.
        requestPermissionForAlias(MIC_PERM_ALIAS, call, "micPermsCallback")
    }

    @PermissionCallback
    private fun micPermsCallback(call: PluginCall) {
        // Recorded before the status is computed, so a permanent refusal on this very request is
        // already reported as blocked.
        setAskedOnce()
        call.resolve(JSObject().apply { put("status", currentStatus()) })
    }

    @PluginMethod
    fun openSettings(call: PluginCall) {
        val resolved = JSObject()
        try {
            val ctx = context
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            resolved.put("opened", true)
        } catch (e: Exception) {
            // A failed launch still resolves, with opened set to false, so this method never
            // rejects.
            resolved.put("opened", false)
        }
        call.resolve(resolved)
    }

    private fun currentStatus(): String {
        if (isGranted()) return STATUS_GRANTED
        val act = activity
        // "No rationale" alone is ambiguous because it is also true before the first ask, so the
        // asked-once flag is needed. For example, before any ask the result is prompt, after one
        // denial the rationale shows and the result is prompt, and after a permanent denial the
        // result is blocked. Without an activity, the result is prompt.
        if (hasAskedOnce() && act != null && !shouldShowRationale(act)) {
            return STATUS_BLOCKED
        }
        return STATUS_PROMPT
    }

    private fun isGranted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun shouldShowRationale(act: Activity): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.RECORD_AUDIO)

    private fun prefs() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private fun hasAskedOnce() = prefs().getBoolean(KEY_ASKED_ONCE, false)
    private fun setAskedOnce() { prefs().edit().putBoolean(KEY_ASKED_ONCE, true).apply() }
}
