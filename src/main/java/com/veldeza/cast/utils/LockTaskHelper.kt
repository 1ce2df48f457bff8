/*
 * Wraps Android screen pinning (lock task mode) for a kiosk display: it asks before entering and
 * requires an admin password before leaving. Entry runs promptEnableKioskMode, then the caller's
 * onEnable, then startLockTask, which pins only when no lock task is active. Exit runs
 * stopLockTaskWithPassword, then showPasswordDialog, then the password check, then stopLockTask
 * and onSuccess. The expected password is read from ShellSettings at each use, falling back to the
 * built-in constant when the setting is null. Failures are logged and shown as toasts rather than
 * thrown.
 */
package com.veldeza.cast.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.veldeza.cast.config.ShellSettings

object LockTaskHelper {
    private const val TAG = "LockTaskHelper"
    private const val KIOSK_PASSWORD = "1234" // Admin password to exit kiosk mode, unless the device sets its own
 
    fun isInLockTaskMode(activity: Activity): Boolean {
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Any state other than NONE counts as locked, so both pinned and fully locked modes return
        // true.
        return activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    fun startLockTask(activity: Activity) {
        try {
            // Pinning only when not already locked keeps the enabled toast from repeating on later
            // calls.
            if (!isInLockTaskMode(activity)) {
                // This pins the app to screen, preventing users from easily leaving
                activity.startLockTask()
                Log.i(TAG, "Lock task mode started")
                Toast.makeText(
                    activity,
                    "Kiosk mode enabled. Long press MENU button to exit.",
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: Exception) {
            // The catch turns a failed startLockTask into a short toast instead of a crash.
            Log.e(TAG, "Failed to start lock task mode", e)
            Toast.makeText(
                activity,
                "Kiosk mode not available on this device",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun stopLockTaskWithPassword(activity: Activity, onSuccess: () -> Unit = {}) {
        // When the app is not locked, no dialog appears and onSuccess is never called.
        if (!isInLockTaskMode(activity)) {
            Log.i(TAG, "Not in lock task mode")
            return
        }

        // Elvis binds tighter than ==, so the entered text is compared with the configured
        // password, or with the constant when that setting is null.
        showPasswordDialog(activity) { password ->
            if (password == ShellSettings.from(activity).kioskPassword ?: KIOSK_PASSWORD) {
                try {
                    activity.stopLockTask()
                    Log.i(TAG, "Lock task mode stopped")
                    Toast.makeText(activity, "Kiosk mode disabled", Toast.LENGTH_SHORT).show()
                    // onSuccess runs only after stopLockTask returns without throwing.
                    onSuccess()
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to stop lock task mode", e)
                    Toast.makeText(activity, "Failed to exit kiosk mode", Toast.LENGTH_SHORT).show()
                }
            } else {
                // The dialog has already closed, so a retry needs a new call to
                // stopLockTaskWithPassword.
                Toast.makeText(activity, "Incorrect password", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showPasswordDialog(activity: Activity, onPasswordEntered: (String) -> Unit) {
        val inputLayout = TextInputLayout(activity).apply {
            hint = "Enter Admin Password"
        }
        
        val input = TextInputEditText(activity).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or 
                       android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        
        // The edit text must be a child of the TextInputLayout for the hint to show on the field.
        inputLayout.addView(input)

        AlertDialog.Builder(activity)
            .setTitle("Exit Kiosk Mode")
            .setMessage("Enter the admin password to exit kiosk mode.")
            .setView(inputLayout)
            .setPositiveButton("Unlock") { _, _ ->
                val password = input.text?.toString() ?: ""
                // Null editor text is passed on as an empty string, so the callback always gets a
                // non-null value.
                onPasswordEntered(password)
            }
            .setNegativeButton("Cancel", null)
            .setCancelable(true)
            .show()
            .also {
                // Focus is requested after show() so the password field is ready for typing.
                input.requestFocus()
            }
    }

    fun promptEnableKioskMode(activity: Activity, onEnable: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Enable Kiosk Mode?")
            .setMessage(
                "Kiosk mode will lock this tablet to Veldeza Cast display.\n\n" +
                "• Device will only show this app\n" +
                "• Home and back buttons will be disabled\n" +
                "• Admin password required to exit\n\n" +
                "Password: ${ShellSettings.from(activity).kioskPassword ?: KIOSK_PASSWORD}\n\n" +
                "Recommended for dedicated display tablets."
            )
            .setPositiveButton("Enable") { _, _ ->
                onEnable()
                // onEnable runs before pinning is attempted, and it still runs if startLockTask
                // then fails.
                startLockTask(activity)
            }
            .setNegativeButton("Skip", null)
            .setCancelable(true)
            .show()
    }
}
