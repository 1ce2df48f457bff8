package com.veldeza.cast.app

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.veldeza.cast.agent.AgentHost
import com.veldeza.cast.heartbeat.HeartbeatScheduler
import com.veldeza.cast.recovery.CrashHandler

/**
 * Application entry: install the crash handler first, then start the
 * agent host and schedule the heartbeat.
 */
class VeldezaCastApp : Application(), Configuration.Provider {
    /** WorkManager starts on demand with this, since no startup provider initialises it. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // Startup work is skipped in the :restart process.
        if (isRestartProcess()) return

        // Crash handler first.
        CrashHandler.install(this)

        // Started after the crash handler, so failures here are already handled.
        AgentHost.start(this)

        // Schedule the heartbeat right away.
        HeartbeatScheduler.scheduleImmediate(this)
    }

    /**
     * The :restart process runs none of this startup work.
     */
    private fun isRestartProcess(): Boolean =
        Application.getProcessName()?.endsWith(":restart") == true
}
