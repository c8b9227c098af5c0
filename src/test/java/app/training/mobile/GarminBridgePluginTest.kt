/*
 * Drives the GarminBridge plugin against the real Connect IQ SDK, with GarminConnectStub installed
 * as the companion service and either one watch or none. Each test clears the SDK's process-wide
 * instance and registers listeners for the plugin's events before calling connect. sdkReady then
 * carries the watch's name and id, and after that sendToWatch and the watch's own messages pass
 * through the stub. Bluetooth permission is either granted beforehand or answered on the dialog,
 * and each failure path is reported through its own event.
 */
package app.training.mobile

import android.Manifest
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.GarminConnectStub

class GarminBridgePluginTest : BridgeTest() {
    private val watchApp = IQApp("00000000-0000-0000-0000-000000000000")

    @Before
    fun resetSdk() {
        // The SDK keeps one instance for the process; each test starts without it.
        ConnectIQ::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The stub is created after launch, because it needs the activity's application. install must
     * run before connect so the SDK finds the package and can bind to its service.
     */
    private fun garminConnect(watch: IQDevice?) = GarminConnectStub(activity.application, watch).apply { install() }

    /**
     * With both permissions granted beforehand, connect shows no dialog and proceeds at once.
     */
    private fun grantBluetooth() = shadowOf(activity.application)
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    private fun event(id: String) = firstAnswer(id).getJSONObject("data")

    @Test
    fun connectAfterThePermissionDialogFindsTheWatchAndForwardsItsMessages() {
        val stub = garminConnect(IQDevice(4242L, "Forerunner"))
        val ready = listen("GarminBridge", "sdkReady")
        val watchEvents = listen("GarminBridge", "watchEvent")
        val connect = post("GarminBridge", "connect")
        answerPermissions(grant = true)
        // connect is answered only after the dialog, with initializing true. The watch itself
        // arrives later, through sdkReady.
        assertTrue(firstAnswer(connect).getJSONObject("data").getBoolean("initializing"))
        val watch = event(ready)
        assertEquals("Forerunner", watch.getString("name"))
        // The device's numeric id reaches the web layer as a string.
        assertEquals("4242", watch.getString("deviceId"))

        // The stub serializes the map and broadcasts it to the action the plugin registered, so
        // watchEvent data is a list of decoded values (one here).
        stub.sendFromWatch(watchApp, mapOf("lap" to 3, "hr" to listOf(120, 131)))
        val message = event(watchEvents)
        assertEquals("SUCCESS", message.getString("status"))
        val data = message.getJSONArray("data")
        assertEquals(1, data.length())
        assertEquals(3, data.getJSONObject(0).getInt("lap"))
        assertEquals("[120,131]", data.getJSONObject(0).getJSONArray("hr").toString())
    }

    @Test
    fun sendToWatchDeliversTheNestedPayloadAndReportsItsStatus() {
        grantBluetooth()
        val stub = garminConnect(IQDevice(7L, "Fenix"))
        val ready = listen("GarminBridge", "sdkReady")
        call("GarminBridge", "connect")
        event(ready)
        val payload = """{"cmd":"start","steps":[{"secs":60,"cue":"go"},{"secs":30}],"meta":{"n":2}}"""
        val sent = call("GarminBridge", "sendToWatch", """{"payload":$payload}""")
        assertEquals("SUCCESS", sent.getJSONObject("data").getString("status"))
        val expected = mapOf("cmd" to "start", "steps" to listOf(mapOf("secs" to 60, "cue" to "go"), mapOf("secs" to 30)),
            "meta" to mapOf("n" to 2))
        // The nested JSON must arrive as one message whose decoded values hold a single map, with
        // lists and maps kept at every level.
        assertEquals(listOf(listOf(expected)), stub.received)

        // A nonzero status makes the send fail, and the plugin's error names status 1 as
        // FAILURE_DURING_TRANSFER.
        stub.sendStatus = 1
        val failed = call("GarminBridge", "sendToWatch", """{"payload":$payload}""")
        assertEquals("Send failed: FAILURE_DURING_TRANSFER", failed.getJSONObject("error").getString("message"))
    }

    @Test
    fun sendToWatchBeforeConnectIsRejected() {
        val answer = call("GarminBridge", "sendToWatch", """{"payload":{"cmd":"start"}}""")
        assertEquals("SDK not ready or no paired device", answer.getJSONObject("error").getString("message"))
    }

    @Test
    fun connectWithoutGarminConnectReportsItMissing() {
        // No stub is installed, so the SDK cannot find the companion app. The test passes only if
        // gcmMissing arrives within the wait.
        grantBluetooth()
        val missing = listen("GarminBridge", "gcmMissing")
        call("GarminBridge", "connect")
        firstAnswer(missing)
    }

    @Test
    fun connectWithNoConnectedWatchReportsNoDevice() {
        grantBluetooth()
        // A null watch gives an empty list of connected devices.
        garminConnect(null)
        val none = listen("GarminBridge", "noDevice")
        call("GarminBridge", "connect")
        firstAnswer(none)
        // After noDevice, the plugin still has no device to send to, so sendToWatch fails.
        assertFalse(call("GarminBridge", "sendToWatch").getBoolean("success"))
    }

    @Test
    fun connectWithTheBluetoothPermissionDeniedIsRejected() {
        garminConnect(IQDevice(7L, "Fenix"))
        val denied = listen("GarminBridge", "permissionDenied")
        val connect = post("GarminBridge", "connect")
        // A denial must both reject the pending connect and send permissionDenied.
        answerPermissions(grant = false)
        assertEquals("Bluetooth permission denied", firstAnswer(connect).getJSONObject("error").getString("message"))
        firstAnswer(denied)
    }
}
