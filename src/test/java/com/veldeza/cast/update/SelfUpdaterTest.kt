/*
 * Runs a SelfUpdater wired to the real session installer and HTTP download, but with a settable
 * clock and minute of day, so the install window and the retry wait can be stepped through in one
 * test. FakeHttps serves the APK bytes, and the unconfined dispatcher runs each offer to its end
 * before offer returns, so state and lastError can be read right after. Progress is kept as JSON
 * in ShellSettings.updateState through the UpdateStore adapter, and state() parses it back.
 */
package com.veldeza.cast.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import com.veldeza.cast.FakeHttps
import com.veldeza.cast.agent.AgentHost
import com.veldeza.cast.config.ShellSettings
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 9: an update offer through SelfUpdater, downloaded and checked, and the install's result. */
// A plain Application, so the shared updater is built inside the test, after the running build is set.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SelfUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = ShellSettings.from(app)
    private val apk = File(app.cacheDir, "update.apk")
    /**
     * Virtual milliseconds; the tests step it forward in whole minutes.
     */
    private var now = 10_000_000L
    /**
     * Minute 720 of the day, where the first offers are expected to wait.
     */
    private var minute = 12 * 60
    private val url = "https://updates.example/cast-18.apk"
    /**
     * 1000 bytes that match the offer's default size and digest but are not an APK.
     */
    private val body = ByteArray(1000) { it.toByte() }
    /**
     * The lowercase hex SHA-256 of body, the form offers carry.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }

    private val updater = SelfUpdater(
        store = object : UpdateStore {
            override var updateState: String?
                get() = settings.updateState
                set(value) { settings.updateState = value }
        },
        identifier = { "00000000-0000-4000-8000-000000000000" },
        currentVersionCode = 17L,
        installer = SessionInstall(app),
        download = HttpApkDownload(),
        apkFile = apk,
        clock = { now },
        minuteOfDay = { minute },
        scope = CoroutineScope(Dispatchers.Unconfined),
    )

    private fun offer(versionCode: Long = 18, size: Long = 1000, sha256: String = sha, force: Boolean = false) =
        UpdateOffer(versionCode, "1.1.$versionCode", url, sha256, size, force)

    private fun state() = UpdateState.fromJson(settings.updateState)

    @Test
    fun offerWaitsForItsWindowAndABadDownloadFailsLeavingNoFile() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        FakeHttps.responses[url] = 200 to body
        // Version 17 is the running build, so that offer is ignored; the next one waits because
        // minute 720 is outside the window. Neither records any state.
        updater.offer(offer(versionCode = 17))
        updater.offer(offer())
        assertNull(settings.updateState)
        minute = 60
        // At minute 60 the download starts and exceeds the offer's size of 999, which counts one
        // failure and removes the file.
        updater.offer(offer(size = 999))
        assertEquals(1, state().failures)
        assertEquals("1.1.18: download larger than 999 bytes", updater.lastError)
        assertFalse(apk.exists())
        // A failed version waits 30 minutes, unless forced.
        now += 20 * 60_000
        // 20 minutes after a failure a normal offer is skipped, but force bypasses the wait and
        // reaches the checksum check.
        updater.offer(offer(sha256 = "0".repeat(64)))
        assertEquals(1, state().failures)
        updater.offer(offer(sha256 = "0".repeat(64), force = true))
        assertEquals("1.1.18: checksum mismatch", updater.lastError)
        assertFalse(apk.exists())
        now += 60 * 60_000
        // An hour later, with the correct digest and size, the download passes and only the APK
        // check fails, for a third failure.
        updater.offer(offer())
        assertEquals("1.1.18: not an APK", updater.lastError)
        assertEquals(3, state().failures)
        assertFalse(apk.exists())
    }

    @Test
    fun theSharedUpdaterKnowsTheRunningBuildAndGetsInstallResults() {
        // The app now runs 1.1.18: the record of installing it is stale, and it is not installed again.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            longVersionCode = 18
            versionName = "1.1.18"
        }
        // A record for version 18 while 18 is the running build.
        settings.updateState = UpdateState(versionCode = 18, failures = 1, lastAttemptAt = now).toJson()
        // existing drops that record when it builds the shared updater.
        val shared = SelfUpdater.existing(app)
        assertNull(settings.updateState)
        shared.offer(offer())
        // An offer for the running version stores nothing.
        assertNull(settings.updateState)
        val status = AgentHost.buildStatus(app, settings)
        assertEquals("1.1.18 18", "${status.getString("appVersion")} ${status.getLong("appVersionCode")}")
        // Sends an installer result to the receiver as PackageInstaller would, with its status and
        // optional message.
        fun deliver(status: Int, message: String? = null) = UpdateResultReceiver().onReceive(
            app,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message),
        )
        settings.updateState = UpdateState(versionCode = 19, failures = 1, lastAttemptAt = now).toJson()
        // The receiver reports to the shared updater: a failure adds to the stored failure count,
        // and the message names the version from the stored state.
        deliver(PackageInstaller.STATUS_FAILURE_CONFLICT, "conflict")
        assertEquals("versionCode 19: conflict", shared.lastError)
        assertEquals(2, state().failures)
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION)
        // A confirmation request is reported with a fixed message.
        assertEquals("versionCode 19: Android asked for confirmation", shared.lastError)
        deliver(PackageInstaller.STATUS_SUCCESS)
        // Success clears the stored state.
        assertNull(settings.updateState)
    }
}
