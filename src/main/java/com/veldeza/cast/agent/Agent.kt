package com.veldeza.cast.agent

import android.util.Log
import com.veldeza.cast.recovery.RetryPolicy
import com.veldeza.cast.update.NoUpdater
import com.veldeza.cast.update.Updater
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Talks to the control server. Runs in its own coroutine: it checks in on a loop, runs the
 * commands the server hands back and reports their results with the next check-in.
 *
 * The server sets the interval between check-ins (via `checkInSeconds`), and [checkInNow] wakes
 * the loop early. Failures back off up to a minute; a 401 drops back to registration.
 */
class Agent(
    private val api: ControlApi,
    private val store: AgentStore,
    private val runner: CommandRunner,
    private val status: () -> JSONObject,
    private val clock: () -> Long,
    private val schedule: StatusSchedule = StatusSchedule(),
    private val retry: RetryPolicy = RetryPolicy(),
    private val updater: Updater = NoUpdater,
) {
    /** When the last check-in completed. Null if none this process. */
    @Volatile
    var lastCheckInAt: Long? = null
        private set

    private val wake = Channel<Unit>(Channel.CONFLATED)

    fun start(scope: CoroutineScope): Job = scope.launch {
        while (isActive) {
            val delayMs = runOnce()
            // Sleep until the interval elapses or checkInNow() wakes the loop early.
            withTimeoutOrNull(delayMs) { wake.receive() }
        }
    }

    /**
     * Ask for a check-in as soon as the current wait ends, without waiting out the interval.
     * Conflated: a second request before the first is honoured is dropped, since one early
     * check-in is enough.
     */
    fun checkInNow() {
        // Never suspends; with a conflated channel an extra request just replaces the pending one.
        wake.trySend(Unit)
    }

    /** Ask the schedule to send the full status snapshot on the next check-in. */
    fun requestFullStatus() = schedule.requestFull()

    /** One cycle. Returns the delay in ms to the next check-in. */
    suspend fun runOnce(): Long {
        return try {
            val snapshot = status()
            if (!store.registered) {
                register(snapshot)
            }

            // Results of earlier commands go out with this check-in.
            val pending = loadResults()
            // Read once so the schedule and lastCheckInAt record the same instant.
            val now = clock()
            // The status to send this call: null means send none; otherwise what the schedule
            // chooses.
            val payload = schedule.select(snapshot, now)
            val response = api.checkIn(payload, pending)
            // Only a status that was actually sent is recorded.
            if (payload != null) {
                // Reached only after checkIn returns, so a failed call never marks a status as
                // sent.
                schedule.markSent(payload, now)
            }
            // Cleared only once the check-in succeeded, so a failed call keeps the results for the
            // next attempt. Results from the commands below start a fresh outbox.
            store.pendingResults = null
            lastCheckInAt = now
            retry.reset()

            for (command in response.commands) {
                run(command)
            }
            // Hand any update offer to the install path.
            response.update?.let { updater.offer(it) }
            // After running commands, check in again at once; an idle check-in waits the
            // interval the server chose.
            if (response.commands.isEmpty()) response.checkInSeconds * 1000L else 0L
        } catch (e: ControlApiException) {
            // The next cycle registers again before checking in.
            if (e.status == 401) {
                // The server no longer knows this box: fall back to registering.
                store.registered = false
            }
            Log.w(TAG, "Check-in failed: ${e.message}")
            // Whatever the policy returns, the wait never exceeds 60 s.
            retry.nextDelayMs().coerceAtMost(MAX_RETRY_WAIT_MS)
        } catch (e: Exception) {
            Log.w(TAG, "Check-in failed: ${e.message}")
            retry.nextDelayMs().coerceAtMost(MAX_RETRY_WAIT_MS)
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun register(status: JSONObject) {
        try {
            api.register(status)
        } catch (e: ControlApiException) {
            // 409: another box registered this identifier. Mint a fresh one and register again.
            if (e.status == 409) {
                Log.w(TAG, "Identifier taken by another box, choosing a new one")
                // Only one retry with the new identifier; a second failure propagates to runOnce.
                store.replaceIdentifier()
                api.register(status)
            } else {
                throw e
            }
        }
        // Set only after a register call returned without throwing.
        store.registered = true
        Log.i(TAG, "Registered with the control server")
    }

    private suspend fun run(command: Command) {
        Log.i(TAG, "Running command ${command.id}, type ${command.type}")
        val outcome = runner.run(command)
        Log.i(TAG, "Command ${command.id} ${if (outcome.result.succeeded) "done" else "failed"}: ${outcome.result.message}")
        // Record the result before the follow-up action runs.
        saveResult(outcome.result)
        outcome.after?.invoke()
    }

    private fun loadResults(): List<CommandResult> {
        // A corrupt or unreadable outbox counts as empty, and the next saved result overwrites it.
        val raw = store.pendingResults ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { CommandResult.fromJson(array.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveResult(result: CommandResult) {
        // Keeps the newest entries: with 50 stored, adding one drops the oldest.
        val results = (loadResults() + result).takeLast(MAX_PENDING_RESULTS)
        store.pendingResults = JSONArray(results.map { it.toJson() }).toString()
    }

    companion object {
        private const val TAG = "Agent"
        /** Caps the backed-off wait after a failed check-in. */
        private const val MAX_RETRY_WAIT_MS = 60_000L
        /** Bounds the kept result outbox so a long outage cannot grow it without limit. */
        private const val MAX_PENDING_RESULTS = 50
    }
}
