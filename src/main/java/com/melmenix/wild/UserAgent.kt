/*
 * Builds the user agent once, lazily, adding the JVM http.agent property when it is not blank.
 */
package com.melmenix.wild

object UserAgent {
    val userAgent: String by lazy {
        val jvmUserAgent = System.getProperty("http.agent")
        if (jvmUserAgent.isNullOrBlank()) {
            "SampleApp/1.0.3 (Wild)"
        } else {
            "SampleApp/1.0.3 (Wild); $jvmUserAgent"
        }
    }
}
