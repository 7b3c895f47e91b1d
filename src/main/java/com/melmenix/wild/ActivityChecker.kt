/*
 * Reports whether a context is a running Activity. A null context, a non-Activity context and a
 * finishing Activity all give false.
 */
package com.melmenix.wild

import android.app.Activity
import android.content.Context

object ActivityChecker {
    fun isActivityAlive(context: Context?): Boolean {
        if (context == null) return false

        if (context is Activity) {
            if (context.isFinishing) {
                return false
            } else {
                return true
            }
        } else {
            return false
        }
    }
}
