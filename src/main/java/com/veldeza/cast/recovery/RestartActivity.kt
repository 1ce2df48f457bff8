package com.veldeza.cast.recovery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.util.Log
import com.veldeza.cast.app.MainActivity

/**
 * Relaunches the app: kills the old main process, starts a fresh
 * [MainActivity] in a new task, then ends its own process.
 */
class RestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is -1 when the extra is absent, which fails the mainPid > 0 test below.
        val mainPid = intent.getIntExtra(EXTRA_MAIN_PID, -1)
        // Never kill our own process here, or MainActivity would not be started.
        if (mainPid > 0 && mainPid != Process.myPid()) {
            Process.killProcess(mainPid)
        }

        Log.i(TAG, "Relaunching app (reason: ${intent.getStringExtra(EXTRA_REASON)})")
        // CLEAR_TASK drops any leftover activities, so MainActivity starts alone in a fresh task.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        finish()
        // Explicitly end this transient process so the new main process is alone.
        Process.killProcess(Process.myPid())
    }

    companion object {
        private const val TAG = "RestartActivity"
        private const val EXTRA_MAIN_PID = "main_pid"
        private const val EXTRA_REASON = "reason"

        fun restart(context: Context, reason: String) {
            Log.w(TAG, "Restarting app: $reason")
            // The extras carry this PID so RestartActivity can kill the old process if exit has
            // not finished it.
            context.startActivity(
                Intent(context, RestartActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_MAIN_PID, Process.myPid())
                    .putExtra(EXTRA_REASON, reason),
            )
            // Terminate this process; the restart activity kills it by PID if it lingers.
            Runtime.getRuntime().exit(0)
        }
    }
}
