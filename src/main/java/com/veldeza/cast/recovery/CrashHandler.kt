package com.veldeza.cast.recovery

import android.content.Context
import android.util.Log
import com.veldeza.cast.config.ShellSettings

/**
 * Process-wide safety net: if anything throws on any thread, record the
 * crash, relaunch a fresh clean instance, and then hand the crash on to the
 * previously installed default handler.
 *
 * A crash loop guard stops us from relaunching forever when the crash is
 * deterministic; in that case the crash is only logged and passed on.
 */
class CrashHandler private constructor(
    private val context: Context,
    private val previous: Thread.UncaughtExceptionHandler?,
    private val guard: CrashLoopGuard = CrashLoopGuard(),
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        Log.e(TAG, "Uncaught exception on ${thread.name}", error)
        // A failure reading or saving the crash history counts as "do not relaunch", so a broken
        // settings store cannot cause endless relaunches.
        val relaunch = try {
            val settings = ShellSettings.from(context)
            val decision = guard.onCrash(settings.recentCrashes(), System.currentTimeMillis())
            settings.saveCrashes(decision.crashes)
            decision.relaunch
        } catch (e: Exception) {
            Log.e(TAG, "Could not record crash", e)
            false
        }
        if (relaunch) {
            try {
                RestartActivity.restart(context, "crash: ${error::class.java.simpleName}")
            } catch (e: Exception) {
                Log.e(TAG, "Relaunch failed", e)
            }
        } else {
            Log.e(TAG, "Crash loop detected, not relaunching")
        }
        // Reached only if no relaunch was attempted or it threw, because a successful restart
        // exits the process first.
        previous?.uncaughtException(thread, error)
    }

    companion object {
        private const val TAG = "CrashHandler"

        fun install(context: Context) {
            val existing = Thread.getDefaultUncaughtExceptionHandler()
            // Installing twice would chain this handler to itself and record each crash twice, so
            // a repeat install does nothing.
            if (existing is CrashHandler) return
            // The application context is kept so the handler does not hold an Activity for the
            // life of the process.
            Thread.setDefaultUncaughtExceptionHandler(
                CrashHandler(context.applicationContext, existing),
            )
        }
    }
}
