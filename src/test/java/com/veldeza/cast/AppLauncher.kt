package com.veldeza.cast

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import com.veldeza.cast.app.MainActivity
import com.veldeza.cast.display.CastDisplayActivity
import com.veldeza.cast.display.DebugCommands
import com.veldeza.cast.display.ShellBridge
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the app in Robolectric, its host here, as a user starts it (the README's start command;
 * `mvn test` runs it only when named). Robolectric creates VeldezaCastApp from the manifest; this
 * starts MainActivity and the activity it starts, points the agent at the control server as an
 * operator would with adb, then turns the main looper for `launcher.seconds`, printing the app's
 * log and keeping it in $LOGCAT_FILE for the logcat stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val file = File(System.getenv("LOGCAT_FILE") ?: "target/app.log").outputStream()
        val tee = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                file.write(b, off, len)
                System.out.write(b, off, len)
            }
        }
        ShadowLog.stream = PrintStream(tee, true)
        // What the app logged before this point, as ShadowLog prints it.
        ShadowLog.getLogs().forEach { ShadowLog.stream.println("${"VDIWEA"[it.type - 2]}/${it.tag}: ${it.msg}") }

        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().get()
        val display = Robolectric.buildActivity(CastDisplayActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        // Debug broadcasts, as an operator sends them with adb (the sender holds DUMP): the control
        // URL now; each ACTION or ACTION=url of launcher.broadcasts (comma-separated) once the page
        // has run for a few seconds.
        shadowOf(app).grantPermissions(Manifest.permission.DUMP)
        System.getProperty("launcher.controlUrl")?.let { url ->
            app.sendBroadcast(Intent(DebugCommands.SET_CONTROL_URL).putExtra(DebugCommands.EXTRA_URL, url))
        }

        val end = System.currentTimeMillis() + System.getProperty("launcher.seconds", "60").toLong() * 1000
        var ticks = 0
        while (System.currentTimeMillis() < end) {
            Thread.sleep(TICK_MS)
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS))
                if (++ticks % (1000 / TICK_MS) == 0L) actAsPage(display)
                if (ticks == BROADCASTS_AFTER_TICKS) {
                    System.getProperty("launcher.broadcasts", "").split(',').filter { it.isNotBlank() }.forEach {
                        val (action, url) = (it.trim().split('=', limit = 2) + "").take(2)
                        app.sendBroadcast(Intent("com.veldeza.cast.debug.$action").putExtra(DebugCommands.EXTRA_URL, url))
                    }
                }
            } catch (e: SecurityException) {
                // A restart on the main thread: on a device the process ends here (NoAppExit).
                ShadowLog.stream.println("launcher: the app ended its process (${e.message}); running on")
            } catch (e: Exception) {
                // Robolectric throws what the main thread threw to its caller; on a device it
                // reaches the default handler, the app's crash handler, and so it does here.
                Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), e)
            }
        }
    }

    private var answered: ValueCallback<String>? = null

    /**
     * Robolectric's WebView runs no page. A stand-in for the site and its renderer, once a second:
     * the page pings the shell until a script freezes it, a script without kbRemoteFunction
     * answers false, and loading chrome://crash ends the renderer.
     */
    private fun actAsPage(display: CastDisplayActivity) {
        val web = display.webView ?: return
        val page = shadowOf(web)
        page.lastEvaluatedJavascriptCallback?.takeIf { it !== answered }?.let {
            answered = it
            it.onReceiveValue("false")
        }
        if (page.lastLoadedUrl == "chrome://crash") {
            page.webViewClient.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
                override fun didCrash() = true

                override fun rendererPriorityAtExit() = 0
            })
            return
        }
        if (page.lastEvaluatedJavascript != "for(;;){}") {
            (page.getJavascriptInterface(ShellBridge.JS_NAME) as ShellBridge).ping()
        }
    }

    private companion object {
        const val TICK_MS = 50L
        const val BROADCASTS_AFTER_TICKS = 100
    }
}
