/*
 * Drives agent.runOnce through a fake Http that records each request and answers from the replies
 * queue, or with 200 and checkInSeconds 30 when the queue is empty. runOnce returns the wait in
 * milliseconds before the next cycle. Registration and pending results are kept in ShellSettings,
 * so tests read them there, and now is the clock Agent reads, advanced by hand to make a full
 * status due. Setup clears AgentHost.display and displayStatus, so commands see no display unless
 * a test sets one.
 */
package com.veldeza.cast.agent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import com.veldeza.cast.admin.CastDeviceAdmin
import com.veldeza.cast.config.ShellSettings
import com.veldeza.cast.config.Site
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 6, 7 and 8 (agent side): Agent, ControlApi and CommandRunner joined as AgentHost joins
 * them, over a fake [Http] standing for the control server.
 */
@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private class Call(val method: String, val url: String, val headers: Map<String, String>, val body: ByteArray?) {
        /**
         * Parses the request body; a request without a body throws here.
         */
        val json get() = JSONObject(String(body!!))
    }

    private val app = RuntimeEnvironment.getApplication()
    private val settings = ShellSettings.from(app)
    private val calls = mutableListOf<Call>()
    /**
     * Each HTTP call takes the next queued reply, in order.
     */
    private val replies = ArrayDeque<HttpResult>()
    private var now = 1_000_000L
    /**
     * Set by restartApp in place of a real restart.
     */
    private var restarted = false
    private lateinit var agent: Agent

    @Before
    fun joinAsAgentHostDoes() {
        AgentHost.display = null
        AgentHost.displayStatus = null
        val http = Http { method, url, headers, body ->
            calls += Call(method, url, headers, body)
            replies.removeFirstOrNull() ?: HttpResult(200, """{"checkInSeconds": 30}""")
        }
        val api = ControlApi({ "https://control.test" }, { settings.identifier }, settings.deviceKey, http)
        // The display is read on each command, so a test that sets AgentHost.display afterwards is
        // seen; agent is assigned below before any call reaches requestFullStatus.
        val runner = CommandRunner(
            display = { AgentHost.display },
            api = api,
            readLogs = { "I/Agent: log line".toByteArray() },
            restartApp = { restarted = true },
            requestFullStatus = { agent.requestFullStatus() },
        )
        val store = object : AgentStore {
            override var registered
                get() = settings.registered
                set(value) { settings.registered = value }
            override var pendingResults
                get() = settings.pendingResults
                set(value) { settings.pendingResults = value }

            override fun replaceIdentifier() = settings.replaceIdentifier()
        }
        agent = Agent(api, store, runner, { AgentHost.buildStatus(app, settings) }, { now })
    }

    private fun runOnce() = runBlocking { agent.runOnce() }

    /**
     * Ids are numbered from 1 in argument order: commands(8) gives [{"id":1,"type":8}].
     */
    private fun commands(vararg types: Int) = HttpResult(
        200,
        JSONObject().put("checkInSeconds", 30)
            .put("commands", JSONArray(types.mapIndexed { i, t -> JSONObject().put("id", i + 1L).put("type", t) })).toString(),
    )

    private fun results(call: Call) = call.json.getJSONArray("results").let { a ->
        (0 until a.length()).map { CommandResult.fromJson(a.getJSONObject(it)) }
    }

    @Test
    fun registersThenChecksInOnTheServersCadence() {
        // One cycle registers, then checks in; checkInSeconds 30 becomes a 30 000 ms wait.
        assertEquals(30_000L, runOnce())
        val (register, checkIn) = calls
        assertEquals("https://control.test/v1/devices/register", register.url)
        assertEquals(settings.identifier, register.json.getString("identifier"))
        assertEquals(settings.deviceKey, register.json.getString("secret"))
        assertEquals("1.1.4", register.json.getString("appVersion"))
        assertEquals("https://control.test/v1/devices/${settings.identifier}/checkin", checkIn.url)
        assertEquals("Bearer ${settings.deviceKey}", checkIn.headers["Authorization"])
        assertTrue(settings.registered)
    }

    @Test
    fun conflictPicksANewIdentifierAndRegistersAgain() {
        val first = settings.identifier
        // 409 on register makes the agent take a new identifier and register again within the same
        // cycle, so calls are register, register, check-in.
        replies += HttpResult(409, "")
        runOnce()
        val second = calls[1].json.getString("identifier")
        assertNotEquals(first, second)
        assertEquals(settings.identifier, second)
        assertTrue(calls[2].url.endsWith("/devices/$second/checkin"))
        assertTrue(settings.registered)
    }

    @Test
    fun unauthorizedRegistersAgainOnTheNextCycle() {
        runOnce()
        // Calls 0 and 1 are the first cycle; call 2 is the check-in answered 401, so call 3 is a
        // fresh register.
        replies += HttpResult(401, "")
        assertTrue(runOnce() <= 60_000L)
        assertFalse(settings.registered)
        runOnce()
        assertTrue(calls[3].url.endsWith("/register"))
    }

    @Test
    fun failedCheckInKeepsResultsAndBacksOffToAMinute() {
        replies += listOf(HttpResult(200, ""), commands(8))
        // A wait of 0 while a result is still pending.
        assertEquals(0L, runOnce())
        assertEquals(1, JSONArray(settings.pendingResults).length())
        val waits = (1..6).map {
            replies += HttpResult(503, "")
            runOnce()
        }
        // Each failed check-in doubles the wait from 5 s, capped at 60 s.
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 40_000L, 60_000L, 60_000L), waits)
        assertTrue(settings.pendingResults != null)
        runOnce()
        // The display is closed, so screen-on fails, and the result reaches the server at last.
        val result = results(calls.last()).single()
        assertEquals(CommandResult(1, false, "display not open"), result)
        assertNull(settings.pendingResults)
    }

    @Test
    fun malformedReplyFailsTheCheckInAndAMissingIntervalIsAMinute() {
        replies += listOf(HttpResult(200, ""), HttpResult(200, """{"commands": [{"id": 1}]}"""))
        // A command without "type" fails the check-in and takes the first backoff step.
        assertEquals(5_000L, runOnce())
        replies += HttpResult(200, """{"checkInSeconds": "soon"}""")
        // A non-numeric interval falls back to one minute.
        assertEquals(60_000L, runOnce())
    }

    @Test
    fun fullStatusWhenDueOrChangedHeartbeatOtherwise() {
        var screenOn = true
        AgentHost.displayStatus = { DisplayStatus(screenOn, 3, true, emptyList(), "UA") }
        fun sentStatus(): Boolean {
            runOnce()
            return calls.last().json.has("status")
        }
        assertTrue(sentStatus())
        now += 60_000
        // Sixty seconds later with nothing changed, the check-in carries no status.
        assertFalse(sentStatus())
        screenOn = false
        assertTrue(sentStatus())
        assertFalse(calls.last().json.getJSONObject("status").getBoolean("screenOn"))
        // Five minutes later a full status is due again without any change.
        now += 5 * 60_000
        assertTrue(sentStatus())
        // A request adds status to the next check-in only; the one after goes without.
        agent.requestFullStatus()
        assertTrue(sentStatus())
        assertFalse(sentStatus())
    }

    @Test
    fun statusReportsDeviceOwnerAsProvisioned() {
        assertFalse(AgentHost.buildStatus(app, settings).getBoolean("provisioned"))
        // Making the app's admin component device owner is what turns provisioned true.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, CastDeviceAdmin::class.java))
        assertTrue(AgentHost.buildStatus(app, settings).getBoolean("provisioned"))
    }

    @Test
    fun commandsRunAndTheirResultsGoOutWithTheNextCheckIn() {
        AgentHost.display = object : ShellActions {
            override suspend fun switchSite(site: Site) = true
            override suspend fun reload() = false
            override suspend fun setScreenOn(on: Boolean) = true
            override suspend fun screenshotJpeg() = ByteArray(3000)
            override suspend fun identify(seconds: Int) = true
            override suspend fun locate(seconds: Int) = true
            override suspend fun openAdminMenu() = true
            override suspend fun openSystemSettings(action: String) = true
            override suspend fun clearWebData(cache: Boolean, cookies: Boolean, forms: Boolean, storage: Boolean) = true
            override suspend fun runRemoteFunction() = true
        }
        // Ids 1 to 7 go to types 1, 3, 15, 6, 99, 202 and 2; registration gets the empty reply,
        // and uploads get the default one.
        replies += listOf(HttpResult(200, ""), commands(1, 3, 15, 6, 99, 202, 2))
        runOnce()
        val screenshot = calls.single { it.url.endsWith("/screenshot") }
        assertEquals("PUT", screenshot.method)
        assertEquals(3000, screenshot.body!!.size)
        assertEquals("I/Agent: log line", String(calls.single { it.url.endsWith("/logs") }.body!!))
        assertTrue(restarted)
        // Results reach the server only with the next check-in, which also carries status.
        runOnce()
        assertTrue(calls.last().json.has("status"))
        assertEquals(
            listOf(
                CommandResult(1, true, ""),
                CommandResult(2, true, "2 KB"),
                CommandResult(3, true, "0 KB"),
                CommandResult(4, false, "could not reload"),
                CommandResult(5, false, "command type 99 not supported by this app version"),
                CommandResult(6, false, "this build updates through Google Play"),
                CommandResult(7, true, "restarting"),
            ),
            results(calls.last()),
        )
    }
}
