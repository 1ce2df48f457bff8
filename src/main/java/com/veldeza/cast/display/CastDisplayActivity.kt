/*
 * Shows the configured site in a WebView and keeps it on screen, with loading, error and offline
 * overlays, timed retries and a watchdog that reloads or restarts when the page stops pinging.
 * onCreate builds the view, loads the site, and registers the site-refresh receiver, the
 * permission-guarded debug receiver and a default-network callback. It then publishes its actions
 * and a status source to AgentHost and starts the watchdog loop; onDestroy undoes each of these.
 * UI state is changed on the main thread through handler posts, WebViewClient callbacks or onMain;
 * recentErrors has its own lock, and watchdog and userAgent are volatile.
 */
package com.veldeza.cast.display

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.veldeza.cast.agent.AgentHost
import com.veldeza.cast.agent.DisplayStatus
import com.veldeza.cast.agent.ShellActions
import com.veldeza.cast.config.ShellSettings
import com.veldeza.cast.config.Site
import com.veldeza.cast.databinding.ActivityCastDisplayBinding
import com.veldeza.cast.heartbeat.HeartbeatWorker
import com.veldeza.cast.recovery.PageWatchdog
import com.veldeza.cast.recovery.RestartActivity
import com.veldeza.cast.recovery.RetryPolicy
import com.veldeza.cast.utils.LauncherHelper
import com.veldeza.cast.utils.LockTaskHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The display: the chosen site in a WebView, with loading, error and offline overlays, the page
 * bridge, the page watchdog, and the actions the agent runs on the screen.
 */
class CastDisplayActivity : AppCompatActivity() {
    /**
     * Assigned first in onCreate; reading it earlier throws, since it is lateinit.
     */
    lateinit var settings: ShellSettings
        private set
    lateinit var binding: ActivityCastDisplayBinding
        private set
    /**
     * Main-thread handler for the retry countdown, the watchdog loop and the posts from other
     * threads; onDestroy clears all of its callbacks at once.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Null before onCreate and after onDestroy, and replaced when the renderer dies, so callers go
     * through ?. each time.
     */
    var webView: WebView? = null
        private set

    /**
     * Runs site switches chosen in the admin menu; cancelled in onDestroy so none outlives the
     * activity.
     */
    private val scope = MainScope()
    /**
     * Supplies the delay before each automatic retry and is reset after a load that finishes
     * without a main-frame error.
     */
    private val retryPolicy = RetryPolicy()
    /**
     * Volatile because the FAST_WATCHDOG command swaps in a new instance, and currentDisplayStatus
     * reads it for the status source.
     */
    @Volatile private var watchdog = PageWatchdog()
    /**
     * Holds at most MAX_RECENT_ERRORS messages, oldest first.
     */
    private val recentErrors = ArrayDeque<String>()
    @Volatile private var userAgent = ""
    /**
     * True from a main-frame error until the next onPageStarted, so onPageFinished for a failed
     * load keeps the error overlay and the backoff.
     */
    private var pageFailed = false
    /**
     * The one pending countdown tick, kept so retryNow and a new error can cancel it.
     */
    private var countdown: Runnable? = null
    private val actions = DisplayActions()

    /**
     * Local broadcast sent under HeartbeatWorker.ACTION_REFRESH_WEBVIEW; it reloads at once and
     * drops any pending countdown.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.i(TAG, "Site version changed, reloading")
            retryNow()
        }
    }

    private val debugReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onDebugCommand(intent)
    }

    /**
     * These callbacks arrive off the main thread, which is why showOffline posts to the handler.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = showOffline(false)

        override fun onLost(network: Network) = showOffline(true)
    }

    private val watchdogCheck = object : Runnable {
        override fun run() {
            // Scheduling the next check before acting keeps the five-second loop going whatever
            // the action does.
            handler.postDelayed(this, WATCHDOG_CHECK_MS)
            // elapsedRealtime is monotonic, so wall-clock changes cannot trip or mask the
            // watchdog.
            when (watchdog.check(SystemClock.elapsedRealtime())) {
                PageWatchdog.Action.RELOAD -> {
                    Log.w(TAG, "Page went silent, reloading")
                    retryNow()
                }
                PageWatchdog.Action.RESTART_APP -> RestartActivity.restart(this@CastDisplayActivity, "page watchdog")
                PageWatchdog.Action.NONE -> Unit
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Settings and binding must exist before createWebView and retryNow, which read
        // settings.site and the overlays.
        settings = ShellSettings.from(this)
        binding = ActivityCastDisplayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.retryButton.setOnClickListener { retryNow() }
        createWebView()
        retryNow()

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(refreshReceiver, IntentFilter(HeartbeatWorker.ACTION_REFRESH_WEBVIEW))
        // One filter for every debug action; only senders holding SENDER_PERMISSION reach
        // debugReceiver.
        val debug = IntentFilter().apply { DebugCommands.ALL.forEach(::addAction) }
        // From Android 13 the exported flag is passed explicitly; older versions take the
        // four-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(debugReceiver, debug, DebugCommands.SENDER_PERMISSION, null, RECEIVER_EXPORTED)
        } else {
            registerReceiver(debugReceiver, debug, DebugCommands.SENDER_PERMISSION, null)
        }
        val connectivity = getSystemService(ConnectivityManager::class.java)
        // The default-network callback reports nothing while no network exists, so the starting
        // state is read here first.
        showOffline(connectivity.activeNetwork == null)
        connectivity.registerDefaultNetworkCallback(networkCallback)

        AgentHost.display = actions
        AgentHost.displayStatus = DisplayStatusSource(this)
        // First watchdog check runs WATCHDOG_CHECK_MS after creation.
        handler.postDelayed(watchdogCheck, WATCHDOG_CHECK_MS)
    }

    override fun onDestroy() {
        // Clears the AgentHost entries only if they are still this instance's, so a newer display
        // that already registered keeps its own.
        if (AgentHost.display === actions) {
            AgentHost.display = null
            AgentHost.displayStatus = null
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver)
        unregisterReceiver(debugReceiver)
        getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(networkCallback)
        // Removes the countdown, the watchdog loop and any pending posts in one call.
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    /** A fresh WebView in the container, replacing any earlier one. */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun createWebView() {
        // Detach before destroying, so the container never holds a destroyed view.
        binding.webviewContainer.removeAllViews()
        webView?.destroy()
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        // The page reaches the shell under JS_NAME and can ping it, read device info and report
        // errors into recentErrors.
        view.addJavascriptInterface(
            ShellBridge(OnPagePingCallback(this), DeviceInfoSource(this), ::addError),
            ShellBridge.JS_NAME,
        )
        view.webViewClient = DisplayClient()
        // Captured once per view for currentDisplayStatus.
        userAgent = view.settings.userAgentString.orEmpty()
        binding.webviewContainer.addView(view)
        webView = view
    }

    /** Load the current site afresh, ending any pending automatic retry. */
    fun retryNow() {
        // Hides the error overlay and loads afresh; the loading overlay comes back through
        // onPageStarted.
        countdown?.let(handler::removeCallbacks)
        countdown = null
        binding.errorOverlay.visibility = View.GONE
        webView?.loadUrl(settings.site.url)
    }

    private fun showError(message: String, url: String) {
        binding.loadingOverlay.visibility = View.GONE
        binding.errorMessage.text = message
        binding.errorUrl.text = url
        binding.errorOverlay.visibility = View.VISIBLE
        countdown?.let(handler::removeCallbacks)
        // Delay rounded up to whole seconds: 2500 ms gives (2500 + 999) / 1000 = 3, and 0 ms gives
        // 0, which retries on the first tick.
        var seconds = (retryPolicy.nextDelayMs() + 999) / 1000
        // With seconds = 3 it shows 3, 2 and 1 a second apart, then retries on the fourth tick,
        // three seconds after the error.
        val tick = object : Runnable {
            override fun run() {
                if (seconds <= 0) {
                    retryNow()
                    return
                }
                binding.retryCountdown.text = "Retrying in $seconds s"
                seconds--
                handler.postDelayed(this, 1000L)
            }
        }
        // The same Runnable is re-posted each second, so removeCallbacks with this reference
        // cancels whichever tick is pending.
        countdown = tick
        tick.run()
    }

    private fun showOffline(offline: Boolean) {
        handler.post { binding.offlineIndicator.visibility = if (offline) View.VISIBLE else View.GONE }
    }

    /**
     * The bridge reports page errors here; with ten held, an eleventh drops the oldest.
     */
    private fun addError(message: String) {
        synchronized(recentErrors) {
            recentErrors.addLast(message)
            while (recentErrors.size > MAX_RECENT_ERRORS) recentErrors.removeFirst()
        }
    }

    /** Called by the page's ping(), off the main thread. */
    fun onPagePing() {
        // Pings are applied on the main thread, the same thread that runs watchdog.check.
        handler.post { watchdog.onPing(SystemClock.elapsedRealtime()) }
    }

    fun deviceInfo(): ShellBridge.DeviceInfo {
        val pkg = packageManager.getPackageInfo(packageName, 0)
        return ShellBridge.DeviceInfo(
            appVersion = pkg.versionName.orEmpty(),
            appVersionCode = pkg.longVersionCode.toInt(),
            site = settings.site.name,
            model = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            sdk = Build.VERSION.SDK_INT,
            isHomeApp = LauncherHelper.isDefaultLauncher(this),
        )
    }

    /**
     * screenOn reflects only the screen-off overlay; lastPagePingSecondsAgo is null until the
     * first ping and floors, so 4500 ms ago reads as 4.
     */
    fun currentDisplayStatus(): DisplayStatus {
        val lastPing = watchdog.lastPingAt
        return DisplayStatus(
            screenOn = binding.screenOffOverlay.visibility != View.VISIBLE,
            lastPagePingSecondsAgo = lastPing?.let { (SystemClock.elapsedRealtime() - it) / 1000 },
            watchdogArmed = watchdog.isArmed,
            recentErrors = synchronized(recentErrors) { recentErrors.toList() },
            userAgent = userAgent,
        )
    }

    /** The admin menu: each site by its label, kiosk mode, and close. */
    fun openSettingsMenu() {
        val sites = Site.entries
        // With two sites the items are 0 and 1 for the sites, 2 for kiosk mode and 3 for Close.
        val items = sites.map { it.label } + listOf("Kiosk mode", "Close")
        AlertDialog.Builder(this)
            .setTitle("Veldeza Cast")
            .setItems(items.toTypedArray()) { _, which ->
                when {
                    which < sites.size -> scope.launch { switchSite(sites[which]) }
                    which == sites.size ->
                        LockTaskHelper.promptEnableKioskMode(this) { Log.i(TAG, "Kiosk mode chosen") }
                    else -> OpenSettingsMenuNoOp()
                }
            }
            .show()
    }

    /** Starts [intent]; false when nothing on the device answers it. */
    fun safeStartActivity(intent: Intent): Boolean =
        try {
            startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Could not start ${intent.action}", e)
            false
        }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consuming MENU here also keeps the default menu handling from running.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Tracking lets a held MENU key arrive as a long press.
            event.startTracking()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // A long press of MENU leads to the password-protected exit from lock task mode.
            LockTaskHelper.stopLockTaskWithPassword(this)
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    private fun onDebugCommand(intent: Intent) {
        Log.w(TAG, "Debug command ${intent.action}")
        when (intent.action) {
            DebugCommands.CRASH_RENDERER -> webView?.loadUrl("chrome://crash")
            // Thrown on the main thread from a receiver, so it reaches the default
            // uncaught-exception handler.
            DebugCommands.CRASH_APP -> throw IllegalStateException("Debug crash requested")
            // A script that never returns blocks the page, so its pings stop and the watchdog
            // takes over.
            DebugCommands.FREEZE_PAGE -> webView?.evaluateJavascript("for(;;){}", null)
            DebugCommands.FAST_WATCHDOG -> {
                // The new watchdog keeps watching from the page's last ping.
                val lastPing = watchdog.lastPingAt
                // Both constructor arguments are FAST_WATCHDOG_MS.
                watchdog = PageWatchdog(FAST_WATCHDOG_MS, FAST_WATCHDOG_MS).apply { lastPing?.let(::onPing) }
            }
            // Ignored when the intent carries no URL.
            DebugCommands.LOAD_URL -> intent.getStringExtra(DebugCommands.EXTRA_URL)?.let { webView?.loadUrl(it) }
            DebugCommands.SET_CONTROL_URL -> {
                // A missing extra stores null; the agent then checks in at once.
                settings.debugControlUrl = intent.getStringExtra(DebugCommands.EXTRA_URL)
                AgentHost.checkInNow()
            }
        }
    }

    /**
     * Order per load: onPageStarted, any onReceivedError, then onPageFinished, which also runs for
     * a failed load.
     */
    private inner class DisplayClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
            pageFailed = false
            binding.loadingOverlay.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
            binding.loadingOverlay.visibility = View.GONE
            if (!pageFailed) {
                retryPolicy.reset()
                binding.errorOverlay.visibility = View.GONE
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Errors of subresources such as images or scripts are ignored; only a failed page
            // load shows the error overlay.
            if (!request.isForMainFrame) return
            pageFailed = true
            showError(error.description.toString(), request.url.toString())
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            Log.w(TAG, "WebView renderer gone (crashed: ${detail.didCrash()}), starting a fresh one")
            if (view === webView) {
                // createWebView removes and destroys the dead view; the display carries on in a new one.
                createWebView()
                retryNow()
            }
            // Returning true tells the WebView the loss is handled, so the app process is not
            // ended; a notice for an older view is otherwise ignored.
            return true
        }
    }

    /** The agent's actions; each runs on the main thread through [onMain]. */
    private inner class DisplayActions : ShellActions {
        override suspend fun switchSite(site: Site) = onMain { this@CastDisplayActivity.switchSite(site) }

        override suspend fun reload() = onMain { ReloadAction(this@CastDisplayActivity)() }

        override suspend fun setScreenOn(on: Boolean) = onMain { this@CastDisplayActivity.setScreenOn(on) }

        override suspend fun screenshotJpeg(): ByteArray? {
            // Capture runs on the main thread; JPEG encoding runs in the caller's context after
            // onMain returns, and no bitmap means null.
            val bitmap = onMain { captureBitmap() } ?: return null
            return encodeScreenshotJpeg(bitmap)
        }

        override suspend fun identify(seconds: Int) = onMain { IdentifyAction(this@CastDisplayActivity, seconds)() }

        override suspend fun locate(seconds: Int) = onMain { LocateAction(this@CastDisplayActivity, seconds)() }

        override suspend fun openAdminMenu() = onMain { OpenAdminMenuAction(this@CastDisplayActivity)() }

        override suspend fun openSystemSettings(action: String) =
            onMain { OpenSystemSettingsAction(this@CastDisplayActivity, action)() }

        override suspend fun clearWebData(cache: Boolean, cookies: Boolean, forms: Boolean, storage: Boolean) =
            onMain { ClearWebDataAction(this@CastDisplayActivity, cache, cookies, forms, storage)() }

        override suspend fun runRemoteFunction() = onMain {
            // Reports true only when the first action returns the string "true"; otherwise it runs
            // the retry action and reports false.
            if (RunRemoteFunctionRanAction(this@CastDisplayActivity)() == "true") {
                true
            } else {
                RunRemoteFunctionRetryAction(this@CastDisplayActivity)()
                false
            }
        }
    }

    /** Runs [block] on the main thread; at once when already there. */
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> onMain(block: suspend () -> T): T =
        withContext(Dispatchers.Main.immediate) { OnMainAction(block)(this) } as T

    companion object {
        private const val TAG = "CastDisplayActivity"
        /**
         * Watchdog cadence: one check every five seconds.
         */
        private const val WATCHDOG_CHECK_MS = 5_000L
        private const val FAST_WATCHDOG_MS = 15_000L
        /**
         * Cap on recentErrors.
         */
        private const val MAX_RECENT_ERRORS = 10
    }
}
