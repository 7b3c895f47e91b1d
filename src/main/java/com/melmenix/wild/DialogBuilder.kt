/*
 * Callers of show() must handle null: the gate is ActivityChecker.isActivityAlive on the builder's
 * context, and an application context counts as not alive.
 */
package com.melmenix.wild

import android.content.Context
import android.support.v7.app.AlertDialog

/**
 * An AlertDialog builder for dialogs that are posted from page scripts: show() shows nothing
 * once the activity that it was made for is finishing.
 */
class DialogBuilder(private val activityContext: Context) : AlertDialog.Builder(activityContext) {
    override fun show(): AlertDialog? {
        return if (ActivityChecker.isActivityAlive(activityContext)) super.show() else null
    }
}
