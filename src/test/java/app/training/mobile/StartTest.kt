/*
 * Launches MainActivity, prints the class behind each of the four plugin names, and calls
 * GarminBridge's ping to check that the bridge answers with pong set to true.
 */
package app.training.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : BridgeTest() {
    @Test
    fun launchesTheBridgeWithEveryPluginAndAnswersPing() {
        val plugins = listOf("AppUpdate", "GarminBridge", "MicPermission", "CueAlarm")
        plugins.forEach { println("loaded plugin: " + activity.bridge.getPlugin(it).instance.javaClass.name) }

        val pong = call("GarminBridge", "ping")
        assertTrue(pong.getBoolean("success"))
        assertEquals(true, pong.getJSONObject("data").getBoolean("pong"))
    }
}
