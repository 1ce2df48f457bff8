/*
 * Turns one control-API command into a CommandResult by dispatching on its numeric type. Most
 * types act on the display provided by the display function. Screenshots and logs are also
 * uploaded through ControlApi. A restart comes back as an Outcome whose after action the caller
 * runs once the result is built, rather than running it inside run. Every path, including a thrown
 * exception, ends in done or fail, so each command id gets exactly one result.
 */
package com.veldeza.cast.agent

import com.veldeza.cast.config.Site
import com.veldeza.cast.update.NoUpdater
import com.veldeza.cast.update.Updater

/**
 * Runs commands pulled from the control API.
 *
 * Every command produces a [CommandResult].  Unknown types are reported
 * as unsupported rather than silently ignored.
 */
class CommandRunner(
    private val display: () -> ShellActions?,
    private val api: ControlApi,
    private val readLogs: () -> ByteArray,
    private val restartApp: () -> Unit,
    /** Asks for an immediate full status upload. */
    private val requestFullStatus: () -> Unit,
    /** Tells whether this build installs its own updates. */
    private val updater: Updater = NoUpdater,
) {
    /** Result of one command, plus an optional action that runs after it. */
    data class Outcome(val result: CommandResult, val after: (() -> Unit)? = null)

    /**
     * The try wraps the whole when, so an exception from any branch is converted into a failed
     * result.
     */
    suspend fun run(command: Command): Outcome =
        try {
            when (command.type) {
                // restart the app
                2 ->
                    Outcome(CommandResult(command.id, true, "restarting"), after = restartApp)
                // screenshot
                3 -> {
                    // The display is read fresh for each command, and null means no display is
                    // open, so the command fails instead of throwing.
                    val act = display() ?: return fail(command, "display not open")
                    val shot = act.screenshotJpeg()
                        ?: return fail(command, "could not capture the screen")
                    // The upload happens before the result is built, so a failed upload throws
                    // into the catch and the command is reported as failed.
                    api.putScreenshot(shot)
                    // Integer division rounds down: a 1500-byte image reports "1 KB", and anything
                    // under 1024 bytes reports "0 KB".
                    done(command, "${shot.size / 1024} KB")
                }
                // refresh status
                1 -> {
                    // Asks for an immediate full status push.
                    requestFullStatus()
                    // Only the request is made here; the push itself happens wherever
                    // requestFullStatus sends it, and success carries an empty message.
                    done(command)
                }
                // collect logs
                15 -> {
                    val log = readLogs()
                    api.putLogs(log)
                    done(command, "${log.size / 1024} KB")
                }
                // update the app
                202 ->
                    if (updater.selfUpdates) {
                        // The reply depends only on updater.selfUpdates. The default NoUpdater is
                        // what decides the outcome when no updater is passed.
                        done(command, "installing the newest release, if there is a newer one")
                    } else {
                        fail(command, "this build updates through Google Play")
                    }
                4 -> runOnDisplay(command, "open Wi-Fi settings") { act -> act.openSystemSettings(WIFI_SETTINGS) }
                5 -> runOnDisplay(command, "identify") { act -> act.identify(IDENTIFY_SECONDS) }
                // Types 6 and 17 are handled identically.
                6, 17 -> runOnDisplay(command, "reload") { act -> act.reload() }
                7 -> runOnDisplay(command, "turn the screen off") { act -> act.setScreenOn(false) }
                8 -> runOnDisplay(command, "turn the screen on") { act -> act.setScreenOn(true) }
                9 -> runOnDisplay(command, "open the admin menu") { act -> act.openAdminMenu() }
                12 -> runOnDisplay(command, "open date and time settings") { act -> act.openSystemSettings(DATE_SETTINGS) }
                14 -> runOnDisplay(command, "play the locate tone") { act -> act.locate(LOCATE_SECONDS) }
                18 -> runOnDisplay(command, "clear the cache") { act ->
                    act.clearWebData(cache = true, cookies = false, forms = false, storage = false)
                }
                19 -> runOnDisplay(command, "clear cookies") { act ->
                    act.clearWebData(cache = false, cookies = true, forms = false, storage = false)
                }
                20 -> runOnDisplay(command, "clear form data") { act ->
                    act.clearWebData(cache = false, cookies = false, forms = true, storage = false)
                }
                // Type 21 combines the cache, cookie and form clearing of types 18 to 20 but
                // leaves storage, which only type 22 clears.
                21 -> runOnDisplay(command, "clear web data") { act ->
                    act.clearWebData(cache = true, cookies = true, forms = true, storage = false)
                }
                22 -> runOnDisplay(command, "clear web storage") { act ->
                    act.clearWebData(cache = false, cookies = false, forms = false, storage = true)
                }
                23 -> runOnDisplay(command, "run kbRemoteFunction()") { act -> act.runRemoteFunction() }
                300 -> runOnDisplay(command, "switch to production") { act -> act.switchSite(Site.PRODUCTION) }
                301 -> runOnDisplay(command, "switch to beta") { act -> act.switchSite(Site.BETA) }
                else ->
                    fail(command, "command type ${command.type} not supported by this app version")
            }
        } catch (e: Exception) {
            // When the exception has no message, its simple class name becomes the failure reason.
            fail(command, e.message ?: e.javaClass.simpleName)
        }

    /** Runs [block] against the live display, failing cleanly if it is closed or the action fails. */
    private suspend fun runOnDisplay(
        command: Command,
        what: String,
        block: suspend (ShellActions) -> Boolean,
    ): Outcome {
        // The block returns false when the action did not work, and the what text builds the
        // reason. For example, type 7 failing yields "could not turn the screen off".
        val act = display() ?: return fail(command, "display not open")
        return if (block(act)) done(command) else fail(command, "could not $what")
    }

    /**
     * The default detail is empty, so most successful results carry an empty message.
     */
    private fun done(command: Command, detail: String = "") =
        Outcome(CommandResult(command.id, succeeded = true, message = detail))

    private fun fail(command: Command, reason: String) =
        Outcome(CommandResult(command.id, succeeded = false, message = reason))

    /**
     * The second counts are passed to identify and locate. The settings strings are passed to
     * openSystemSettings for types 4 and 12.
     */
    companion object {
        const val IDENTIFY_SECONDS = 30
        const val LOCATE_SECONDS = 20

        const val WIFI_SETTINGS = "android.settings.WIFI_SETTINGS"
        const val DATE_SETTINGS = "android.settings.DATE_SETTINGS"
    }
}
