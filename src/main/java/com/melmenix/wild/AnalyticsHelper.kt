/*
 * Creates one shared analytics tracker for the process from an XML config, using the application
 * context.
 */
package com.melmenix.wild

import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

object AnalyticsHelper {
    private var tracker: Tracker? = null

    /**
     * Synchronized together with the null check, so two racing first calls still build only one
     * tracker.
     */
    @Synchronized
    fun initTracker(context: Context) {
        if (tracker != null) return
        val analytics = GoogleAnalytics.getInstance(context.applicationContext)
        tracker = analytics.newTracker(R.xml.ga_tracker)
    }
}
