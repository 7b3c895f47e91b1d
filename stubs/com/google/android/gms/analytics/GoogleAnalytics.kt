/*
 * Stand-in for Google Play services' GoogleAnalytics: the analytics service is not served here
 * and is not rebuilt. It sends nothing; newTracker reads the tracking id from the configuration
 * resource that it is given.
 */
package com.google.android.gms.analytics

import android.content.Context
import org.xmlpull.v1.XmlPullParser

class GoogleAnalytics private constructor(private val context: Context) {

    /**
     * Takes only ga_trackingId from the configuration; the real GoogleAnalytics also applies its
     * other settings.
     */
    fun newTracker(configResId: Int): Tracker {
        val parser = context.resources.getXml(configResId)
        var trackingId: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG &&
                    parser.getAttributeValue(null, "name") == "ga_trackingId") {
                trackingId = parser.nextText()
            }
        }
        return Tracker(trackingId)
    }

    companion object {
        private var instance: GoogleAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): GoogleAnalytics =
                instance ?: GoogleAnalytics(context).also { instance = it }
    }
}
