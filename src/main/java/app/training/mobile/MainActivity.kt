package app.training.mobile

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** The app's start: a Capacitor bridge with every plugin that the web layer calls. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before super.onCreate, which creates the bridge with them.
        registerPlugin(AppUpdatePlugin::class.java)
        registerPlugin(GarminBridgePlugin::class.java)
        registerPlugin(MicPermissionPlugin::class.java)
        registerPlugin(CueAlarmPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
