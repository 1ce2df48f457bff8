/*
 * Runs HeartbeatWorker directly through the WorkManager test builder, with FakeHttps answering for
 * the production version URL. It then reads back what the worker stored in DeviceConfigStore, how
 * many refresh broadcasts it sent and the delay of the next heartbeat it scheduled. Each beat
 * idles the main looper so local broadcasts reach the counting receiver before the count is read.
 */
package com.veldeza.cast.heartbeat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.veldeza.cast.FakeHttps
import com.veldeza.cast.data.DeviceConfigStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 10: the heartbeat's version check, what it keeps, and the next heartbeat it schedules. */
@RunWith(RobolectricTestRunner::class)
class HeartbeatWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = DeviceConfigStore.getInstance(app)
    /**
     * Counts refresh broadcasts seen by the receiver registered in the test.
     */
    private var refreshes = 0

    private fun beat(): ListenableWorker.Result {
        val result = runBlocking { TestListenableWorkerBuilder<HeartbeatWorker>(app).build().doWork() }
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /**
     * single() requires exactly one work entry under the unique name, so each beat must replace
     * the pending heartbeat rather than add one.
     */
    private fun nextDelayMinutes() = TimeUnit.MILLISECONDS.toMinutes(
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("veldeza_cast_heartbeat").get().single().initialDelayMillis,
    )

    @Test
    fun newVersionRefreshesAndTheServersIntervalIsKept() {
        // Must run before the first beat, because the worker schedules the next heartbeat through
        // WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        LocalBroadcastManager.getInstance(app).registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    refreshes++
                }
            },
            IntentFilter(HeartbeatWorker.ACTION_REFRESH_WEBVIEW),
        )
        val versionUrl = "https://prod.example/version.json"
        FakeHttps.serve(versionUrl, """{"version": "7", "refreshIntervalMinutes": 15}""")
        assertEquals(ListenableWorker.Result.success(), beat())
        assertEquals("7", store.getLastKnownVersion())
        // The first version seen is only stored; it triggers no refresh.
        assertEquals(0, refreshes)
        assertEquals(15L, nextDelayMinutes())

        FakeHttps.serve(versionUrl, """{"version": "8"}""")
        beat()
        assertEquals("8", store.getLastKnownVersion())
        assertEquals(1, refreshes)
        // A changed version triggers one refresh, and with no refreshIntervalMinutes in the answer
        // the next beat is 60 minutes out.
        assertEquals(60L, nextDelayMinutes())

        // Unreachable or unreadable: the stored interval, and nothing else changes.
        store.saveRefreshIntervalMinutes(25)
        FakeHttps.serve(versionUrl, "{}")
        // An empty object still counts as success and keeps the stored 25 minutes.
        assertEquals(ListenableWorker.Result.success(), beat())
        assertEquals(25L, nextDelayMinutes())
        FakeHttps.serve(versionUrl, "", status = 500)
        beat()
        assertEquals("8", store.getLastKnownVersion())
        assertEquals(1, refreshes)
        assertEquals(25L, nextDelayMinutes())
    }
}
