/*
 * Drives the display activity through the hooks the platform and the page use: WebViewClient
 * callbacks, connectivity callbacks, the JavaScript interface object, broadcasts, dialog clicks
 * and key events. Timed behaviour, such as retry countdowns, the watchdog and expiring overlays,
 * is tested by advancing the paused main looper with idleFor, so every delay here is virtual time.
 * AgentHost actions are called under runBlocking. The getters read the activity's current WebView
 * each time, because a renderer crash replaces it.
 */
package com.veldeza.cast.display

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.veldeza.cast.agent.AgentHost
import com.veldeza.cast.app.MainActivity
import com.veldeza.cast.config.ShellSettings
import com.veldeza.cast.config.Site
import com.veldeza.cast.heartbeat.HeartbeatWorker
import com.veldeza.cast.recovery.RestartActivity
import com.veldeza.cast.utils.LockTaskHelper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowWebView

/** Jobs 3, 4, 5, 8 (display side), 10 (display side), 12 and 13: the display as MainActivity starts it. */
@RunWith(RobolectricTestRunner::class)
class CastDisplayActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Builds the display from the intent MainActivity actually starts, so it sees the same extras
     * and flags as a real launch; JUnit makes a new test instance, and so a new activity, for each
     * test.
     */
    private val controller: ActivityController<CastDisplayActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let { main ->
            Robolectric.buildActivity(CastDisplayActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        }
    private val display = controller.get()
    private val binding get() = display.binding
    /**
     * A getter, not a stored value: after onRenderProcessGone the display holds a new WebView, and
     * page and bridge must follow it.
     */
    private val page: ShadowWebView get() = shadowOf(display.webView)
    private val bridge get() = page.getJavascriptInterface(ShellBridge.JS_NAME) as ShellBridge

    /**
     * The display acts on debug broadcasts only from senders holding DUMP, as
     * debugBroadcastsFromHoldersOfDump shows, so the permission is granted first; idle then
     * delivers the broadcast.
     */
    private fun debug(action: String, url: String? = null) {
        shadowOf(app).grantPermissions(Manifest.permission.DUMP)
        app.sendBroadcast(Intent(action).putExtra(DebugCommands.EXTRA_URL, url))
        looper.idle()
    }

    /**
     * Reports a main-frame host-lookup failure for url, the kind of error that brings up the error
     * overlay with its description and URL.
     */
    private fun failLoad(url: String) = page.webViewClient.onReceivedError(
        display.webView!!,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        },
        object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        },
    )

    /**
     * Reads the title view of whichever dialog was shown last, which is how the tests tell the
     * admin menu's follow-up dialogs apart.
     */
    private fun dialogTitle() =
        ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

    private fun visible(view: View) = view.visibility == View.VISIBLE

    @Test
    fun showsTheSiteWithLoadingAndErrorOverlaysAndRetries() {
        // The activity loads the production site on creation.
        assertEquals(Site.PRODUCTION.url, page.lastLoadedUrl)
        page.webViewClient.onPageStarted(display.webView!!, Site.PRODUCTION.url, null)
        assertTrue(visible(binding.loadingOverlay))
        failLoad(Site.PRODUCTION.url)
        assertTrue(visible(binding.errorOverlay))
        assertFalse(visible(binding.loadingOverlay))
        assertEquals("net::ERR_NAME_NOT_RESOLVED", binding.errorMessage.text.toString())
        assertEquals(Site.PRODUCTION.url, binding.errorUrl.text.toString())
        // The first failure schedules a retry 5 s out.
        assertEquals("Retrying in 5 s", binding.retryCountdown.text.toString())
        // Changing the site before the retry fires shows that the retry loads the current site
        // setting, not the URL that failed.
        display.settings.site = Site.BETA
        // Six seconds of virtual time passes the 5 s countdown.
        looper.idleFor(Duration.ofSeconds(6))
        assertEquals(Site.BETA.url, page.lastLoadedUrl)
        assertFalse(visible(binding.errorOverlay))
        // The policy backs off, the button retries at once, and a page that loads resets it.
        failLoad(Site.BETA.url)
        // A second failure in a row doubles the wait to 10 s.
        assertEquals("Retrying in 10 s", binding.retryCountdown.text.toString())
        display.settings.site = Site.PRODUCTION
        binding.retryButton.performClick()
        assertEquals(Site.PRODUCTION.url, page.lastLoadedUrl)
        page.webViewClient.onPageStarted(display.webView!!, Site.PRODUCTION.url, null)
        // A finished load resets the backoff, so the next failure starts again at 5 s.
        page.webViewClient.onPageFinished(display.webView!!, Site.PRODUCTION.url)
        assertFalse(visible(binding.loadingOverlay))
        failLoad(Site.PRODUCTION.url)
        assertEquals("Retrying in 5 s", binding.retryCountdown.text.toString())
    }

    @Test
    fun offlineIndicatorFollowsTheNetwork() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        assertFalse(visible(binding.offlineIndicator))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        // Every registered network callback is told the active network is lost, then available
        // again; the indicator follows each call once the looper runs.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        looper.idle()
        assertTrue(visible(binding.offlineIndicator))
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        looper.idle()
        assertFalse(visible(binding.offlineIndicator))
    }

    @Test
    fun bridgeGivesDeviceInfoAndFeedsTheStatus() {
        val info = JSONObject(bridge.getDeviceInfo())
        assertEquals("1.1.4", info.getString("appVersion"))
        assertEquals(17, info.getInt("appVersionCode"))
        assertEquals("PRODUCTION", info.getString("site"))
        assertTrue(info.getBoolean("isHomeApp"))
        assertSame(display.javaClass, CastDisplayActivity::class.java)
        assertFalse(AgentHost.displayStatus!!().watchdogArmed)
        // A 3000-character report is kept cut to its first 2000 characters.
        bridge.reportError("e".repeat(3000))
        // The watchdog is off until the page pings; lastPagePingSecondsAgo is 0 because no virtual
        // time has passed since this ping.
        bridge.ping()
        looper.idle()
        val status = AgentHost.displayStatus!!()
        assertEquals(listOf("e".repeat(2000)), status.recentErrors)
        assertTrue(status.watchdogArmed)
        assertEquals(0L, status.lastPagePingSecondsAgo)
    }

    @Test
    fun silentPageIsReloadedThenTheAppRestarts() {
        // The ping arms the watchdog, and the debug load moves the page away, so a reload shows as
        // a return to the site URL.
        bridge.ping()
        debug(DebugCommands.LOAD_URL, "https://elsewhere.example/")
        // After 115 s of silence the page is untouched; by 125 s the watchdog has reloaded the
        // site.
        looper.idleFor(Duration.ofSeconds(115))
        assertEquals("https://elsewhere.example/", page.lastLoadedUrl)
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(Site.PRODUCTION.url, page.lastLoadedUrl)
        // The restart ends the process; the test host refuses that exit (NoAppExit).
        assertThrows(SecurityException::class.java) { looper.idleFor(Duration.ofMinutes(2)) }
        assertEquals(RestartActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun agentActionsRunOnTheDisplay() {
        // The running display has registered its actions with AgentHost.
        val actions = AgentHost.display!!
        runBlocking {
            assertTrue(actions.identify(30))
            // The identify overlay shows the first eight characters of the device identifier for
            // the given 30 s.
            assertTrue(binding.identifyOverlay.text.contains(display.settings.identifier.take(8)))
            assertTrue(visible(binding.identifyOverlay))
            assertTrue(actions.setScreenOn(false))
            assertTrue(visible(binding.screenOffOverlay))
            // Screen off is an overlay, and the status reports it.
            assertFalse(AgentHost.displayStatus!!().screenOn)
            assertTrue(actions.switchSite(Site.BETA))
            assertEquals(Site.BETA.url, page.lastLoadedUrl)
            // switchSite both loads the site and saves it to ShellSettings.
            assertEquals(Site.BETA, ShellSettings.from(app).site)
            assertTrue(actions.openSystemSettings("android.settings.WIFI_SETTINGS"))
            assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app).nextStartedActivity.action)
        }
        // Once the 30 s identify time runs out, the overlay hides.
        looper.idleFor(Duration.ofSeconds(30))
        assertFalse(visible(binding.identifyOverlay))
        // Destroying the activity clears both AgentHost hooks.
        controller.pause().stop().destroy()
        assertNull(AgentHost.display)
        assertNull(AgentHost.displayStatus)
    }

    @Test
    fun locateBeepsForItsSecondsAndClearingCookiesReloads() {
        val actions = AgentHost.display!!
        CookieManager.getInstance().setCookie(Site.PRODUCTION.url, "seen=1")
        // The page is moved away first, so the reload after clearing cookies shows as a return to
        // the production URL.
        debug(DebugCommands.LOAD_URL, "https://elsewhere.example/")
        runBlocking {
            // locate(3) returns at once; its three tones play over the following virtual seconds
            // and are counted after idling 10 s.
            assertTrue(actions.locate(3))
            assertTrue(actions.clearWebData(cache = false, cookies = true, forms = false, storage = false))
        }
        assertNull(CookieManager.getInstance().getCookie(Site.PRODUCTION.url))
        assertEquals(Site.PRODUCTION.url, page.lastLoadedUrl)
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun remoteFunctionRunsInThePageOrReloads() {
        val actions = AgentHost.display!!
        fun run(answer: String): Boolean {
            val pending = page.lastEvaluatedJavascriptCallback
            // runRemoteFunction waits for the page's answer, which arrives through the main
            // looper, so it runs on an IO thread while this thread idles the looper in 10 ms
            // steps.
            val result = CoroutineScope(Dispatchers.IO).async { actions.runRemoteFunction() }
            // A new callback object means the function's JavaScript has been evaluated.
            while (page.lastEvaluatedJavascriptCallback === pending) looper.idleFor(Duration.ofMillis(10))
            assertTrue(page.lastEvaluatedJavascript.contains("kbRemoteFunction()"))
            // The answer is fed in as the raw JavaScript result string.
            page.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            while (!result.isCompleted) looper.idleFor(Duration.ofMillis(10))
            return runBlocking { result.await() }
        }
        debug(DebugCommands.LOAD_URL, "https://elsewhere.example/")
        // A true answer leaves the page where it is; a false one returns false and reloads the
        // site.
        assertTrue(run("true"))
        assertEquals("https://elsewhere.example/", page.lastLoadedUrl)
        assertFalse(run("false"))
        assertEquals(Site.PRODUCTION.url, page.lastLoadedUrl)
    }

    @Test
    fun newSiteVersionReloads() {
        debug(DebugCommands.LOAD_URL, "https://elsewhere.example/")
        // The heartbeat's refresh arrives through LocalBroadcastManager, not as a system
        // broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(HeartbeatWorker.ACTION_REFRESH_WEBVIEW))
        looper.idle()
        assertEquals(Site.PRODUCTION.url, page.lastLoadedUrl)
    }

    @Test
    fun adminMenuSwitchesSitesAndLongMenuLeavesKioskMode() {
        display.openSettingsMenu()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        val list = menu.listView
        // The menu lists the two sites, kiosk mode and Close in that order, so a click at position
        // 1 picks Beta.
        assertEquals(listOf("Production", "Beta", "Kiosk mode", "Close"), (0 until list.count).map { list.getItemAtPosition(it) })
        list.performItemClick(null, 1, 1)
        looper.idle()
        assertEquals(Site.BETA.url, page.lastLoadedUrl)
        display.openSettingsMenu()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        looper.idle()
        // Position 2 asks for confirmation before entering lock task mode.
        assertEquals("Enable Kiosk Mode?", dialogTitle())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertTrue(LockTaskHelper.isInLockTaskMode(display))
        // This device keeps its own password, so the built-in one no longer unlocks it.
        ShellSettings.from(app).kioskPassword = "5678"
        val menuKey = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0)
        for (password in listOf("1234", "5678")) {
            // The down event is sent before the long press, in the order the framework uses.
            display.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey)
            display.onKeyLongPress(KeyEvent.KEYCODE_MENU, menuKey)
            assertEquals("Exit Kiosk Mode", dialogTitle())
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (dialog.currentFocus as EditText).setText(password)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            looper.idle()
            // Only the device's own password, 5678, leaves lock task mode; 1234 keeps it.
            assertEquals(password == "1234", LockTaskHelper.isInLockTaskMode(display))
        }
    }

    @Test
    fun debugBroadcastsFromHoldersOfDump() {
        // Sent without DUMP, the broadcast is ignored and the page stays on production.
        app.sendBroadcast(Intent(DebugCommands.LOAD_URL).putExtra(DebugCommands.EXTRA_URL, "https://ignored.example/"))
        looper.idle()
        assertEquals(Site.PRODUCTION.url, page.lastLoadedUrl)
        debug(DebugCommands.LOAD_URL, "https://elsewhere.example/")
        assertEquals("https://elsewhere.example/", page.lastLoadedUrl)
        debug(DebugCommands.SET_CONTROL_URL, "http://127.0.0.1:8765")
        assertEquals("http://127.0.0.1:8765", ShellSettings.from(app).debugControlUrl)
        debug(DebugCommands.FREEZE_PAGE)
        // FREEZE_PAGE evaluates an endless loop in the page, and CRASH_RENDERER loads the renderer
        // crash URL.
        assertEquals("for(;;){}", page.lastEvaluatedJavascript)
        debug(DebugCommands.CRASH_RENDERER)
        assertEquals("chrome://crash", page.lastLoadedUrl)
        val crashed = display.webView!!
        // Returning true from onRenderProcessGone keeps the app alive; the display swaps in a new
        // WebView, loads the site in it and puts it first in the container.
        assertTrue(page.webViewClient.onRenderProcessGone(crashed, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertNotSame(crashed, display.webView)
        assertEquals(Site.PRODUCTION.url, page.lastLoadedUrl)
        assertSame(display.webView, binding.webviewContainer.getChildAt(0))
        // A fast watchdog reloads a page silent for 15 s.
        bridge.ping()
        looper.idle()
        debug(DebugCommands.FAST_WATCHDOG)
        debug(DebugCommands.LOAD_URL, "https://elsewhere.example/")
        // With the fast watchdog, 20 s of silence is enough for a reload.
        looper.idleFor(Duration.ofSeconds(20))
        assertEquals(Site.PRODUCTION.url, page.lastLoadedUrl)
        // CRASH_APP throws IllegalStateException on the main looper, and idle passes it up to the
        // test.
        assertThrows(IllegalStateException::class.java) { debug(DebugCommands.CRASH_APP) }
    }
}
