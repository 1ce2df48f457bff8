/*
 * Installs CrashHandler twice over a recording handler and seeds the crash list with three expired
 * entries. It then feeds four crashes to the installed handler and checks the relaunch each one
 * starts, the crashes kept, and that each crash still reaches the earlier handler. The original
 * default handler is restored in finally, so later tests get it back.
 */
package com.veldeza.cast.recovery

import com.veldeza.cast.app.MainActivity
import com.veldeza.cast.config.ShellSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 11: a crash is recorded and relaunches the app until it loops, then goes on to the previous handler. */
@RunWith(RobolectricTestRunner::class)
class CrashRecoveryTest {
    @Test
    fun relaunchesUntilTheCrashLoopsAndHandsOn() {
        val app = RuntimeEnvironment.getApplication()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn += error }
            CrashHandler.install(app)
            // Installing again must not wrap the handler twice: four crashes hand on exactly four
            // errors.
            CrashHandler.install(app)
            // Crashes older than the ten-minute window no longer count.
            val old = System.currentTimeMillis() - 11 * 60_000
            ShellSettings.from(app).saveCrashes(listOf(old, old, old))
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            val relaunches = (1..4).map {
                handler.uncaughtException(Thread.currentThread(), IllegalStateException("crash $it"))
                shadowOf(app).nextStartedActivity
            }
            assertEquals(4, handedOn.size)
            // Only the four new crashes are kept; the three old ones fall outside the window.
            assertEquals(4, ShellSettings.from(app).recentCrashes().size)
            // The third crash in the window still relaunches through RestartActivity; the fourth
            // does not.
            assertEquals(null, relaunches[3])
            val restart = relaunches[2]!!
            assertEquals(RestartActivity::class.java.name, restart.component!!.className)
            // RestartActivity starts a fresh MainActivity.
            val restarted = Robolectric.buildActivity(RestartActivity::class.java, restart).setup().get()
            assertEquals(MainActivity::class.java.name, shadowOf(restarted).nextStartedActivity.component!!.className)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
