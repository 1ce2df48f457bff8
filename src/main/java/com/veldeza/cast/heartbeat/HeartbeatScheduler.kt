/*
 * Queues one run of HeartbeatWorker that needs a connected network, under a single unique work
 * name, after a given number of minutes. Each schedule call replaces any pending run, so at most
 * one heartbeat is queued at a time while the worker keeps scheduling its next run. Cancel removes
 * whatever run is pending.
 */
package com.veldeza.cast.heartbeat

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.veldeza.cast.data.DeviceConfigStore

import java.util.concurrent.TimeUnit

object HeartbeatScheduler {
    
    private const val WORK_NAME = "veldeza_cast_heartbeat"
    private const val DEFAULT_INTERVAL_MINUTES = 60L
    
    /**
     * A delayMinutes of 0 lets the run start as soon as a network is connected. A value of 60
     * holds it for an hour, and it may then still wait for connectivity.
     */
    fun schedule(context: Context, delayMinutes: Long = 0) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        
        val request = OneTimeWorkRequest.Builder(HeartbeatWorker::class.java)
            .setConstraints(constraints)
            .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
            .build()
        
        // Replaces any pending heartbeat so only one run is queued at a time
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
    }
    
    fun scheduleWithStoredInterval(context: Context) {
        val store = DeviceConfigStore.getInstance(context)
        // Reads the interval that the worker saved after its last successful check, so failed
        // checks keep the cadence the server last set.
        val intervalMinutes = store.getRefreshIntervalMinutes()
        schedule(context, intervalMinutes)
    }
    
    fun scheduleImmediate(context: Context) {
        schedule(context, 0)
    }
    
    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
    }
}
