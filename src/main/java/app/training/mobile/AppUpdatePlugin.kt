package app.training.mobile

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

@CapacitorPlugin(name = "AppUpdate")
class AppUpdatePlugin : Plugin() {

    companion object {
        // JSON manifest describing the newest build.
        private const val LATEST_JSON_URL =
            "https://updates.example/latest.json"

        private const val APK_FILE_NAME = "update.apk"

        private const val CONNECT_TIMEOUT_MS = 15000
        private const val READ_TIMEOUT_MS = 15000
        private const val DOWNLOAD_BUFFER_SIZE = 8 * 1024

        // Unique action the PackageInstaller calls back to with the install result.
        private const val INSTALL_STATUS_ACTION = "app.training.mobile.APK_INSTALL_STATUS"

        // Rejection code when the install permission isn't granted.
        private const val REJECT_PERMISSION = "permission"
    }

    // Held as a field so we can unregister the exact same instance once the result arrives.
    // Only ever touched under the synchronized methods below.
    private var installReceiver: BroadcastReceiver? = null

    // ------------------------------------------------------------------
    // checkForUpdate
    // ------------------------------------------------------------------

    @PluginMethod
    fun checkForUpdate(call: PluginCall) {
        Thread {
            try {
                val ctx = context
                val pkgInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)

                val currentVersionCode: Int
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // longVersionCode carries versionCodeMajor in its upper 32 bits. Masking keeps
                    // only the lower versionCode half, so both branches report the same kind of
                    // number.
                    currentVersionCode = (pkgInfo.longVersionCode and 0xFFFFFFFFL).toInt()
                } else {
                    @Suppress("DEPRECATION")
                    currentVersionCode = pkgInfo.versionCode
                }
                // versionName may be null; an empty string keeps the result field a string.
                val currentVersionName = pkgInfo.versionName ?: ""

                val manifest = fetchLatestManifest()

                val result = JSObject().apply {
                    put("currentVersionCode", currentVersionCode)
                    put("currentVersionName", currentVersionName)
                    // getInt and getString throw when a key is missing, and the call is rejected.
                    // Only "notes" is optional.
                    put("latestVersionCode", manifest.getInt("versionCode"))
                    put("latestVersionName", manifest.getString("versionName"))
                    put("notes", manifest.optString("notes", ""))
                    put("apkUrl", manifest.getString("apkUrl"))
                }
                call.resolve(result)
            } catch (e: Exception) {
                call.reject("checkForUpdate failed: ${e.message}", e)
            }
        }.start()
    }

    /** Fetches and parses latest.json, with both cache-defeat mechanisms (param + header). */
    private fun fetchLatestManifest(): JSONObject {
        // A timestamp query parameter makes every request URL unique, so intermediate caches miss
        // even if they ignore Cache-Control.
        val url = URL("$LATEST_JSON_URL?_=${System.currentTimeMillis()}")
        val conn = url.openConnection() as HttpsURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.connect()

            // Reads the whole body into memory. A non-2xx response throws here from getInputStream
            // and ends in the reject path.
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(text)
        } finally {
            // Runs on success and failure alike, releasing the connection after the body is read
            // or the request fails.
            conn.disconnect()
        }
    }

    // ------------------------------------------------------------------
    // canInstall / openInstallSettings
    // ------------------------------------------------------------------

    @PluginMethod
    fun canInstall(call: PluginCall) {
        val allowed = context.packageManager.canRequestPackageInstalls()
        val result = JSObject().apply {
            put("allowed", allowed)
        }
        call.resolve(result)
    }

    @PluginMethod
    fun openInstallSettings(call: PluginCall) {
        val result = JSObject()
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            result.put("opened", true)
        } catch (e: Exception) {
            result.put("opened", false)
        }
        call.resolve(result)
    }

    // ------------------------------------------------------------------
    // downloadAndInstall
    // ------------------------------------------------------------------

    @PluginMethod
    fun downloadAndInstall(call: PluginCall) {
        // Refuse fast if we're not allowed to install — no point downloading first.
        if (!context.packageManager.canRequestPackageInstalls()) {
            // The caller can match this fixed code and then offer openInstallSettings.
            call.reject(REJECT_PERMISSION)
            return
        }

        val url = call.getString("url")
        if (url.isNullOrBlank()) {
            call.reject("Missing 'url' argument")
            return
        }

        Thread {
            try {
                val apkFile = downloadApk(url)
                requireOwnPackage(apkFile)
                installApk(apkFile)
                // Resolves as soon as the install session is committed; the actual
                // success/failure lands later on the installResult event.
                call.resolve(JSObject().apply { put("started", true) })
            } catch (e: Exception) {
                call.reject("downloadAndInstall failed: ${e.message}", e)
            }
        }.start()
    }

    /** Streams the APK to cacheDir, emitting downloadProgress as it grows. */
    private fun downloadApk(apkUrl: String): File {
        val outFile = File(context.cacheDir, APK_FILE_NAME)
        // Removes any file left by an earlier attempt so the download starts from an empty file.
        if (outFile.exists()) outFile.delete()

        // Appends with "&" when the URL already has a query. For example, "a.apk?v=2" becomes
        // "a.apk?v=2&_=<millis>".
        val noCacheUrl =
            "$apkUrl${if (apkUrl.contains("?")) "&" else "?"}_=${System.currentTimeMillis()}"
        val conn = URL(noCacheUrl).openConnection() as HttpsURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.connect()

            // contentLength is an Int and is -1 when the length is unknown or too large. Progress
            // is then skipped until the final 100.
            val totalBytes = conn.contentLength // -1 if unknown
            var copiedBytes = 0L
            var lastReportedPercent = -1

            conn.inputStream.use { input ->
                FileOutputStream(outFile).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copiedBytes += read

                        if (totalBytes > 0) {
                            // The multiply is done in Long so large files don't overflow. For
                            // example, 4096 of 8192 bytes gives 50. The clamp covers a server
                            // sending more than it declared.
                            val percent = ((copiedBytes * 100) / totalBytes).toInt()
                                .coerceIn(0, 100)
                            // Emits only when the percent changes, so at most 101 events per
                            // download.
                            if (percent != lastReportedPercent) {
                                lastReportedPercent = percent
                                emitProgress(percent)
                            }
                        }
                    }
                    // Guarantees a closing 100, even when the length was unknown or never reached
                    // exactly 100.
                    if (lastReportedPercent != 100) emitProgress(100)
                }
            }
        } finally {
            conn.disconnect()
        }
        return outFile
    }

    /** Accepts only an archive of this app's own package, so the platform's signature check applies. */
    private fun requireOwnPackage(apkFile: File) {
        @Suppress("DEPRECATION")
        val archiveInfo = context.packageManager.getPackageArchiveInfo(apkFile.path, 0)
        // An unparseable archive gives null, which also fails this check and is deleted.
        if (archiveInfo?.packageName != context.packageName) {
            apkFile.delete()
            throw IllegalStateException("Downloaded APK is not an update of this app")
        }
    }

    private fun emitProgress(percent: Int) {
        val data = JSObject().apply {
            put("percent", percent)
        }
        notifyListeners("downloadProgress", data)
    }

    /** Stages the APK into a PackageInstaller session and commits it. */
    private fun installApk(apkFile: File) {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        )
        val sessionId = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(sessionId)
        try {
            FileInputStream(apkFile).use { input ->
                session.openWrite(APK_FILE_NAME, 0, apkFile.length()).use { output ->
                    input.copyTo(output, DOWNLOAD_BUFFER_SIZE)
                    // Flushes the staged bytes to disk before commit reads them.
                    session.fsync(output)
                }
            }

            // Mutability is a hard requirement here: PackageInstaller fills in the install
            // result extras when it fires the callback, so the PendingIntent MUST be mutable
            // (and targeted at our own package). Android 12+ (SDK 31+) demands an explicit
            // mutability flag; pre-12 got no flag and mutable-by-default behavior.
            val callbackIntent = Intent(INSTALL_STATUS_ACTION).apply {
                setPackage(context.packageName)
            }
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                callbackIntent,
                flags,
            )

            // Register the receiver BEFORE commit() so the callback can never fire into an
            // unregistered listener (commit is asynchronous from our perspective).
            ensureInstallReceiverRegistered()

            session.commit(pendingIntent.intentSender)
        } catch (e: Exception) {
            // Discards the staged data so a failed attempt leaves no open session behind. close()
            // below runs either way.
            session.abandon()
            throw e
        } finally {
            session.close()
        }
    }

    @Synchronized
    private fun ensureInstallReceiverRegistered() {
        // One receiver serves every session; later installs reuse the registered instance.
        if (installReceiver != null) return

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                handleInstallStatus(receiverContext, intent)
            }
        }
        val filter = IntentFilter(INSTALL_STATUS_ACTION)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ requires declaring whether the receiver is exported. The callback
            // arrives through our own PendingIntent, so the receiver stays NOT_EXPORTED.
            context.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        installReceiver = receiver
    }

    @Synchronized
    private fun unregisterInstallReceiver() {
        val receiver = installReceiver ?: return
        try {
            context.unregisterReceiver(receiver)
        } catch (ignore: IllegalArgumentException) {
            // Already unregistered or never registered — nothing to do.
        }
        // Clearing the field lets the next install register a fresh receiver.
        installReceiver = null
    }

    /**
     * The PackageInstaller callback. STATUS_PENDING_USER_ACTION is intermediate: launch the
     * confirm intent it hands us and keep the receiver registered for the final result.
     * Every other status gets emitted as installResult and then torn down.
     */
    private fun handleInstallStatus(receiverContext: Context, intent: Intent) {
        // A missing status extra is treated as failure, which is final and tears the receiver
        // down.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmIntent: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_INTENT)
            }
            if (confirmIntent != null) {
                try {
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // NEW_TASK is needed because the receiver context is not an Activity.
                    receiverContext.startActivity(confirmIntent)
                } catch (ignore: Exception) {
                    // Could not launch the confirmation screen.
                }
            }
            // Deliberately keep the receiver registered: the real result comes later.
            return
        }

        // Final status — tear down first, then report. This terminates the flow on every
        // outcome, including failures we don't understand.
        unregisterInstallReceiver()
        try {
            val data = JSObject().apply { put("status", status) }
            notifyListeners("installResult", data)
        } catch (ignore: Exception) {
            // Best-effort reporting; never let it crash the receiver.
        }
    }
}
