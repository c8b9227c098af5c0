package app.training.mobile

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps every script that the bridge evaluates: each answer and event to the web layer. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/** Launches MainActivity and calls its plugins the way the web layer does, through the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class BridgeTest {
    lateinit var activity: MainActivity
    private var nextId = 0

    @Before
    fun launch() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.6367.54"
        })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private val webView get() = activity.bridge.webView

    /** Posts a plugin call as the web layer does and gives its callback id. */
    fun post(plugin: String, method: String, options: String = "{}"): String {
        val id = (++nextId).toString()
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage("""{"callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""")
        return id
    }

    /** Registers a listener for a plugin's event; its events come back under the id given. */
    fun listen(plugin: String, event: String) = post(plugin, "addListener", """{"eventName":"$event"}""")

    /** Every message sent back to the web layer under a callback id, oldest first. */
    fun answers(id: String): List<JSONObject> =
        Shadow.extract<RecordingWebView>(webView).scripts
            .filter { it.startsWith(PREFIX) }
            .map { JSONObject(it.removePrefix(PREFIX).removeSuffix(")")) }
            .filter { it.optString("callbackId") == id }

    /** Waits (up to 10 s, for plugins on their own threads) until the condition gives a value. */
    fun <T> await(what: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("nothing came in 10 s")
    }

    /** Answers the app's last permission dialog, granting or denying all that it asked for. */
    fun answerPermissions(grant: Boolean) {
        val request = await { shadowOf(activity).lastRequestedPermission }
        val app = shadowOf(activity.application)
        val names = request.requestedPermissions
        if (grant) app.grantPermissions(*names) else app.denyPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, names, IntArray(names.size) { result })
    }

    /** Waits for the first message sent back under a callback id. */
    fun firstAnswer(id: String) = await { answers(id).firstOrNull() }

    /** Calls a plugin method and waits for its answer: {success, data} or {success, error}. */
    fun call(plugin: String, method: String, options: String = "{}") = firstAnswer(post(plugin, method, options))

    companion object {
        private const val PREFIX = "window.Capacitor.fromNative("
    }
}
