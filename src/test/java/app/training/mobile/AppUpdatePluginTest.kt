package app.training.mobile

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.File
import java.net.Socket

/** A session that, like the platform's installer, reports its statuses later through the IntentSender. */
@Implements(PackageInstaller.Session::class)
class ReportingSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // Nothing is reported here. report must only run after a commit, or committed!! throws.
        committed = statusReceiver
    }

    companion object {
        var committed: IntentSender? = null

        /**
         * The status goes under EXTRA_STATUS. For STATUS_PENDING_USER_ACTION, the confirmation
         * Intent goes under EXTRA_INTENT, the same way the platform delivers them.
         */
        fun report(context: Context, status: Int, confirm: Intent? = null) = committed!!.sendIntent(
            context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm), null, null)
    }
}

@Config(shadows = [ReportingSession::class])
class AppUpdatePluginTest : BridgeTest() {
    /**
     * The server opens the file anew on each request, so the new content is served on the next
     * call.
     */
    private fun serve(latest: String) = File(WWW, "latest.json").writeText(latest)
    private fun allowInstalls(allowed: Boolean) = shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)
    private fun message(answer: JSONObject) = answer.getJSONObject("error").getString("message")

    @Test
    fun checkForUpdateReportsCurrentAndServedVersions() {
        serve("""{"versionCode":2,"versionName":"1.2","notes":"Faster sync","apkUrl":"https://updates.example/app-2.apk"}""")
        val data = call("AppUpdate", "checkForUpdate").getJSONObject("data")
        // The current values are the test app's own version. The latest values echo the served
        // JSON field by field.
        assertEquals(1, data.getInt("currentVersionCode"))
        assertEquals("1.0", data.getString("currentVersionName"))
        assertEquals(2, data.getInt("latestVersionCode"))
        assertEquals("1.2", data.getString("latestVersionName"))
        assertEquals("Faster sync", data.getString("notes"))
        assertEquals("https://updates.example/app-2.apk", data.getString("apkUrl"))
    }

    @Test
    fun checkForUpdateRejectsAMissingKeyAndAMissingManifest() {
        // With versionCode absent, the rejection must name that key. Once the file is deleted, the
        // server answers 404, and only the method's error prefix is checked.
        serve("""{"versionName":"1.2","apkUrl":"https://updates.example/app-2.apk"}""")
        assertTrue(message(call("AppUpdate", "checkForUpdate")).contains("versionCode"))
        File(WWW, "latest.json").delete()
        assertTrue(message(call("AppUpdate", "checkForUpdate")).startsWith("checkForUpdate failed: "))
    }

    @Test
    fun canInstallFollowsThePermissionAndOpenInstallSettingsOpensItsScreen() {
        // canInstall reads the permission on each call, so toggling it between calls changes the
        // answer.
        allowInstalls(false)
        assertFalse(call("AppUpdate", "canInstall").getJSONObject("data").getBoolean("allowed"))
        allowInstalls(true)
        assertTrue(call("AppUpdate", "canInstall").getJSONObject("data").getBoolean("allowed"))

        assertTrue(call("AppUpdate", "openInstallSettings").getJSONObject("data").getBoolean("opened"))
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:app.training.mobile", intent.dataString)
    }

    @Test
    fun downloadAndInstallCommitsTheUpdateAndReportsItsResult() {
        allowInstalls(true)
        // Listeners are registered before the call, so that progress and result events sent while
        // downloading are recorded under their ids.
        val progress = listen("AppUpdate", "downloadProgress")
        val result = listen("AppUpdate", "installResult")
        val answer = call("AppUpdate", "downloadAndInstall", """{"url":"https://updates.example/app-2.apk"}""")
        assertTrue(answer.getJSONObject("data").getBoolean("started"))
        // Progress must arrive more than once, never go down, and end at 100.
        val percents = answers(progress).map { it.getJSONObject("data").getInt("percent") }
        assertTrue(percents.size > 1)
        assertEquals(percents.sorted(), percents)
        assertEquals(100, percents.last())

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending status must start the confirmation activity without sending any installResult.
        // Only the later success status produces one.
        ReportingSession.report(activity, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        // await is needed because the status reaches the plugin through a broadcast, not
        // synchronously.
        assertEquals(confirm.action, await { shadowOf(activity.application).nextStartedActivity }.action)
        assertTrue(answers(result).isEmpty())
        ReportingSession.report(activity, PackageInstaller.STATUS_SUCCESS)
        assertEquals(PackageInstaller.STATUS_SUCCESS, firstAnswer(result).getJSONObject("data").getInt("status"))
    }

    @Test
    fun downloadAndInstallRefusesAnotherPackageAndDeletesIt() {
        allowInstalls(true)
        // other.apk comes from the same server but belongs to another package. The plugin must
        // refuse it and delete the cached download.
        val answer = call("AppUpdate", "downloadAndInstall", """{"url":"https://updates.example/other.apk"}""")
        assertEquals("downloadAndInstall failed: Downloaded APK is not an update of this app", message(answer))
        assertFalse(File(activity.cacheDir, "update.apk").exists())
    }

    @Test
    fun downloadAndInstallRejectsWithoutPermissionOrUrl() {
        // Without install permission, the rejection message is just "permission". With the
        // permission granted, a missing url is the reason given.
        allowInstalls(false)
        assertEquals("permission", message(call("AppUpdate", "downloadAndInstall", """{"url":"https://updates.example/app-2.apk"}""")))
        allowInstalls(true)
        assertEquals("Missing 'url' argument", message(call("AppUpdate", "downloadAndInstall")))
    }

    companion object {
        private val WWW = File("target/stubs/www")
        private lateinit var server: Process

        @BeforeClass @JvmStatic
        fun startServer() {
            // The tests' own JVM binary starts the server outside the Robolectric sandbox.
            val java = File(System.getProperty("java.home"), "bin/java").path
            server = ProcessBuilder(java, "-cp", "target/test-classes", "stubs.UpdateServer",
                WWW.path, "target/stubs/server.p12", "changeit").inheritIO().start()
            // Tries to connect up to 500 times, 20 ms apart (about 10 s), and returns at the first
            // success. If no attempt succeeds, the loop ends without an error.
            repeat(500) {
                if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
                Thread.sleep(20)
            }
        }

        /**
         * The server process is killed once, after every test in the class has run.
         */
        @AfterClass @JvmStatic
        fun stopServer() = server.destroy()
    }
}
