/*
 * Checks the MicPermission plugin's statuses through the bridge. The status is prompt before
 * asking and granted once the dialog grants. It is blocked when the dialog is denied and the
 * platform would show no rationale. openSettings must open the app details screen for this
 * package.
 */
package app.training.mobile

import android.Manifest
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MicPermissionPluginTest : BridgeTest() {
    private fun status(answer: org.json.JSONObject) = answer.getJSONObject("data").getString("status")

    @Test
    fun checkIsPromptUntilRequestIsGranted() {
        assertEquals("prompt", status(call("MicPermission", "check")))

        val request = post("MicPermission", "request")
        answerPermissions(grant = true)
        assertEquals("granted", status(firstAnswer(request)))
        assertEquals("granted", status(call("MicPermission", "check")))
    }

    @Test
    fun denialWithoutRationaleAfterAskingIsBlocked() {
        // A denial with no rationale is the case the plugin reports as blocked, not as denied.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        val request = post("MicPermission", "request")
        answerPermissions(grant = false)
        assertEquals("blocked", status(firstAnswer(request)))
    }

    @Test
    fun openSettingsOpensTheAppDetailsScreen() {
        assertEquals(true, call("MicPermission", "openSettings").getJSONObject("data").getBoolean("opened"))
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:app.training.mobile", intent.dataString)
    }
}
