/*
 * Checks that by the time the application object exists it is WildApplication, AnalyticsHelper
 * already holds a tracker with the expected id, and AppCompat vector resources are on; then
 * resolves the launch intent's component and builds that activity, which must be MainActivity with
 * its web view visible.
 */
package com.melmenix.wild

import android.app.Activity
import android.support.v7.app.AppCompatDelegate
import android.webkit.WebView
import android.view.View
import com.google.android.gms.analytics.Tracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as Android does: the application from the manifest, then the launcher. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsMainActivityAfterWildApplication() {
        val application = RuntimeEnvironment.getApplication()
        assertTrue(application is WildApplication)
        // Reflection on the private field, with AnalyticsHelper itself as receiver because it is
        // an object; renaming the field breaks the test.
        val tracker = AnalyticsHelper::class.java.getDeclaredField("tracker")
                .apply { isAccessible = true }.get(AnalyticsHelper) as Tracker
        assertEquals("UA-00000000-1", tracker.trackingId)
        assertTrue(AppCompatDelegate.isCompatVectorFromResourcesEnabled())

        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()

        assertTrue(activity is MainActivity)
        assertEquals(View.VISIBLE, activity.findViewById<WebView>(R.id.webView).visibility)
    }
}
