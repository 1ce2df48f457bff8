package com.veldeza.cast.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives the install's result once [PackageInstaller] commits the session
 * and hands it to the [SelfUpdater].
 */
class UpdateResultReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing status extra counts as a failure.
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
    val result =
      when (status) {
        PackageInstaller.STATUS_SUCCESS -> InstallResult.Success

        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
          // A silent install should never reach this point. If it does,
          // discard the session rather than leave it parked.
          val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
          // -1 marks an absent session id, and then nothing is abandoned.
          if (sessionId != -1) {
            // An error while abandoning is ignored. The result is a failure either way.
            runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
          }
          InstallResult.Failure("Android asked for confirmation")
        }

        else -> InstallResult.Failure(message ?: "install failed with status $status")
      }
    // Every outcome, success included, is passed on.
    SelfUpdater.existing(context).onResult(result)
  }
}
