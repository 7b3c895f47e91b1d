/*
 * At process start, creates the analytics tracker and enables AppCompat vector drawables from
 * resources.
 */
package com.melmenix.wild

import android.app.Application
import android.support.v7.app.AppCompatDelegate

class WildApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        AnalyticsHelper.initTracker(this)// init tracker config
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }
}
