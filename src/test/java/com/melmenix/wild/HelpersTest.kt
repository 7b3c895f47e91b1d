/*
 * Checks three helpers on their edge cases: a version code is appended only when not negative and
 * a null name gives null, a string without a scheme still goes out as an ACTION_VIEW intent, and
 * neither an application context nor null counts as a live activity.
 */
package com.melmenix.wild

import android.app.Activity
import android.content.Intent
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

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun versionFormatterDropsNegativeCodeAndKeepsNullName() {
        assertEquals("1.0.3", VersionFormatter.formatVersion("1.0.3", -1))
        // Zero is kept, so the cutoff lies below zero rather than at it.
        assertEquals("1.0.3 (0)", VersionFormatter.formatVersion("1.0.3", 0))
        assertNull(VersionFormatter.formatVersion(null, 32))
    }

    @Test
    fun uriWithoutSchemeOpensOutside() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        assertTrue(IntentHelper.tryOpenExternal(activity, "shop/page"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("shop/page", intent.dataString)
    }

    @Test
    fun onlyAnActivityCountsAsAlive() {
        assertFalse(ActivityChecker.isActivityAlive(application))
        assertFalse(ActivityChecker.isActivityAlive(null))
    }
}
