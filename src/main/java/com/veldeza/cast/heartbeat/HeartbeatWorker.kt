/*
 * Runs one heartbeat. It fetches a JSON version document over HTTP and stores the refresh interval
 * it reports. When the stored version differs from the remote one, it stores the new version and
 * sends a local broadcast so a listener can reload its web content. doWork drives the flow through
 * fetchVersionInfo, which makes the request on the IO dispatcher and passes the body to
 * parseVersionResponse, then queues the next run through HeartbeatScheduler. DeviceConfigStore
 * holds the state shared between runs: the last known version and the interval.
 */
package com.veldeza.cast.heartbeat

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import com.veldeza.cast.config.ShellSettings
import com.veldeza.cast.data.DeviceConfigStore

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class HeartbeatWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    
    companion object {
        private const val TAG = "HeartbeatWorker"
        private const val DEFAULT_INTERVAL_MINUTES = 60L
        const val ACTION_REFRESH_WEBVIEW = "com.veldeza.cast.ACTION_REFRESH_WEBVIEW"
    }
    
    // Always reports success; the next heartbeat is rescheduled on every path
    override suspend fun doWork(): Result {
        val store = DeviceConfigStore.getInstance(applicationContext)
        
        try {
            val versionInfo = fetchVersionInfo()
            
            if (versionInfo != null) {
                val remoteVersion = versionInfo.version
                val remoteInterval = versionInfo.refreshIntervalMinutes
                val currentVersion = store.getLastKnownVersion()
                
                Log.d(TAG, "Version check: current=$currentVersion, remote=$remoteVersion, interval=${remoteInterval}min")
                
                // Saved before the version comparison, so a later failed fetch reschedules with
                // this interval through scheduleWithStoredInterval.
                store.saveRefreshIntervalMinutes(remoteInterval)
                
                // The first check only records the version, so it never triggers a refresh. For
                // example, stored "1.2" and remote "1.3" saves "1.3" and broadcasts, while equal
                // values change nothing.
                if (currentVersion != null && currentVersion != remoteVersion) {
                    Log.i(TAG, "Version changed from $currentVersion to $remoteVersion - triggering refresh")
                    store.saveLastKnownVersion(remoteVersion)
                    broadcastRefresh()
                } else if (currentVersion == null) {
                    Log.d(TAG, "First version check, saving version: $remoteVersion")
                    store.saveLastKnownVersion(remoteVersion)
                }
                
                HeartbeatScheduler.schedule(applicationContext, remoteInterval)
            } else {
                Log.w(TAG, "Failed to fetch version info, scheduling retry")
                // With no usable response, the next run uses the last saved interval rather than a
                // fixed retry delay.
                HeartbeatScheduler.scheduleWithStoredInterval(applicationContext)
            }
            
            return Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Heartbeat failed", e)
            HeartbeatScheduler.scheduleWithStoredInterval(applicationContext)
            // Returning success here as well stops WorkManager from running its own retry, since
            // the rescheduled unique run already takes its place.
            return Result.success()
        }
    }
    
    private data class VersionResponse(
        val version: String,
        val refreshIntervalMinutes: Long
    )
    
    private suspend fun fetchVersionInfo(): VersionResponse? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        
        try {
            val settings = ShellSettings.from(applicationContext)
            val url = URL(settings.site.versionUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            
            val responseCode = connection.responseCode
            
            // Any status other than 200 yields null, which doWork handles the same way as a
            // network error.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                return@withContext parseVersionResponse(response)
            } else {
                Log.w(TAG, "Version endpoint returned $responseCode")
                return@withContext null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch version", e)
            return@withContext null
        } finally {
            // Runs on success, on an error status and on an exception alike, so the connection is
            // released before the worker returns.
            connection?.disconnect()
        }
    }
    
    private fun parseVersionResponse(json: String): VersionResponse? {
        return try {
            val jsonObject = JSONObject(json)
            val version = jsonObject.getString("version")
            // A missing version throws and the whole response becomes null, while a missing
            // interval falls back to 60 minutes.
            val refreshIntervalMinutes = jsonObject.optLong("refreshIntervalMinutes", DEFAULT_INTERVAL_MINUTES)
            
            VersionResponse(
                version = version,
                refreshIntervalMinutes = refreshIntervalMinutes
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse version response: $json", e)
            null
        }
    }
    
    private fun broadcastRefresh() {
        // Sent through LocalBroadcastManager, so only receivers registered inside this app's
        // process for this action receive it.
        val intent = Intent(ACTION_REFRESH_WEBVIEW)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        Log.d(TAG, "Broadcast sent: $ACTION_REFRESH_WEBVIEW")
    }
}
