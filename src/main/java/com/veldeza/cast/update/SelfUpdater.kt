package com.veldeza.cast.update

import android.content.Context
import android.util.Log
import com.veldeza.cast.config.ShellSettings
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Downloads, verifies and installs offered app updates, one at a time.
 * [onResult] receives the outcome of each install session.
 */
class SelfUpdater(
    private val store: UpdateStore,
    private val identifier: () -> String,
    /** The running build's versionCode. */
    private val currentVersionCode: Long,
    private val installer: PackageInstall,
    private val download: ApkDownload,
    private val apkFile: File,
    private val clock: () -> Long,
    /** "Now" in minutes since local midnight. */
    private val minuteOfDay: () -> Int,
    private val scope: CoroutineScope,
    private val policy: UpdatePolicy = UpdatePolicy(),
) : Updater {

    /** The offer being installed; cleared when the install finishes or fails. */
    @Volatile private var inFlight: UpdateOffer? = null

    override val selfUpdates: Boolean = true
    override val canInstallUpdates: Boolean get() = installer.canInstall()

    override val lastError: String? get() = state().lastError

    init {
        // A record describing a version that is already running is stale.
        if (state().versionCode in 1..currentVersionCode) store.updateState = null
    }

    /**
     * Re-read from the store on every call; nothing is cached between calls.
     */
    private fun state() = UpdateState.fromJson(store.updateState)

    override fun offer(offer: UpdateOffer) {
        synchronized(this) {
            val current = state()
            val now = clock()
            val active = inFlight
            if (active != null) {
                // One install at a time. An install older than this window is
                // treated as wedged and released; a younger one makes the
                // offer wait.
                if (now - current.lastAttemptAt >= STALE_INSTALL_MS) inFlight = null
                else return
            }
            val decision = policy.decide(
                offer, currentVersionCode, current, now,
                minuteOfDay(), UpdatePolicy.bucket(identifier())
            )
            if (decision is Decision.Wait) {
                Log.d(TAG, "Update to ${offer.versionName} waits: ${decision.reason}")
                return
            }
            // Set inside the lock so an offer arriving during the download sees it and returns. It
            // stays set until onResult or fail() clears it.
            inFlight = offer
            // A retry of the same versionCode keeps its failure count, and a different version
            // starts at zero. lastAttemptAt is what the stale-install check measures from.
            store.updateState = current.copy(
                versionCode = offer.versionCode,
                failures = if (current.versionCode == offer.versionCode) current.failures else 0,
                lastAttemptAt = now,
            ).toJson()
        }
        // Detached scope: the caller returns while the APK is still downloading.
        scope.launch { install(offer) }
    }

    private fun install(offer: UpdateOffer) {
        Log.i(TAG, "Installing ${offer.versionName} (${offer.versionCode})${if (offer.force) ", forced" else ""}")
        try {
            // Checked before downloading, so no bytes are fetched when installs are not allowed.
            if (!installer.canInstall()) {
                fail(offer, "Android does not allow Veldeza Cast to install apps")
                return
            }
            download.fetch(offer, apkFile)
            installer.verifyArchive(apkFile, offer)?.let {
                fail(offer, it)
                return
            }
            // Returning here does not mean installed. The outcome arrives later through onResult,
            // so inFlight stays set until then.
            installer.install(apkFile)
        } catch (e: Exception) {
            // Whatever went wrong, the file on disk is not to be trusted;
            // fail() deletes it so the next attempt starts from nothing.
            fail(offer, e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Receives the install session's outcome. If the in-flight offer is gone,
     * a stand-in is rebuilt from the persisted update state.
     */
    fun onResult(result: InstallResult) {
        // With no in-flight offer and no stored versionCode above zero, there is nothing to report
        // against and the result is ignored. The rebuilt offer carries only the versionCode and a
        // display name.
        val offer = inFlight
            ?: state().takeIf { it.versionCode > 0 }?.versionCode
                ?.let { UpdateOffer(it, "versionCode $it", "", "", 0, false) }
            ?: return

        when (result) {
            InstallResult.Success -> {
                Log.i(TAG, "Installed ${offer.versionName}")
                // Success drops the whole stored record, so the failure count and last error go
                // with it.
                store.updateState = null
                finish()
            }
            is InstallResult.Failure -> fail(offer, result.message)
        }
    }

    private fun fail(offer: UpdateOffer, message: String) {
        Log.w(TAG, "Update to ${offer.versionName} failed: $message")
        store.updateState = state().failed(offer, clock(), message).toJson()
        finish()
    }

    /**
     * Deleting a file that is not there is harmless, so this also serves failures that happen
     * before the download.
     */
    private fun finish() {
        apkFile.delete()
        inFlight = null
    }

    companion object {
        private const val TAG = "SelfUpdater"
        /**
         * 600_000 ms is ten minutes.
         */
        private const val STALE_INSTALL_MS = 600_000L

        @Volatile private var instance: SelfUpdater? = null

        /**
         * Double-checked locking: the first caller's context and settings build the instance, and
         * later calls get that same instance back.
         */
        fun get(context: Context, settings: ShellSettings): SelfUpdater = instance ?: synchronized(this) {
            instance ?: SelfUpdater(
                store = object : UpdateStore {
                    override var updateState: String?
                        get() = settings.updateState
                        set(value) { settings.updateState = value }
                },
                identifier = { settings.identifier },
                currentVersionCode = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode,
                installer = SessionInstall(context.applicationContext),
                download = HttpApkDownload(),
                apkFile = File(context.cacheDir, "update.apk"),
                clock = { System.currentTimeMillis() },
                minuteOfDay = {
                    val cal = Calendar.getInstance()
                    cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
                },
                scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            ).also { instance = it }
        }

        /** The shared instance, built from the stored settings if needed. */
        fun existing(context: Context): SelfUpdater =
            get(context, ShellSettings.from(context))
    }
}
