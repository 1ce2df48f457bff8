/*
 * Checks whether this app may install packages, confirms that a downloaded archive carries this
 * app's package name and the offered versionCode, then installs it through a PackageInstaller
 * session. The session's result is broadcast to UpdateResultReceiver. If anything fails during
 * install, the session is abandoned and the exception is rethrown.
 */
package com.veldeza.cast.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.IOException

/**
 * Installs APKs through PackageInstaller sessions; the outcome is delivered
 * to [UpdateResultReceiver].
 */
class SessionInstall(private val context: Context) : PackageInstall {

    override fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Returns null when the archive passes, otherwise a reason. For example, an APK with
     * versionCode 41 checked against an offer of 42 yields "APK is versionCode 41, offer said 42".
     */
    override fun verifyArchive(file: File, offer: UpdateOffer): String? {
        val info = context.packageManager.getPackageArchiveInfo(file.path, 0)
            ?: return "not an APK"
        if (info.packageName != context.packageName) {
            return "APK is ${info.packageName}, not ${context.packageName}"
        }
        val versionCode = info.longVersionCode
        if (versionCode != offer.versionCode) {
            return "APK is versionCode $versionCode, offer said ${offer.versionCode}"
        }
        return null
    }

    @Throws(IOException::class)
    override fun install(file: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        params.setSize(file.length())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, asks for the update to proceed without a user prompt.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                file.inputStream().use { input ->
                    session.openWrite("base.apk", 0, file.length()).use { out ->
                        input.copyTo(out)
                        session.fsync(out)
                    }
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // From Android 12 on, FLAG_MUTABLE lets the installer add its status extras to
                    // the broadcast. Using sessionId as the request code keeps each session's
                    // PendingIntent distinct.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                session.commit(
                    PendingIntent
                        .getBroadcast(
                            context, sessionId,
                            Intent(context, UpdateResultReceiver::class.java), flags,
                        )
                        .intentSender
                )
            }
        } catch (e: Exception) {
            // Abandoning releases the half-written session, and rethrowing lets the caller record
            // the failure.
            installer.abandonSession(sessionId)
            throw e
        }
    }
}
