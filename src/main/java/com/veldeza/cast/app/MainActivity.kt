/*
 * Decides at launch whether to offer becoming the home app, then hands off to CastDisplayActivity
 * and finishes itself. On a TV or tablet where this app is not the default launcher, and the
 * launch did not come through a HOME intent, it shows the LauncherHelper prompt. OK asks for the
 * Home role through the registered result launcher, and Skip goes straight on. The role result, a
 * missing or failing role request, and any later intent all end in routeToDestination.
 */
package com.veldeza.cast.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.veldeza.cast.display.CastDisplayActivity
import com.veldeza.cast.utils.DeviceUtils
import com.veldeza.cast.utils.LauncherHelper

/**
 * Entry activity: on TVs and tablets it may ask for the Home role,
 * then it hands off to the cast display.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Registered as a field because AndroidX requires result launchers to be registered before the
     * activity reaches STARTED. The callback routes on whatever result code comes back, so a
     * refused role request still reaches the cast display.
     */
    private val homeRole =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.i(TAG, "Home role request result: ${result.resultCode}")
            routeToDestination()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "Device type: ${DeviceUtils.getDeviceType(this)}")
        val shouldPromptLauncher = DeviceUtils.isTV(this) ||
            DeviceUtils.isTablet(this)
        val isDefaultLauncher = LauncherHelper.isDefaultLauncher(this)
        Log.i(
            TAG,
            "shouldPromptLauncher: $shouldPromptLauncher, " +
                "isDefault: $isDefaultLauncher"
        )

        // The prompt is skipped when the launch intent carries the HOME category. For example, a
        // TV that is not the default launcher and is opened from an app list gets the prompt.
        if (shouldPromptLauncher &&
            !isDefaultLauncher &&
            !isHomeLaunch(intent)
        ) {
            LauncherHelper.promptSetAsDefaultLauncher(
                activity = this,
                onOk = { askToBeHome() },
                onSkip = { routeToDestination() }
            )
            return
        }

        routeToDestination()
    }

    /**
     * A new intent on a running instance skips the launcher checks and routes straight on.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        routeToDestination()
    }

    private fun askToBeHome() {
        val roleRequest = LauncherHelper.homeRoleRequest(this)
        if (roleRequest != null) {
            try {
                homeRole.launch(roleRequest)
                return
            } catch (err: Exception) {
                Log.e(TAG, "Could not ask for the Home role", err)
            }
        }

        // Reached when no role request is available or launching it throws. routeToDestination has
        // already finished this activity by the next line, so the chooser is started from the
        // application context.
        routeToDestination()
        LauncherHelper.showHomeChooser(applicationContext)
    }

    private fun isHomeLaunch(intent: Intent?): Boolean =
        intent?.hasCategory(Intent.CATEGORY_HOME) == true

    private fun routeToDestination() {
        val intent = Intent(this, CastDisplayActivity::class.java).apply {
            // CLEAR_TOP removes any activities above an existing CastDisplayActivity in its task
            // instead of stacking another copy.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }
        startActivity(intent)
        finish()
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
