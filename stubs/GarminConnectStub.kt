// Stand-in for the Garmin Connect Mobile app with one paired watch, which can't be had here. It
// lets the real Connect IQ companion SDK run under Robolectric: it is installed as the package that
// the SDK looks for and bound where the SDK binds, and it serves the SDK's own IConnectIQService.
// A message sent to the watch is decoded with the SDK's own serialization classes and answered with
// the send-status broadcast that the SDK listens for; sendFromWatch delivers a watch app's message.
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.garmin.android.apps.connectmobile.connectiq.IConnectIQService
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.garmin.android.connectiq.IQMessage
import com.garmin.android.connectiq.IQMessageHelper
import com.garmin.monkeybrains.serialization.Serializer
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

class GarminConnectStub(private val app: Application, private val watch: IQDevice?) : IConnectIQService.Stub() {
    /** Each message that the watch received, as the values it decoded. */
    val received = CopyOnWriteArrayList<List<Any?>>()

    /** The transfer status that the watch reports for each message: 0 is success. */
    @Volatile var sendStatus = 0

    private var incomingAction: String? = null
    private var appPackage: String? = null

    /** Installs Garmin Connect Mobile (a version that the SDK accepts) and makes it bindable. */
    fun install() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            @Suppress("DEPRECATION")
            versionCode = 10617
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        val service = ComponentName(PACKAGE, "$PACKAGE.connectiq.ConnectIQService")
        val intent = Intent("$PACKAGE.CONNECTIQ_SERVICE_ACTION").setComponent(service)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, service, this)
    }

    override fun getConnectedDevices(): List<IQDevice> = listOfNotNull(watch)

    override fun registerApp(iqApp: IQApp, action: String, packageName: String) {
        incomingAction = action
        appPackage = packageName
    }

    override fun sendMessage(message: IQMessage, device: IQDevice, iqApp: IQApp) {
        received.add(Serializer.deserialize(message.messageData).map { IQMessageHelper.convertToJava(it) })
        app.sendBroadcast(Intent(message.notificationAction).setPackage(message.notificationPackage)
            .putExtra(ConnectIQ.EXTRA_REMOTE_DEVICE, device)
            .putExtra(ConnectIQ.EXTRA_APPLICATION_ID, iqApp.applicationId)
            .putExtra(ConnectIQ.EXTRA_STATUS, sendStatus))
    }

    /** The watch app sends a value to the phone app that registered for its events. */
    fun sendFromWatch(iqApp: IQApp, value: Any) {
        app.sendBroadcast(Intent(incomingAction).setPackage(appPackage)
            .putExtra(ConnectIQ.EXTRA_REMOTE_DEVICE, watch)
            .putExtra(ConnectIQ.EXTRA_REMOTE_APPLICATION, iqApp)
            .putExtra(ConnectIQ.EXTRA_PAYLOAD, Serializer.serialize(value)))
    }

    // The rest of the service is not called by the SDK for this app's jobs.
    override fun openStore(appId: String?) = unused()
    override fun getKnownDevices(): List<IQDevice> = unused()
    override fun getStatus(device: IQDevice?): Int = unused()
    override fun getApplicationInfo(a: String?, b: String?, device: IQDevice?, c: String?) = unused()
    override fun openApplication(a: String?, b: String?, device: IQDevice?, iqApp: IQApp?) = unused()
    override fun sendImage(message: IQMessage?, device: IQDevice?, iqApp: IQApp?) = unused()
    override fun sendTransientMessage(message: IQMessage?, device: IQDevice?, iqApp: IQApp?) = unused()
    override fun getPartNumber(device: IQDevice?): String = unused()
    override fun getLinkedCompanionDevices(): List<IQDevice> = unused()
    override fun unregisterApp(iqApp: IQApp?, packageName: String?) = unused()
    override fun registerAppWithBindingService(a: String?, b: String?, c: String?) = unused()
    override fun unregisterAppWithBindingService(a: String?, b: String?) = unused()

    private fun unused(): Nothing = throw UnsupportedOperationException("not used by this app")

    companion object {
        const val PACKAGE = "com.garmin.android.apps.connectmobile"
    }
}
