/*
 * Stand-in for Google Play services' analytics Tracker: it holds the tracking id that
 * GoogleAnalytics.newTracker read from its configuration and sends nothing.
 */
package com.google.android.gms.analytics

/**
 * Holds only the id; unlike the real Tracker, it has no send method.
 */
class Tracker internal constructor(val trackingId: String?)
