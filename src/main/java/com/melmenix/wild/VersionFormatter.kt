/*
 * Joins name and code, so "1.0.3" with 32 gives "1.0.3 (32)". A negative code yields the bare
 * name, and a null name yields null.
 */
package com.melmenix.wild

import java.util.Locale

object VersionFormatter {
    fun formatVersion(versionName:String?, versionCode:Int):String? {
        return if (versionName == null) {
            null
        } else {
            if (versionCode >= 0) {
                String.format(Locale.ENGLISH, "%s (%d)", versionName, versionCode)
            } else {
                versionName
            }
        }
    }
}
