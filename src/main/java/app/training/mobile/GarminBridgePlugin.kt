/*
 * Bridges JavaScript to a Connect IQ watch app through a Capacitor plugin. connect first clears
 * the Bluetooth permission on Android 12+, then startSdkInit creates and initializes the SDK. The
 * call resolves at once, and later results reach JS only as events. When the SDK is ready, the
 * first connected device is kept and app events are registered, so watch messages arrive as
 * watchEvent. sendToWatch relies on the shared connectIQ, device and sdkReady state set along that
 * path. Its JSON payload is converted to plain maps and lists for the SDK, and watch data is
 * converted back.
 */
package app.training.mobile

import android.os.Build
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the Garmin Connect IQ SDK inside a Capacitor plugin.
 *
 *   - Bluetooth permission requested explicitly on Android 12+ (BLUETOOTH_CONNECT
 *     and BLUETOOTH_SCAN).
 *   - `permissionDenied` event surfaced to JS when the permission is refused.
 */
@CapacitorPlugin(
    name = "GarminBridge",
    permissions = [
        Permission(
            alias = GarminBridgePlugin.BT_PERM_ALIAS,
            strings = [
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN"
            ]
        )
    ]
)
class GarminBridgePlugin : Plugin() {

    companion object {
        // Connect IQ watch app id
        private const val WATCH_APP_UUID = "00000000-0000-0000-0000-000000000000"
        const val BT_PERM_ALIAS = "bluetooth"
    }

    /**
     * Set by startSdkInit and read by registerForWatchEvents and sendToWatch. It stays null until
     * connect has passed the permission step.
     */
    private var connectIQ: ConnectIQ? = null
    /**
     * Assigned in handleSdkReady to the first connected device. sendToWatch rejects while it is
     * null.
     */
    private var device: IQDevice? = null
    private val watchApp: IQApp = IQApp(WATCH_APP_UUID)

    @Volatile private var sdkReady = false

    @PluginMethod
    fun ping(call: PluginCall) {
        call.resolve(JSObject().apply { put("pong", true) })
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        // On Android 12+ without the grant, the call is held and resumed in btPermsCallback once
        // the user answers.
        if (needsBtPermission()) {
            requestPermissionForAlias(BT_PERM_ALIAS, call, "btPermsCallback")
            return
        }
        startSdkInit(call)
    }

    @PermissionCallback
    private fun btPermsCallback(call: PluginCall) {
        // Re-checks after the dialog. If the permission is still not granted, JS gets both a
        // permissionDenied event and a rejected call.
        if (needsBtPermission()) {
            notifyListeners("permissionDenied", JSObject())
            call.reject("Bluetooth permission denied")
            return
        }
        startSdkInit(call)
    }

    private fun needsBtPermission(): Boolean {
        // Below API 31 (S), BLUETOOTH_CONNECT and BLUETOOTH_SCAN are not runtime permissions, so
        // no request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        return getPermissionState(BT_PERM_ALIAS) != PermissionState.GRANTED
    }

    private fun startSdkInit(call: PluginCall) {
        try {
            val ctx = context
            val ciq = ConnectIQ.getInstance(ctx, ConnectIQ.IQConnectType.WIRELESS)
            connectIQ = ciq

            ciq.initialize(ctx, true, object : ConnectIQ.ConnectIQListener {
                override fun onSdkReady() {
                    handleSdkReady()
                }

                override fun onInitializeError(status: ConnectIQ.IQSdkErrorStatus) {
                    handleInitError(status)
                }

                override fun onSdkShutDown() {
                    sdkReady = false
                    notifyListeners("sdkShutdown", JSObject())
                }
            })

            // Resolves as soon as initialize has been called, before the SDK is ready. The outcome
            // then arrives only through the sdkReady, noDevice, gcmMissing, initError or
            // sdkShutdown events.
            call.resolve(JSObject().apply { put("initializing", true) })
        } catch (e: Exception) {
            call.reject("SDK init failed: ${e.message}", e)
        }
    }

    private fun handleSdkReady() {
        // Set before the device lookup, so the SDK counts as ready even when noDevice follows.
        sdkReady = true
        try {
            val devices = connectIQ?.connectedDevices.orEmpty()
            if (devices.isEmpty()) {
                notifyListeners("noDevice", JSObject())
                return
            }
            // With several watches connected, only index 0 is used. For example, with two devices,
            // devices[1] is ignored.
            device = devices[0]
            notifyListeners("sdkReady", JSObject().apply {
                put("name", device!!.friendlyName)
                put("deviceId", device!!.deviceIdentifier.toString())
            })
            // Registration happens only after a device is chosen, because it needs that device.
            registerForWatchEvents()
        } catch (e: Exception) {
            notifyListeners("initError", JSObject().apply { put("error", e.message ?: e.toString()) })
        }
    }

    private fun handleInitError(status: ConnectIQ.IQSdkErrorStatus) {
        sdkReady = false
        // GCM_NOT_INSTALLED gets its own event so the UI can explain it.
        if (status == ConnectIQ.IQSdkErrorStatus.GCM_NOT_INSTALLED) {
            notifyListeners("gcmMissing", JSObject())
            return
        }
        notifyListeners("initError", JSObject().apply { put("status", status.name) })
    }

    private fun registerForWatchEvents() {
        // Returns without an event if either value is missing. On the handleSdkReady path, both
        // are already set.
        val d = device ?: return
        val ciq = connectIQ ?: return
        try {
            ciq.registerForAppEvents(d, watchApp, object : ConnectIQ.IQApplicationEventListener {
                override fun onMessageReceived(
                    eventDevice: IQDevice,
                    eventApp: IQApp,
                    message: MutableList<Any>?,
                    status: ConnectIQ.IQMessageStatus
                ) {
                    // Forwards each incoming message with its status name. A null message list
                    // becomes an empty data array.
                    val payload = JSObject().apply {
                        put("status", status.name)
                        put("data", listToJsArray(message.orEmpty()))
                    }
                    notifyListeners("watchEvent", payload)
                }
            })
        } catch (e: Exception) {
            notifyListeners("initError", JSObject().apply { put("error", "registerForAppEvents failed: ${e.message}") })
        }
    }

    @PluginMethod
    fun sendToWatch(call: PluginCall) {
        val ciq = connectIQ
        val d = device
        // Requires all three conditions. sdkShutdown clears readiness but leaves the instance and
        // device set, so checking for null alone is not enough.
        if (ciq == null || d == null || !sdkReady) {
            call.reject("SDK not ready or no paired device")
            return
        }
        // A missing payload sends an empty map instead of rejecting.
        val payload: JSObject = call.getObject("payload") ?: JSObject()
        val map = jsonObjectToMap(payload)
        try {
            ciq.sendMessage(d, watchApp, map, object : ConnectIQ.IQSendMessageListener {
                override fun onMessageStatus(
                    eventDevice: IQDevice,
                    eventApp: IQApp,
                    status: ConnectIQ.IQMessageStatus
                ) {
                    // The call settles only when the SDK reports a status. Any status other than
                    // SUCCESS rejects with that status's name.
                    if (status == ConnectIQ.IQMessageStatus.SUCCESS) {
                        call.resolve(JSObject().apply { put("status", status.name) })
                    } else {
                        call.reject("Send failed: ${status.name}")
                    }
                }
            })
        } catch (e: Exception) {
            call.reject("Send error: ${e.message}", e)
        }
    }

    /**
     * Recursively turns a JSONObject into plain Kotlin maps and lists for the SDK. For example,
     * {"a":[1,{"b":null}]} becomes a map of a to listOf(1, map of b to null).
     */
    private fun jsonObjectToMap(obj: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            map[k] = jsonValueToPlain(obj.get(k))
        }
        return map
    }

    private fun jsonValueToPlain(v: Any?): Any? = when (v) {
        is JSONObject -> jsonObjectToMap(v)
        is JSONArray -> (0 until v.length()).map { jsonValueToPlain(v.get(it)) }
        // JSONObject.NULL is org.json's null marker, and it is mapped to a real null.
        JSONObject.NULL, null -> null
        else -> v
    }

    /** Converts a list of plain values to a JSArray. */
    private fun listToJsArray(list: List<Any>): JSArray {
        val arr = JSArray()
        for (item in list) {
            arr.put(plainToJson(item))
        }
        return arr
    }

    /**
     * Reverses jsonValueToPlain for data from the watch. Null becomes JSONObject.NULL, map keys
     * are converted with toString(), and other values such as numbers and strings pass through
     * unchanged.
     */
    private fun plainToJson(v: Any?): Any? = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSObject().apply {
            for ((k, value) in v) put(k.toString(), plainToJson(value))
        }
        is List<*> -> JSArray().apply {
            for (item in v) put(plainToJson(item))
        }
        else -> v
    }
}
