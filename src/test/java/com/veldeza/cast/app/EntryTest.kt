/*
 * Checks how MainActivity routes to CastDisplayActivity under Robolectric. A device without the
 * leanback feature goes straight through. A leanback device whose home intent also resolves to
 * another launcher shows a prompt first. Each path through that prompt is driven by clicking a
 * dialog button, idling the main looper so posted work runs, then reading the activities the
 * shadows recorded. makeTvWithOtherHome must run before the activity is built, because
 * MainActivity decides during setup.
 */
package com.veldeza.cast.app

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.veldeza.cast.display.CastDisplayActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 2: MainActivity's way to the display. */
@RunWith(RobolectricTestRunner::class)
class EntryTest {
    /**
     * The Robolectric application; package manager and role manager setup on it applies to the
     * MainActivity built afterwards.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun phoneGoesStraightToTheDisplay() {
        // No leanback feature is set, so setup alone starts the display and MainActivity finishes
        // itself.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(CastDisplayActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun tvThatIsNotHomeAsksFirstAndSkipRoutes() {
        makeTvWithOtherHome()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Nothing starts while the prompt waits for an answer.
        assertNull(shadowOf(main).nextStartedActivity)
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The button's work is posted, so the display is started only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CastDisplayActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun okAsksForTheHomeRoleAndRoutesWhateverTheAnswer() {
        makeTvWithOtherHome()
        // With the home role available, the positive button takes the role-request path instead of
        // the chooser.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
        // Even a cancelled role request leads on to the display.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(CastDisplayActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun okWithoutTheHomeRoleShowsTheChooserThroughFakeHome() {
        makeTvWithOtherHome()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric hands started activities back newest first: the chooser, then the display.
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertEquals(CastDisplayActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // FakeHomeActivity is switched on only for the chooser: it is enabled right after the
        // click and disabled again once a second of looper time has passed.
        val fakeHome = ComponentName(app, FakeHomeActivity::class.java)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(fakeHome))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(fakeHome))
    }

    @Test
    fun homeLaunchIsNeverPrompted() {
        makeTvWithOtherHome()
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Started by the home intent itself, MainActivity shows no prompt, even on a leanback
        // device with another home.
        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        assertEquals(CastDisplayActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    /**
     * Makes the device look like a TV whose home intent also resolves to another launcher, so the
     * app is not the only home.
     */
    private fun makeTvWithOtherHome() {
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val other = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.launcher"
                name = "com.example.launcher.Home"
            }
        }
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), other)
    }
}
