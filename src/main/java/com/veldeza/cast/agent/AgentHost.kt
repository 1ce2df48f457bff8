/*
 * Creates and runs one management agent per process, wired to a control API, a command runner,
 * persisted settings and an updater, and builds the status report the agent sends. start builds
 * the API client and updater from settings, then creates the runner and agent, which refer to each
 * other, stores the agent and launches it on an IO coroutine scope. The display and displayStatus
 * fields are shared volatile hooks that the runner and buildStatus read only when they run, so
 * they can be set before or after start. buildStatus combines package and build data, power,
 * device policy, connectivity, live display status and updater state into one JSON object.
 */
package com.veldeza.cast.agent

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.veldeza.cast.config.ShellSettings
import com.veldeza.cast.recovery.RestartActivity
import com.veldeza.cast.update.Updater
import com.veldeza.cast.update.Updaters
import com.veldeza.cast.utils.LauncherHelper
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single access point for the management agent and the handles it drives. The agent is started
 * at most once.
 *
 * [display] and [displayStatus] are set from outside and may be null, in which case the agent
 * still checks in but has no screen to interact with.
 */
object AgentHost {
    private const val TAG = "AgentHost"
    private const val DEFAULT_CONTROL_URL = "https://control.example"

    @Volatile
    var display: ShellActions? = null

    @Volatile
    var displayStatus: (() -> DisplayStatus)? = null

    @Volatile
    private var agent: Agent? = null

    @Volatile
    private var updater: Updater? = null

    fun start(context: Context) {
        // Returns early once an agent has been stored, so later calls do not create a second agent
        // or updater.
        if (agent != null) return
        val app = context.applicationContext
        val settings = ShellSettings.from(app)
        // Read on every call, so a control URL set later (SET_CONTROL_URL) is used from the next
        // check-in on.
        val controlUrl = { settings.debugControlUrl ?: DEFAULT_CONTROL_URL }
        val api =
            ControlApi(
                baseUrl = controlUrl,
                identifier = { settings.identifier },
                secret = settings.deviceKey,
            )
        val update = Updaters.create(app, settings)
        // Kept in a field so buildStatus can report update capability and the last update error;
        // before start both report false and null.
        updater = update
        // Runner and agent need each other. The requestFullStatus lambda reads this only when
        // invoked, so it must not run before the assignment below or it throws
        // UninitializedPropertyAccessException.
        lateinit var created: Agent
        val runner =
            CommandRunner(
                display = { display },
                api = api,
                readLogs = { readOwnLogs() },
                restartApp = { RestartActivity.restart(app, "remote command") },
                requestFullStatus = { created.requestFullStatus() },
                updater = update,
            )
        created =
            Agent(
                api = api,
                store =
                    object : AgentStore {
                        // Each store property forwards every read and write straight to settings,
                        // so the agent keeps no copy of its own.
                        override var registered
                            get() = settings.registered
                            set(value) { settings.registered = value }

                        override var pendingResults
                            get() = settings.pendingResults
                            set(value) { settings.pendingResults = value }

                        override fun replaceIdentifier() = settings.replaceIdentifier()
                    },
                runner = runner,
                status = { buildStatus(app, settings) },
                clock = { System.currentTimeMillis() },
                updater = update,
            )
        agent = created
        // With a SupervisorJob, one failing child coroutine does not cancel the others in the
        // scope; the scope is not kept anywhere else.
        created.start(CoroutineScope(SupervisorJob() + Dispatchers.IO))
        Log.i(TAG, "Agent started for ${settings.identifier} against ${controlUrl()}")
    }

    fun checkInNow() {
        agent?.checkInNow()
    }

    /**
     * Null until start has stored an agent.
     */
    val lastCheckInAt: Long?
        get() = agent?.lastCheckInAt

    fun buildStatus(
        context: Context,
        settings: ShellSettings,
    ): JSONObject {
        val live = displayStatus?.invoke()
        val power = context.getSystemService(PowerManager::class.java)
        val policy = context.getSystemService(DevicePolicyManager::class.java)
        // With no displayStatus hook, the interactive flag alone decides; for example, interactive
        // true with live screenOn false gives false.
        val screenOn = power.isInteractive && (live?.screenOn ?: true)
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        return JSONObject()
            .put("appVersion", pkg.versionName)
            .put("appVersionCode", pkg.longVersionCode)
            .put("packageName", context.packageName)
            .put("androidVersion", Build.VERSION.RELEASE)
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("buildNumber", Build.DISPLAY)
            .put("timezone", TimeZone.getDefault().id)
            .put("screenOn", screenOn)
            .put("defaultLauncher", LauncherHelper.defaultLauncherPackage(context) ?: "")
            .put(
                "provisioned",
                policy?.isDeviceOwnerApp(context.packageName) == true,
            )
            .put("connectionType", connectionType(context))
            .put("userAgent", live?.userAgent ?: "")
            .put("site", settings.site.name)
            .put("uptimeSeconds", SystemClock.elapsedRealtime() / 1000)
            .put("lastPagePingSecondsAgo", live?.lastPagePingSecondsAgo ?: JSONObject.NULL)
            .put("watchdogArmed", live?.watchdogArmed ?: false)
            .put("recentErrors", JSONArray(live?.recentErrors ?: emptyList<String>()))
            .put("build", "direct")
            .put("canInstallUpdates", updater?.canInstallUpdates ?: false)
            .put("lastUpdateError", updater?.lastError ?: JSONObject.NULL)
    }

    private fun connectionType(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // With no active network, this returns "None" before capabilities are queried.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return "None")
        // Ethernet is tested before WiFi, so a network with both transports reports "Ethernet".
        return when {
            caps == null -> "None"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            else -> "Other"
        }
    }

    /** App-scoped logcat, never system-wide logs; only the newest bytes are kept. */
    private const val MAX_LOG_BYTES = 4 * 1024 * 1024

    private fun readOwnLogs(): ByteArray {
        // -d dumps the current buffer and exits instead of streaming, and --pid limits output to
        // this process.
        val process =
            Runtime.getRuntime().exec(
                arrayOf("logcat", "-d", "-v", "time", "--pid", android.os.Process.myPid().toString()),
            )
        // The whole dump is read into memory before trimming.
        val all = process.inputStream.use { it.readBytes() }
        // Keeps only the newest MAX_LOG_BYTES; for example, a 5 MiB dump keeps the bytes from 1
        // MiB up to 5 MiB, which is the last 4 MiB.
        return if (all.size > MAX_LOG_BYTES) all.copyOfRange(all.size - MAX_LOG_BYTES, all.size) else all
    }
}
