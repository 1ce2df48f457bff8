package com.veldeza.cast.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import com.veldeza.cast.agent.AgentHost
import com.veldeza.cast.config.ShellSettings
import com.veldeza.cast.recovery.CrashHandler
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1: the app's start, in a JVM of its own (see pom.xml), so that this app starts the agent. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun installsCrashHandlerStartsAgentAndSchedulesHeartbeat() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("veldeza_cast_heartbeat").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        // The agent runs, and follows the control URL setting from its next check-in on.
        val registered = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/devices/register") {
            registered.countDown()
            it.sendResponseHeaders(200, -1)
            it.close()
        }
        server.start()
        try {
            ShellSettings.from(app).debugControlUrl = "http://127.0.0.1:${server.address.port}"
            AgentHost.checkInNow()
            assertTrue(registered.await(20, TimeUnit.SECONDS))
        } finally {
            server.stop(0)
        }
    }
}
