/*
 * Helps the app check and claim the Home role so it starts on its own. The package that resolves
 * the Home intent tells whether it already is the default, and the dialog explains the step before
 * the caller runs its own callback. Callers can then ask for the Home role through the role
 * manager's request intent, or show the Home chooser. The chooser is forced by briefly enabling a
 * fake Home activity, which a task posted to the main looper disables again.
 */
package com.veldeza.cast.utils

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.veldeza.cast.app.FakeHomeActivity

object LauncherHelper {
  private const val TAG = "LauncherHelper"
  private const val FAKE_HOME_DISABLE_DELAY_MS = 1000L

  private fun homeIntent(): Intent =
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

  fun isDefaultLauncher(context: Context): Boolean =
    defaultLauncherPackage(context) == context.packageName

  fun defaultLauncherPackage(context: Context): String? {
    // Android 13 added the ResolveInfoFlags overload; older releases use the int-flag overload,
    // which is now deprecated.
    val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.packageManager.resolveActivity(
        homeIntent(),
        PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
      )
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
    }
    // Null when nothing resolves the Home intent, which makes isDefaultLauncher return false.
    return resolved?.activityInfo?.packageName.also {
      Log.i(TAG, "Default launcher: $it, ours: ${context.packageName}")
    }
  }

  fun promptSetAsDefaultLauncher(activity: Activity, onOk: () -> Unit, onSkip: () -> Unit) {
    // Because the dialog is not cancelable, back cannot dismiss it, so it closes only through OK
    // or Skip and one of the callbacks always runs.
    AlertDialog.Builder(activity)
      .setTitle("Start Veldeza Cast automatically")
      .setMessage(
        "So the display comes back on its own after a power cut, Veldeza Cast needs to be " +
          "the Home app.\n\n" +
          "On the next screen, choose Veldeza Cast and confirm. If Android asks, choose " +
          "Always.",
      )
      .setPositiveButton("OK") { _, _ -> onOk() }
      .setNegativeButton("Skip") { dialog, _ ->
        dialog.dismiss()
        onSkip()
      }
      .setCancelable(false)
      .show()
  }

  /**
   * The intent that asks for this app to hold the Home role. Null once already
   * held, when the role is unavailable, or when there is no role manager.
   */
  fun homeRoleRequest(context: Context): Intent? {
    val roleManager = context.getSystemService(RoleManager::class.java) ?: return null
    if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
      !roleManager.isRoleHeld(RoleManager.ROLE_HOME)
    ) {
      return roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME)
    }
    return null
  }

  /**
   * Briefly enables the fake Home activity so Android shows the Home chooser,
   * then disables it again after a short delay.
   */
  fun showHomeChooser(context: Context) {
    val fakeHome = ComponentName(context, FakeHomeActivity::class.java)
    val packageManager = context.packageManager
    val disable = Runnable {
      packageManager.setComponentEnabledSetting(
        fakeHome,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP,
      )
    }

    try {
      packageManager.setComponentEnabledSetting(
        fakeHome,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP,
      )
      // NEW_TASK is needed because the context passed in may not be an activity.
      context.startActivity(homeIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
      Log.e(TAG, "Could not show Home chooser", e)
    } finally {
      // Posting from finally turns the fake Home activity off again even when enabling it or
      // starting the chooser throws; the delay leaves the chooser time to list it.
      Handler(Looper.getMainLooper()).postDelayed(disable, FAKE_HOME_DISABLE_DELAY_MS)
    }
  }

}
